/*
 * Runs a pool of monster entities and keeps one row of short values per slot in stats; each named
 * byte field is a column number set in the constructor. onStart builds that table and the ai
 * generator. updateAll drops slots whose param is 100 and fills rows for uninitialized slots
 * through initEntityStats. processTurn then runs each tick: a hit check, a death check, an attack
 * from updateBehavior when the player is within triggerRange, or else chase or wander.
 * runTimedAction and runShotAction step a slot through preparation, execution and recovery,
 * resetActionState picks the next variant, and onActionEnd removes a monster whose dead action
 * finishes.
 */
import engine.core.BaseEntity;
import engine.core.TileMap;
import java.util.Random;

public class MonsterAi extends BaseEntity
{
    /**
     * Each named field gets a distinct column number from 0 to 30, one below aiStateCount, so
     * stats[i][health] and the like address a fixed cell in slot i's row. gameRef supplies the
     * player, scene and script objects that every method reaches through game.
     */
    public MonsterAi( boolean single, Game gameRef )
    {
        super( single );
        // The column numbers must stay distinct and below aiStateCount, because onStart sizes each
        // row with that count. Adding a column means raising aiStateCount as well, or the new
        // index is out of bounds.
        posX            = 0;
        posY            = 1;
        health          = 2;
        maxHealth       = 3;

        wanderPhase     = 4;
        wanderTimer     = 5;
        wanderLimit     = 6;

        chasePhase      = 7;
        chaseTimer      = 8;
        chaseLimit      = 9;

        actionPhase     = 10;   // attack/jump etc
        actionCounter   = 11;
        actionLimit     = 12;

        variantCount    = 13;   // number of action variants
        variant         = 14;

        triggerRange    = 15;

        sightRange      = 16;
        roamTicks       = 17;
        roamSpread      = 18;

        idleState       = 19;
        alertState      = 20;
        flinchState     = 21;
        airState        = 22;

        aggroFlag       = 23;
        deadState       = 24;
        deadPhase       = 25;

        knockDownState  = 26;
        attackDamage    = 27;
        dashDamage      = 28;

        recoverState    = 29;
        score           = 30;

        game            = gameRef;
    }

    /**
     * Must run before updateAll, initEntityStats or processTurn, since all of them index stats and
     * several draw from ai.
     */
    public void onStart()
    {
        // The table is kept across calls, so a later onStart does not clear existing stats;
        // rows match entity slots by index.
        if( stats == null ) stats = new short[ getCount() ][ aiStateCount ];

        // A fresh unseeded Random is created on each onStart, so AI choices differ between
        // runs.
        ai = new Random();
    }

    /**
     * Every column of every row becomes 0, including health, damage and the action numbers, and
     * stays so until initEntityStats fills the row again.
     */
    public void onReset()
    {
        // Throws if stats is null, so onStart must have run first.
        for( int i = 0; i < stats.length; i++ )
        {
            for( int j = 0; j < stats[i].length; j++ ) stats[i][j] = 0;

        }
    }

    public void onStop()
    {
        // Rows are cleared one by one and then the table itself, so a later onStart allocates a
        // fresh table sized by the current getCount.
        if( stats != null )
        {
            for( int i = 0; i < stats.length; i++ )
            {
                if( stats[i] != null ) stats[i] = null;

            }

            // The ai field is cleared as well, so onStart must be called again before any
            // update that draws random numbers.
            stats = null;
        }

        ai = null;
    }

    /**
     * Walks every slot on each call. A param of exactly 100 removes the slot, and a slot not yet
     * initialized gets its row filled. Because the test is if/else, a slot flagged for removal is
     * not initialized on the same call.
     */
    public void updateAll()
    {
        for( int i = 0; i < getCount(); i++ )
        {
            if( getParam(i) == 100 )
            {
                remove( i, true );
            }
            else if( isInitialized(i) == false )
            {
                // The same param that signals removal here is read as the level inside
                // initEntityStats.
                initEntityStats( i );

            }
        }
    }

    /**
     * Fills one slot's row from its type, attr and param, then picks the first attack variant and
     * snaps the monster to the ground. Types 101 to 104 and 107 scale health, damage and score by
     * the param level, 105 picks between two stat and action sets by attr, and 106 has one fixed
     * set. For example, type 102 at level 2 gets 60 health, 15 attack and dash damage and a score
     * of 5. A type with no case keeps whatever the row already held, which is zeros on a fresh
     * table.
     */
    public void initEntityStats( int entityIndex )
    {
        short type      = getType(entityIndex);
        byte attr       = getAttr(entityIndex);
        byte level      = getParam(entityIndex);

        // The spawn position is kept as short in posX and posY, so a coordinate outside the short
        // range would wrap in the narrowing cast.
        stats[entityIndex][posX] = (short)getX(entityIndex);
        stats[entityIndex][posY] = (short)getY(entityIndex);

        switch( type )
        {
        case 101:
            // A level of 0 is treated as level 1; levels other than 1 to 3 leave health at 0, so
            // such a monster dies on its first tick.
            if( level == 0 ) level = 1;

            if( level == 1 )
            {
                // The chained assignment starts health at maxHealth, so each monster spawns at
                // full health.
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 50;
                stats[entityIndex][attackDamage] = 10;
                stats[entityIndex][dashDamage] = 10;
                stats[entityIndex][score] = 5;
            }
            else if( level == 2 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 100;
                stats[entityIndex][attackDamage] = 15;
                stats[entityIndex][dashDamage] = 15;
                stats[entityIndex][score] = 5;
            }

            else if( level == 3 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 200;
                stats[entityIndex][attackDamage] = 20;
                stats[entityIndex][dashDamage] = 20;
                stats[entityIndex][score] = 5;
            }

            stats[entityIndex][variantCount] = 1;

            // sightRange, roamTicks and roamSpread are read only where processTurn calls chase and
            // wander.
            stats[entityIndex][sightRange] = 150;
            stats[entityIndex][roamTicks] = 20;
            stats[entityIndex][roamSpread] = 50;

            // The state columns hold action numbers for this type's animation set. setAction
            // receives them and getAction is compared with them, so each type can map idle, hit
            // and death to different actions.
            stats[entityIndex][idleState] = 0;     // use in patrol
            stats[entityIndex][alertState] = 1;
            stats[entityIndex][flinchState] = 3;
            stats[entityIndex][airState] = 5;
            stats[entityIndex][knockDownState] = 7;
            stats[entityIndex][recoverState] = 4;

            // When this action finishes, onActionEnd spawns effect 311 and removes the slot.
            // handleDeath switches into it once health reaches 0 or the monster stands on a HAZARD
            // tile.
            stats[entityIndex][deadState] = 6;
            break;

        case 102:
            if( level == 0 ) level = 1;

            if( level == 1 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 30;
                stats[entityIndex][attackDamage] = 10;
                stats[entityIndex][dashDamage] = 10;
                stats[entityIndex][score] = 5;
            }
            else if( level == 2 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 60;
                stats[entityIndex][attackDamage] = 15;
                stats[entityIndex][dashDamage] = 15;
                stats[entityIndex][score] = 5;
            }

            else if( level == 3 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 120;
                stats[entityIndex][attackDamage] = 20;
                stats[entityIndex][dashDamage] = 20;
                stats[entityIndex][score] = 5;
            }

            stats[entityIndex][variantCount] = 2;

            stats[entityIndex][sightRange] = 150;
            stats[entityIndex][roamTicks] = 20;
            stats[entityIndex][roamSpread] = 50;

            stats[entityIndex][idleState] = 0;     // use in patrol
            stats[entityIndex][alertState] = 1;
            // For type 102, flinch, air, knock-down and recover all share action 2, so every hit
            // reaction plays the same action.
            stats[entityIndex][flinchState] = 2;
            stats[entityIndex][airState] = 2;
            stats[entityIndex][knockDownState] = 2;
            stats[entityIndex][recoverState] = 2;
            stats[entityIndex][deadState] = 6;
            break;

        case 103:
            if( level == 0 ) level = 1;

            if( level == 1 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 100;
                stats[entityIndex][attackDamage] = 20;
                stats[entityIndex][dashDamage] = 20;
                stats[entityIndex][score] = 5;
            }
            else if( level == 2 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 150;
                stats[entityIndex][attackDamage] = 30;
                stats[entityIndex][dashDamage] = 30;
                stats[entityIndex][score] = 5;
            }

            else if( level == 3 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 250;
                stats[entityIndex][attackDamage] = 40;
                stats[entityIndex][dashDamage] = 40;
                stats[entityIndex][score] = 5;
            }

            stats[entityIndex][variantCount] = 2;

            stats[entityIndex][sightRange] = 150;
            stats[entityIndex][roamTicks] = 20;
            stats[entityIndex][roamSpread] = 50;

            stats[entityIndex][idleState] = 0;     // use in patrol
            // Type 103 walks in action 6 while chasing or wandering, since alertState is passed to
            // chase and wander as the walking action.
            stats[entityIndex][alertState] = 6;
            stats[entityIndex][flinchState] = 1;
            stats[entityIndex][airState] = 2;
            stats[entityIndex][knockDownState] = 9;
            stats[entityIndex][recoverState] = 3;
            stats[entityIndex][deadState] = 8;
            break;

        case 104:
            if( level == 0 ) level = 1;

            if( level == 1 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 100;
                stats[entityIndex][attackDamage] = 20;
                // Type 104 is the only type whose dashDamage differs from attackDamage, and
                // updateBehavior uses dashDamage only for its variant 1.
                stats[entityIndex][dashDamage] = 5;
                stats[entityIndex][score] = 5;
            }
            else if( level == 2 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 200;
                stats[entityIndex][attackDamage] = 30;
                stats[entityIndex][dashDamage] = 10;
                stats[entityIndex][score] = 5;
            }

            else if( level == 3 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 300;
                stats[entityIndex][attackDamage] = 40;
                stats[entityIndex][dashDamage] = 15;
                stats[entityIndex][score] = 5;
            }

            stats[entityIndex][variantCount] = 2;

            stats[entityIndex][sightRange] = 150;
            stats[entityIndex][roamTicks] = 20;
            stats[entityIndex][roamSpread] = 50;

            stats[entityIndex][idleState] = 0;     // use in patrol
            stats[entityIndex][alertState] = 5;
            stats[entityIndex][flinchState] = 1;
            stats[entityIndex][airState] = 2;
            stats[entityIndex][knockDownState] = 8;
            stats[entityIndex][recoverState] = 3;
            stats[entityIndex][deadState] = 7;
            break;

        case 105:
            // Type 105 selects its stat set by attr instead of the level. attr 1 is stronger and
            // uses a second range of action numbers, 10 to 21. Any other attr value leaves the
            // row's stats as they were.
            if( attr == 0 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 1000;
                stats[entityIndex][attackDamage] = 20;
                stats[entityIndex][dashDamage] = 20;
                stats[entityIndex][score] = 1000;

                stats[entityIndex][variantCount] = 3;

                // A sight radius of the screen width makes the boss chase whenever the player is
                // within that distance; the width is narrowed to short.
                stats[entityIndex][sightRange] = (short)Game.screenWidth;
                stats[entityIndex][roamTicks] = 20;
                stats[entityIndex][roamSpread] = 50;

                stats[entityIndex][idleState] = 0;     // use in patrol
                stats[entityIndex][alertState] = 5;
                stats[entityIndex][flinchState] = 1;
                stats[entityIndex][airState] = 2;
                stats[entityIndex][knockDownState] = 20;
                stats[entityIndex][recoverState] = 3;
                stats[entityIndex][deadState] = 4;
            }
            else if( attr == 1 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 3000;
                stats[entityIndex][attackDamage] = 30;
                stats[entityIndex][dashDamage] = 30;
                stats[entityIndex][score] = 2000;

                stats[entityIndex][variantCount] = 3;

                stats[entityIndex][sightRange] = (short)Game.screenWidth;
                stats[entityIndex][roamTicks] = 20;
                stats[entityIndex][roamSpread] = 50;

                stats[entityIndex][idleState] = 10;     // use in patrol
                stats[entityIndex][alertState] = 15;
                stats[entityIndex][flinchState] = 11;
                stats[entityIndex][airState] = 12;
                stats[entityIndex][knockDownState] = 21;
                stats[entityIndex][recoverState] = 13;
                stats[entityIndex][deadState] = 14;
            }
            break;

        // Type 106 ignores both level and attr, so every instance gets the same stats.
        case 106:
            stats[entityIndex][maxHealth] = stats[entityIndex][health] = 500;
            stats[entityIndex][attackDamage] = 20;
            stats[entityIndex][dashDamage] = 20;
            stats[entityIndex][score] = 500;

            stats[entityIndex][variantCount] = 3;

            stats[entityIndex][sightRange] = (short)Game.screenWidth;
            stats[entityIndex][roamTicks] = 20;
            stats[entityIndex][roamSpread] = 50;

            stats[entityIndex][idleState] = 0;     // use in patrol
            stats[entityIndex][alertState] = 5;
            stats[entityIndex][flinchState] = 1;
            stats[entityIndex][airState] = 2;
            stats[entityIndex][knockDownState] = 13;
            stats[entityIndex][recoverState] = 3;
            stats[entityIndex][deadState] = 4;
            break;

        case 107:
            // Type 107 does not promote level 0, so only params 1 and 2 set health, damage and
            // score. Level 2 gives a score of 0, which adds nothing to the player's bonus points
            // in handleDeath.
            if( level == 1 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 5000;
                stats[entityIndex][attackDamage] = 50;
                stats[entityIndex][dashDamage] = 50;
                stats[entityIndex][score] = 5000;
            }
            else if( level == 2 )
            {
                stats[entityIndex][maxHealth] = stats[entityIndex][health] = 8000;
                stats[entityIndex][attackDamage] = 80;
                stats[entityIndex][dashDamage] = 80;
                stats[entityIndex][score] = 0;
            }

            stats[entityIndex][variantCount] = 3;

            stats[entityIndex][sightRange] = (short)Game.screenWidth;
            stats[entityIndex][roamTicks] = 20;
            stats[entityIndex][roamSpread] = 50;

            stats[entityIndex][idleState] = 0;     // use in patrol
            stats[entityIndex][alertState] = 4;
            stats[entityIndex][flinchState] = 1;
            stats[entityIndex][airState] = 2;
            stats[entityIndex][knockDownState] = 2;
            stats[entityIndex][recoverState] = 8;
            stats[entityIndex][deadState] = 3;
            break;
        }

        // resetActionState must follow the switch because it divides by the variantCount written
        // above. alignToGround then moves the origin so the body rests on a tile boundary.
        resetActionState( entityIndex );
        alignToGround( this, entityIndex );
    }

    /**
     * Draws a new attack variant for the slot and sets two values: triggerRange, the distance at
     * which processTurn hands control to updateBehavior, and actionLimit, the preparation length
     * used by runTimedAction and runShotAction. The variant is the remainder of ai.nextInt() by
     * variantCount taken through MathUtil.abs. For example, nextInt() of -7 with variantCount 3
     * gives a Java remainder of -1, and so variant 1. Counter and phase are zeroed at the end so
     * the next attack starts in preparation.
     */
    public void resetActionState( int entityIndex )
    {
        short type = getType(entityIndex);

        switch( type )
        {
        case 101:
            // Type 101 draws no variant. Its variant column keeps the value it already had, and
            // updateBehavior does not read it for this type.
            stats[entityIndex][triggerRange] = 30;
            stats[entityIndex][actionLimit] = 30;
            break;

        case 102:
            // Both variants of type 102 share the same trigger range and wait; they differ only in
            // what updateBehavior does with them.
            stats[entityIndex][variant] = (short)MathUtil.abs( ai.nextInt() % stats[entityIndex][variantCount] );
            if( stats[entityIndex][variant] == 0 )
            {
                stats[entityIndex][triggerRange] = 150;
                stats[entityIndex][actionLimit] = 50;
            }
            else if( stats[entityIndex][variant] == 1 )
            {
                stats[entityIndex][triggerRange] = 150;
                stats[entityIndex][actionLimit] = 50;
            }
            break;

        case 103:
            stats[entityIndex][variant] = (short)MathUtil.abs( ai.nextInt() % stats[entityIndex][variantCount] );
            if( stats[entityIndex][variant] == 0 )
            {
                stats[entityIndex][triggerRange] = 30;
                stats[entityIndex][actionLimit] = 30;
            }
            else if( stats[entityIndex][variant] == 1 )
            {
                stats[entityIndex][triggerRange] = 150;
                stats[entityIndex][actionLimit] = 30;
            }
            break;

        case 104:
            stats[entityIndex][variant] = (short)MathUtil.abs( ai.nextInt() % stats[entityIndex][variantCount] );
            if( stats[entityIndex][variant] == 0 )
            {
                stats[entityIndex][triggerRange] = 30;
                stats[entityIndex][actionLimit] = 30;
            }
            else if( stats[entityIndex][variant] == 1 )
            {
                stats[entityIndex][triggerRange] = 80;
                stats[entityIndex][actionLimit] = 30;
            }
            break;

        case 105:
            stats[entityIndex][variant] = (short)MathUtil.abs( ai.nextInt() % stats[entityIndex][variantCount] );
            if( stats[entityIndex][variant] == 0 )
            {
                stats[entityIndex][triggerRange] = 40;
                stats[entityIndex][actionLimit] = 30;
            }
            else if( stats[entityIndex][variant] == 1 )
            {
                stats[entityIndex][triggerRange] = 40;
                stats[entityIndex][actionLimit] = 30;
            }
            else if( stats[entityIndex][variant] == 2 )
            {
                stats[entityIndex][triggerRange] = 40;
                stats[entityIndex][actionLimit] = 30;
            }
            break;

        case 106:
            stats[entityIndex][variant] = (short)MathUtil.abs( ai.nextInt() % stats[entityIndex][variantCount] );
            if( stats[entityIndex][variant] == 0 )
            {
                stats[entityIndex][triggerRange] = 150;
                // An actionLimit of 0 ends preparation on the first call, when the counter becomes
                // 1, so the teleport variants of type 106 spend a single call in preparation.
                stats[entityIndex][actionLimit] = 0;
            }
            else if( stats[entityIndex][variant] == 1 )
            {
                stats[entityIndex][triggerRange] = 150;
                stats[entityIndex][actionLimit] = 0;
            }
            else if( stats[entityIndex][variant] == 2 )
            {
                stats[entityIndex][triggerRange] = 40;
                stats[entityIndex][actionLimit] = 30;
            }
            break;

        case 107:
            stats[entityIndex][variant] = (short)MathUtil.abs( ai.nextInt() % stats[entityIndex][variantCount] );
            if( stats[entityIndex][variant] == 0 )
            {
                stats[entityIndex][triggerRange] = 50;
                stats[entityIndex][actionLimit] = 30;
            }
            else if( stats[entityIndex][variant] == 1 )
            {
                stats[entityIndex][triggerRange] = 50;
                stats[entityIndex][actionLimit] = 30;
            }
            else if( stats[entityIndex][variant] == 2 )
            {
                stats[entityIndex][triggerRange] = 150;
                stats[entityIndex][actionLimit] = 30;
            }
            break;

        }

        // Zeroing actionPhase also makes isTargetInRange and isTargetInSight depend on distance
        // alone again, so the monster may chase or wander until the player re-enters triggerRange.
        stats[entityIndex][actionCounter] = 0;
        stats[entityIndex][actionPhase] = 0;
    }

    /**
     * Runs the attack for the slot's type and current variant. processTurn calls it only when the
     * player is within triggerRange or actionPhase is nonzero, so a started attack keeps running
     * here until its recovery returns to idle, even if the player moves away.
     */
    public void updateBehavior( int entityIndex )
    {
        short type = getType(entityIndex);
        byte attr = getAttr(entityIndex);

        switch( type )
        {
        // Type 101 has one move: action 2 after its preparation. Contact damage is checked on
        // every call, not only during the attack action.
        case 101:
            runTimedAction( entityIndex, 2, stats[entityIndex][idleState] );
            hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
            break;

        // Type 102 either shoots, as variant 0, or, as variant 1, lines up above the player and
        // then grabs.
        case 102:
            if( stats[entityIndex][variant] == 0 )
            {
                // Action 3 spawns effect type 102 with param 5, starting 25 pixels ahead on the
                // facing side and aimed at the player.
                runShotAction( entityIndex, 3, stats[entityIndex][idleState], 102, 5, stats[entityIndex][attackDamage], 25, 0, true );
            }

            else
            if( stats[entityIndex][variant] == 1 )
            {
                // The monster first closes the horizontal gap at speed 4 in action 0. For example,
                // monster x 200 and player x 150 give a gap of 50, so it moves at -4. This step is
                // skipped when the gap is under 10, while action 4 plays, or when its current spot
                // collides with SOLID tiles.
                int moveRangeX = MathUtil.abs( getX(entityIndex) - game.player.getX(0) );
                if( moveRangeX >= 10
                  && getAction(entityIndex) != 4
                  && !TileMap.collides( this, entityIndex, 0, 0, Physics.SOLID ) )
                {
                    if( getX(entityIndex) < game.player.getX(0) )
                    {
                        if( getAction(entityIndex) != 0 ) setAction( entityIndex, 0, 0 );

                        setSpeed( entityIndex, (byte)4, (byte)0 );
                        faceTarget( entityIndex );
                    }
                    else if( getX(entityIndex) > game.player.getX(0) )
                    {
                        if( getAction(entityIndex) != 0 ) setAction( entityIndex, 0, 0 );

                        setSpeed( entityIndex, (byte)-4, (byte)0 );
                        faceTarget( entityIndex );
                    }
                    // Breaking here ends the tick, so only one axis is corrected per tick, and
                    // runTimedAction is reached only on ticks where both alignment steps are
                    // skipped.
                    break;
                }

                // The vertical target is 80 less than the player's y. With the player at y 300,
                // the monster moves toward y 220 at speed 4 until it is within 10 pixels.
                int moveRangeY = game.player.getY(0) - 80;
                if( MathUtil.abs( getY(entityIndex) - moveRangeY ) >= 10
                  && getAction(entityIndex) != 4 )
                {
                    if( getY(entityIndex) < moveRangeY )
                    {
                        if( getAction(entityIndex) != 0 ) setAction( entityIndex, 0, 0 );

                        setSpeed( entityIndex, (byte)0, (byte)4 );
                        faceTarget( entityIndex );
                    }
                    else if( getY(entityIndex) > moveRangeY )
                    {
                        if( getAction(entityIndex) != 0 ) setAction( entityIndex, 0, 0 );

                        setSpeed( entityIndex, (byte)0, (byte)-4 );
                        faceTarget( entityIndex );
                    }
                    break;
                }

                // During action 4 the monster turns back at walls only; ledges are not checked for
                // this variant.
                runTimedAction( entityIndex, 4, stats[entityIndex][idleState] );
                if( isFacingLeft(entityIndex) == true
                    && TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL ) )
                {
                    setFacingLeft( entityIndex, false );
                }
                else if( isFacingLeft(entityIndex) == false
                  && TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL ) )
                {
                    setFacingLeft( entityIndex, true );
                }

                // 伤害主角
                short hitWidth      = getHitWidth(entityIndex);
                short hitHeight     = getHitHeight(entityIndex);
                // With no hit box on the current frame, neither the grab nor the damage below can
                // happen.
                if( hitWidth == 0 || hitHeight == 0 ) break;

                int tx = game.player.getX(0) + game.player.getBodyX(0);
                int ty = game.player.getY(0) + game.player.getBodyY(0);
                short tw = game.player.getBodyWidth(0);
                short th = game.player.getBodyHeight(0);

                // A grab starts when the hit box overlaps the player's body while the hit box y
                // offset is not 1. The player is put into action 30 and the tick ends, so damage
                // does not land on the same tick.
                if( game.player.getAction(0) != 30
                  && getHitY(entityIndex) != 1
                  && MathUtil.intersects( getX(entityIndex) + getHitX(entityIndex), getY(entityIndex) + getHitY(entityIndex), hitWidth, hitHeight, tx, ty, tw, th ) == true )
                {
                    game.player.setAction( 0, 30, 0 );
                    break;
                }
                else if( game.player.getAction(0) == 30 )
                {
                    // While the player stays in action 30, a hit box y offset of exactly 1 deals
                    // attackDamage, and action 27 is set when takeDamage returns false. Any other
                    // offset pins the player 10 pixels below the hit box origin.
                    if( getHitY(entityIndex) == 1 )
                    {
                        if( game.player.takeDamage( stats[entityIndex][attackDamage] ) == false )
                        {
                            game.player.setAction( 0, 27, 0 );
                        }
                    }
                    else
                    {
                        game.player.setPosition( 0, getX(entityIndex) + getHitX(entityIndex), getY(entityIndex) + getHitY(entityIndex) + 10 );
                    }
                    break;
                }
            }

            break;

        // Type 103 either strikes in melee with action 4 or, as variant 1, shoots effect 103 with
        // param 7 from 30 pixels ahead and -20 on y, aimed at the player.
        case 103:
            if( stats[entityIndex][variant] == 0 )
            {
                runTimedAction( entityIndex, 4, stats[entityIndex][idleState] );
                hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
            }

            else
            if( stats[entityIndex][variant] == 1 )
            {
                runShotAction( entityIndex, 5, stats[entityIndex][idleState], 103, 7, stats[entityIndex][attackDamage], 30, -20, true );
            }

            break;

        case 104:
            if( stats[entityIndex][variant] == 0 )
            {
                runTimedAction( entityIndex, 4, stats[entityIndex][idleState] );
                hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
            }

            else
            if( stats[entityIndex][variant] == 1 )
            {
                // The dash variant of type 104 turns back at walls and ledges and deals the lower
                // dashDamage on contact.
                runTimedAction( entityIndex, 5, stats[entityIndex][idleState] );
                if( isFacingLeft(entityIndex) == true
                      && ( TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                        || TileMap.edgeLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE )
                      )
                  )
                {
                    setFacingLeft( entityIndex, false );
                }
                else if( isFacingLeft(entityIndex) == false
                      && ( TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                        || TileMap.edgeRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE )
                      )
                  )
                {
                    setFacingLeft( entityIndex, true );
                }
                hurtPlayer( entityIndex, stats[entityIndex][dashDamage] );
            }

            break;

        // For type 105, attr picks the action numbers, either 6 to 8 or 16 to 18, and the variant
        // picks the move. Variant 1 also applies horizontal physics and variant 2 vertical physics
        // on each call.
        case 105:
            if( attr == 0 )
            {
                if( stats[entityIndex][variant] == 0 )
                {
                    runTimedAction( entityIndex, 6, stats[entityIndex][idleState] );
                    hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
                }

                else
                if( stats[entityIndex][variant] == 1 )
                {
                    runTimedAction( entityIndex, 7, stats[entityIndex][idleState] );
                    Physics.applyHorizontal( this, entityIndex );
                    hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
                }
                else
                if( stats[entityIndex][variant] == 2 )
                {
                    runTimedAction( entityIndex, 8, stats[entityIndex][idleState] );
                    Physics.applyVertical( this, entityIndex );
                    hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
                }
            }

            else
            if( attr == 1 )
            {
                if( stats[entityIndex][variant] == 0 )
                {
                    runTimedAction( entityIndex, 16, stats[entityIndex][idleState] );
                    hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
                }

                else
                if( stats[entityIndex][variant] == 1 )
                {
                    runTimedAction( entityIndex, 17, stats[entityIndex][idleState] );
                    Physics.applyHorizontal( this, entityIndex );
                    hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
                }
                else
                if( stats[entityIndex][variant] == 2 )
                {
                    runTimedAction( entityIndex, 18, stats[entityIndex][idleState] );
                    Physics.applyVertical( this, entityIndex );
                    hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
                }
            }

            break;

        // Type 106 variants 0 and 1 teleport. From idle or alert the boss enters action 6; at
        // frame 13 of action 6 it jumps above the player and enters action 7, and from frame 0 of
        // action 7 the landing attack runs.
        case 106:
            if( stats[entityIndex][variant] == 0 )
            {
                // In variant 0, at frame 0 of action 7, runShotAction sets action 11, counts 1
                // and, with actionLimit 0, moves to execution. On the next tick actionCounter is
                // 1, so it sets action 8. While 8 plays, recovery spawns a shot on each tick the
                // hit box is nonzero.
                if( ( getAction(entityIndex) == 7
                        && getFrame(entityIndex) == 0
                    )
                  || getAction(entityIndex) == 8
                  || stats[entityIndex][actionCounter] != 0 )
                {
                    // Landing during action 8 switches to action 11, which is the idle action
                    // passed to runShotAction. The same call therefore sees idle in recovery,
                    // returns to preparation and draws a new variant.
                    if( Physics.landed( this, entityIndex ) != 0
                      && getAction(entityIndex) == 8 )
                    {
                        setAction( entityIndex, 11, 0 );
                    }
                    runShotAction( entityIndex, 8, 11, 106, 12, stats[entityIndex][attackDamage], 25, 0, true );
                    break;

                }

                if( getAction(entityIndex) == 6
                    && getFrame(entityIndex) == 13 )
                {
                    // The target x is the player's x shifted by the remainder of nextInt() by 100,
                    // between -99 and 99 pixels. If that spot is within 20 pixels of either map
                    // edge or collides with SOLID tiles, the boss keeps its own x.
                    int targetX = game.player.getX(0) + ai.nextInt() % 100;
                    int targetY = game.player.getY(0) - 60;
                    if( targetX - 20 < 0
                        || targetX + 20 > TileMap.getWidth()
                        || TileMap.collides( this, entityIndex, targetX - getX(entityIndex), targetY - getY(entityIndex), Physics.SOLID ) )
                    {
                        targetX = getX(entityIndex);
                    }
                    // A target y below 32 is raised to 50; for example, a player at y 70 gives 10,
                    // which becomes 50.
                    if( targetY < 32 ) targetY = 50;
                    setPosition( entityIndex, targetX, targetY );
                    setAction( entityIndex, 7, 0 );

                    // faceTarget runs after the move so the boss faces the player from its new
                    // spot.
                    faceTarget( entityIndex );

                    break;
                }

                // Any other action, such as 6 before frame 13, is left to play out with no change.
                if( getAction(entityIndex) == stats[entityIndex][idleState]
                      || getAction(entityIndex) == stats[entityIndex][alertState] )
                {
                    setAction( entityIndex, 6, 0 );
                    faceTarget( entityIndex );
                }


            }
            else
            if( stats[entityIndex][variant] == 1 )
            {
                // Variant 1 repeats the teleport with the target exactly at the player's x and
                // lands with timed action 9 instead of shooting. Its contact damage is checked on
                // every call.
                if( ( getAction(entityIndex) == 7
                        && getFrame(entityIndex) == 0 )
                    || getAction(entityIndex) == 9
                    || stats[entityIndex][actionCounter] != 0 )
                {
                    if( Physics.landed( this, entityIndex ) != 0
                      && getAction(entityIndex) == 9 )
                    {
                        setAction( entityIndex, 11, 0 );
                    }
                    // The actionCounter != 0 test is false during recovery, since runTimedAction
                    // zeroes the counter there, so this branch continues through the action 9
                    // check until the landing switches to 11.
                    runTimedAction( entityIndex, 9, 11 );

                }

                else
                if( getAction(entityIndex) == 6
                    && getFrame(entityIndex) == 13 )
                {
                    int targetX = game.player.getX(0);
                    int targetY = game.player.getY(0) - 60;
                    if( targetX - 20 < 0
                        || targetX + 20 > TileMap.getWidth()
                        || TileMap.collides( this, entityIndex, targetX - getX(entityIndex), targetY - getY(entityIndex), Physics.SOLID ) )
                    {
                        targetX = getX(entityIndex);
                    }
                    if( targetY < 32 ) targetY = 50;
                    setPosition( entityIndex, targetX, targetY );
                    setAction( entityIndex, 7, 0 );

                    faceTarget( entityIndex );

                }

                else
                if( getAction(entityIndex) == stats[entityIndex][idleState]
                      || getAction(entityIndex) == stats[entityIndex][alertState] )
                {
                    setAction( entityIndex, 6, 0 );
                    faceTarget( entityIndex );
                }
                hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
            }

            else
            if( stats[entityIndex][variant] == 2 )
            {
                // Variant 2 is a plain melee action 10 with contact damage.
                runTimedAction( entityIndex, 10, stats[entityIndex][idleState] );
                hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
            }

            break;

        // Variant 0 of type 107 is a grab and throw timed by the frames of action 5: the catch
        // happens at frame 18, the carry over frames 19 to 26, and the throw with damage at frame
        // 27.
        case 107:
            if( stats[entityIndex][variant] == 0 )
            {
                runTimedAction( entityIndex, 5, stats[entityIndex][idleState] );

                if( getAction(entityIndex) == 5 )
                {
                    // 靠近地图边缘时掉头
                    if( ( getX(entityIndex) < 100 && isFacingLeft(entityIndex) == true )
                        || ( getX(entityIndex) > TileMap.getWidth() - 100
                          && isFacingLeft(entityIndex) == false ) )
                    {
                        setFacingLeft( entityIndex, !isFacingLeft(entityIndex) );
                    }

                    // The catch box is the boss body widened by 25 pixels on each side, so a body
                    // 40 wide becomes 90, tested against the player's body box.
                    if( getFrame(entityIndex) == 18
                        && MathUtil.intersects( game.player.getX(0) + game.player.getBodyX(0),
                                game.player.getY(0) + game.player.getBodyY(0),
                                game.player.getBodyWidth(0),
                                game.player.getBodyHeight(0),
                                getX(entityIndex) + getBodyX(entityIndex) - 25,
                                getY(entityIndex) + getBodyY(entityIndex),
                                getBodyWidth(entityIndex) + 50,
                                getBodyHeight(entityIndex) )
                      )
                    {
                        // The caught player enters action 30 facing the boss, since setFacingLeft
                        // takes the opposite of the boss's facing.
                        game.player.setAction( 0, 30, 0 );
                        game.player.setFacingLeft( 0, !isFacingLeft(entityIndex) );
                    }

                    else
                    if( ( getFrame(entityIndex) == 19
                          || getFrame(entityIndex) == 20
                          || getFrame(entityIndex) == 21
                        )
                      && game.player.getAction(0) == 30 )
                    {
                        // During frames 19 to 21 the held player sits 60 pixels out on the side
                        // the boss faces, at 5 less on y.
                        game.player.setPosition( 0,
                                  isFacingLeft(entityIndex) == true ? getX(entityIndex) - 60 : getX(entityIndex) + 60,
                                  getY(entityIndex) - 5 );
                    }

                    else
                    if( ( getFrame(entityIndex) == 22
                          || getFrame(entityIndex) == 23
                          || getFrame(entityIndex) == 24
                          || getFrame(entityIndex) == 25
                          || getFrame(entityIndex) == 26
                        )
                      && game.player.getAction(0) == 30 )
                    {
                        // Frames 22 to 26 move the player 40 pixels to the side the boss faces
                        // away from, at 8 less on y.
                        game.player.setPosition( 0,
                                  isFacingLeft(entityIndex) == true ? getX(entityIndex) + 40 : getX(entityIndex) - 40,
                                  getY(entityIndex) - 8 );
                    }

                    else
                    if( getFrame(entityIndex) == 27
                      && game.player.getAction(0) == 30 )
                    {
                        // At frame 27 the player is set 50 pixels out on the facing side, at 20
                        // less on y, and takes attackDamage; action 31 follows when takeDamage
                        // returns false.
                        game.player.setPosition( 0,
                                  isFacingLeft(entityIndex) == true ? getX(entityIndex) - 50 : getX(entityIndex) + 50,
                                  getY(entityIndex) - 20 );
                        if( game.player.takeDamage( stats[entityIndex][attackDamage] ) == false )
                        {
                            game.player.setAction( 0, 31, 0 );
                        }

                    }

                    else
                    if( getFrame(entityIndex) > 19
                      && game.player.getAction(0) != 30
                      && game.player.getAction(0) != 31 )
                    {
                        // A missed grab ends the move early: from frame 20 on, with the player in
                        // neither action 30 nor 31, the boss returns to idle.
                        setAction( entityIndex, stats[entityIndex][idleState], 0 );
                    }
                }
            }

            else
            if( stats[entityIndex][variant] == 1 )
            {
                // Variant 1 walks in action 6 and reverses at frame 30 as well as at walls and
                // ledges.
                runTimedAction( entityIndex, 6, stats[entityIndex][idleState] );
                if( getFrame(entityIndex) == 30 )
                {
                    setFacingLeft( entityIndex, !isFacingLeft(entityIndex) );
                }

                if( isFacingLeft(entityIndex) == true )
                {
                    if( TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                      || TileMap.edgeLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE ) )
                    {
                        setFacingLeft( entityIndex, false );
                    }
                }
                else
                {
                    if( TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                      || TileMap.edgeRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE ) )
                    {
                        setFacingLeft( entityIndex, true );
                    }
                }

                // 伤害主角
                hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );

            }

            else
            if( stats[entityIndex][variant] == 2 )
            {
                // Variant 2 moves like the type 104 dash, but deals attackDamage.
                runTimedAction( entityIndex, 7, stats[entityIndex][idleState] );
                if( isFacingLeft(entityIndex) == true
                    && ( TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                      || TileMap.edgeLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE ) )
                  )
                {
                    setFacingLeft( entityIndex, false );
                }
                else if( isFacingLeft(entityIndex) == false
                      && ( TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                        || TileMap.edgeRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE )
                      )
                  )
                {
                    setFacingLeft( entityIndex, true );
                }

                // 伤害主角
                hurtPlayer( entityIndex, stats[entityIndex][attackDamage] );
            }

            break;

        }
    }

    /**
     * Deals damage when the monster's hit box overlaps the player's body box, and spawns effect
     * 300 near the hit. A hit box with zero width or height never hurts. This method applies the
     * damage on every call while the boxes overlap.
     */
    public void hurtPlayer( int entityIndex, int damage )
    {
        int ex = getX(entityIndex) + getHitX(entityIndex);
        int ey = getY(entityIndex) + getHitY(entityIndex);
        short ew = getHitWidth(entityIndex);
        short eh = getHitHeight(entityIndex);
        int tx = game.player.getX(0) + game.player.getBodyX(0);
        int ty = game.player.getY(0) + game.player.getBodyY(0);
        short tw = game.player.getBodyWidth(0);
        short th = game.player.getBodyHeight(0);

        if( ew != 0
            && eh != 0
            && MathUtil.intersects( ex, ey, ew, eh, tx, ty, tw, th ) == true )
        {
            game.player.takeDamage( damage );

            // effType is 0 or 1 and is drawn from Game.random, while the position jitter below
            // uses the ai generator.
            int effType = MathUtil.abs( Game.random.nextInt() % 2 );

            // Java's remainder keeps the sign of nextInt(), so each offset spans both sides of the
            // body's top-left corner. A body 20 wide gives tw / 2 of 10 and an x offset from -9 to
            // 9.
            game.scene.spawnEffect( 300, 0, effType,
                      tx + ai.nextInt() % ( tw / 2 ),
                      ty + ai.nextInt() % ( th / 2 ),
                      isFacingLeft(entityIndex), 0, 0, 0 );
        }
    }

    /**
     * Steps the slot through the three phases held in actionPhase. Preparation faces the player in
     * idleState and counts calls until actionCounter exceeds actionLimit. Execution faces the
     * player once more and starts the action. Recovery waits until the action returns to idleState
     * and then calls resetActionState. With actionLimit 30, preparation lasts 31 calls, since the
     * counter must reach 31.
     */
    public void runTimedAction( int entityIndex, int action, int idleState )
    {
        if( stats[entityIndex][actionPhase] == 0 ) // 准备阶段
        {
            // 面向玩家
            faceTarget( entityIndex );
            if( getAction(entityIndex) != idleState )
            {
                setAction( entityIndex, idleState, 0 );
            }

            // The counter advances only here, so preparation is counted in calls to this method,
            // not in game ticks; ticks on which processTurn skips updateBehavior do not count.
            stats[entityIndex][actionCounter]++;
            if( stats[entityIndex][actionCounter] > stats[entityIndex][actionLimit] )
            {
                stats[entityIndex][actionPhase] = 1;
            }
        }

        else if( stats[entityIndex][actionPhase] == 1 ) // 执行阶段
        {
            // 锁定目标并执行动作
            faceTarget( entityIndex );
            // Execution lasts one call; the next call is already in recovery.
            setAction( entityIndex, action, 0 );

            stats[entityIndex][actionPhase] = 2;
        }

        else if( stats[entityIndex][actionPhase] == 2 ) // 恢复阶段
        {
            // During recovery actionCounter reads 0, so the actionCounter != 0 tests in the type
            // 106 branches are false there.
            stats[entityIndex][actionCounter] = 0;

            // If the action never returns to idleState, actionPhase stays 2 and isTargetInRange
            // keeps returning true, so the monster neither chases nor wanders.
            if( getAction(entityIndex) == idleState )
            {
                stats[entityIndex][actionPhase] = 0;

                // 重新选择下一次动作
                resetActionState( entityIndex);
            }
        }
    }

    /**
     * Shares the preparation and execution phases of runTimedAction. In recovery, each call on
     * which the monster has a nonzero hit box spawns an effect, so shots come on every such tick
     * until the action returns to idleState. The effect starts offsetX ahead on the facing side
     * and offsetY on y. With aimAtTarget it also gets the pair that MathUtil.direction returns for
     * the player's position, and damage is passed along.
     */
    public void runShotAction( int entityIndex, int action, int idleState, int effectType, int effectParam, int damage, int offsetX, int offsetY, boolean aimAtTarget )
    {
        if( stats[entityIndex][actionPhase] == 0 ) // 准备阶段
        {
            // 面向玩家
            faceTarget( entityIndex );
            if( getAction(entityIndex) != idleState )
            {
                setAction( entityIndex, idleState, 0 );
            }
            stats[entityIndex][actionCounter]++;
            if( stats[entityIndex][actionCounter] > stats[entityIndex][actionLimit] )
            {
                stats[entityIndex][actionPhase] = 1;
            }

        }
        else if( stats[entityIndex][actionPhase] == 1 ) // 执行阶段
        {
            // 锁定目标并执行动作
            faceTarget( entityIndex );
            setAction( entityIndex, action, 0 );
            stats[entityIndex][actionPhase] = 2;
        }
        else if( stats[entityIndex][actionPhase] == 2 ) // 恢复阶段
        {
            stats[entityIndex][actionCounter] = 0;

            if( getAction(entityIndex) == idleState )
            {
                stats[entityIndex][actionPhase] = 0;
                // 重新选择下一次动作
                resetActionState( entityIndex );
            }
            else if( getHitWidth(entityIndex) != 0 && getHitHeight(entityIndex) != 0 )
            {
                // 生成攻击物
                int shotX = !isFacingLeft(entityIndex) ? offsetX : -offsetX;
                // shotX mirrors offsetX by facing, so offsetX 25 becomes -25 when the monster
                // faces left.
                if( aimAtTarget )
                {
                    int[] hitPoint = MathUtil.direction
                                      (    getX(entityIndex) + shotX,
                                           getY(entityIndex) + offsetY,
                                           game.player.getX(0), game.player.getY(0),
                                           (byte)4 );
                    game.scene.spawnEffect(    effectType, effectParam, effectParam,
                                    getX(entityIndex) + shotX,
                                    getY(entityIndex) + offsetY,
                                    isFacingLeft(entityIndex),
                                    hitPoint[0], hitPoint[1], damage );
                }
                else
                {
                    game.scene.spawnEffect(    effectType, effectParam, effectParam,
                                 getX(entityIndex) + shotX,
                                 getY(entityIndex) + offsetY,
                                 isFacingLeft(entityIndex), 0, 0, damage );
                }
            }

        }
    }

    /**
     * Per-tick update for one slot, dispatched by type. Story playback has its own path.
     * Otherwise, 92 is a touch trigger; 101, 103 and 104 take hits before checking death; 102
     * checks death first and can retreat; and 105 to 107 add the aggression rules. Outside story
     * playback, types without a case reach only updateAnimation.
     */
    public void processTurn( int entityIndex )
    {
        short type = getType(entityIndex);
        // During story playback, only animation (in place) and idle correction run, with no
        // damage, AI or freeze handling; the method then returns early, so the updateAnimation call at
        // the end is skipped.
        if( Story.running ) // 剧情模式
        {
            setSpeed( entityIndex, (byte)0, (byte)0 );
            updateAnimation( entityIndex );
            switch( type )
            {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
                // Idle is forced only while getNextAction returns -1 and the current action is not
                // already idleState.
                if( getNextAction(entityIndex) == -1
                    && getAction(entityIndex) != stats[entityIndex][idleState] )
                {
                    setAction( entityIndex, stats[entityIndex][idleState], 0 );
                }
                break;

            // Type 306 is updated only in story playback. In action 0 with param 0 it calls spawn,
            // passing 306 and its own index, and sets its param to 1 so the spawn happens once. In
            // any other action it reads param as the index of another slot and follows that slot's
            // body at 15 across and -10 on y, removing itself once that slot's hit box is 1 by 1.
            case 306:
                if( getAction(entityIndex) == 0 )
                {
                    if( getParam(entityIndex) == 0 )
                    {
                        spawn( 0, 0, (short)306, (byte)0, (byte)0, false, "", (byte)entityIndex, (byte)0, (byte)1, (short)-1 );
                        setParam( entityIndex, (byte)1 );
                    }
                }
                else
                {
                    setPosition    (    entityIndex,
                            getX(getParam(entityIndex)) + getBodyX(getParam(entityIndex)) + 15,
                            getY(getParam(entityIndex)) +  getBodyY(getParam(entityIndex)) - 10
                    );
                    if( getHitWidth(getParam(entityIndex)) == 1
                        && getHitHeight(getParam(entityIndex)) == 1 )
                    {
                        remove( entityIndex, true );
                    }
                }
                break;

            }

            return;
        }

        switch( type )
        {
        // Type 92 completes the scene task numbered by its attr when the player's body overlaps
        // its origin, tested as a 1 by 1 box, and then removes itself.
        case 92:
            if( MathUtil.intersects( game.player.getX(0) + game.player.getBodyX(0), game.player.getY(0) + game.player.getBodyY(0), game.player.getBodyWidth(0), game.player.getBodyHeight(0),
                    getX(entityIndex), getY(entityIndex), 1, 1 ) == true )
            {
                game.scene.completeTask( getAttr(entityIndex) );
                remove( entityIndex, true );
            }
            break;

        case 101:
        case 103:
        case 104:
            // An inactive monster returns before physics, AI, the freeze check and
            // updateAnimation.
            if( isActive(entityIndex) == false )
            {
                return;
            }

            // While the monster is hit or reacting, physics move it and its AI is skipped. A
            // knock-up ends only when, in airState, the y speed is positive and landed reports
            // nonzero; the monster then enters recoverState, and resetActionState restarts its
            // attack from preparation.
            if( checkPlayerHit(entityIndex,true) )
            {
                Physics.applyVertical( this, entityIndex );
                // 击飞落地后进入恢复
                if( getAction(entityIndex) == stats[entityIndex][airState]
                      && getSpeedY(entityIndex) > 0
                      && Physics.landed( this, entityIndex ) != 0 )
                {
                    setAction( entityIndex, stats[entityIndex][recoverState], 0 );
                    resetActionState( entityIndex );
                }

                // A return value of 3 from applyHorizontal switches to the airborne action, unless
                // the monster is already in it.
                if( Physics.applyHorizontal( this, entityIndex ) == 3
                    && getAction(entityIndex) != stats[entityIndex][airState])
                {
                    setAction( entityIndex, stats[entityIndex][airState], 2);
                }

            }
            else if( handleDeath( entityIndex ) == false )
            {
                // isTargetInRange also returns true while an attack is in progress, so a started
                // attack finishes even after the player leaves triggerRange.
                if( isTargetInRange( entityIndex, stats[entityIndex][triggerRange] ) == true )
                {
                    updateBehavior( entityIndex );
                }
                else if( chase( entityIndex, stats[entityIndex][idleState], stats[entityIndex][alertState],
                        stats[entityIndex][sightRange], stats[entityIndex][roamTicks], stats[entityIndex][roamSpread], true ) == false )
                {
                    // wander runs only when chase returned false, meaning the player is outside
                    // sightRange.
                    wander( entityIndex, stats[entityIndex][idleState], stats[entityIndex][alertState],
                                            stats[entityIndex][roamTicks], stats[entityIndex][roamSpread], true );
                }
            }

            // Freeze is applied after the whole update, so any speed set during this tick is
            // cancelled before updateAnimation runs.
            if( game.scene.freezeTimer != 0 )
            {
                setSpeed( entityIndex, (byte)0, (byte)0 );
            }

            break;

        case 102:
            if( isActive(entityIndex) == false ) return;

            // Type 102 checks for death before taking hits, unlike 101/103/104, so a dead 102
            // never re-enters checkPlayerHit.
            if( handleDeath( entityIndex ) == false )
            {
                // Type 102 applies both physics passes when hit but has no landing or airborne
                // switch, as its hit reactions all share one action.
                if( checkPlayerHit( entityIndex , true) )
                {
                    Physics.applyVertical( this, entityIndex );
                    Physics.applyHorizontal( this, entityIndex );
                }
                else if( isTargetInSight( entityIndex, stats[entityIndex][triggerRange] ) == true )
                {
                    // Type 102 uses isTargetInSight, which makes the same distance-or-active test
                    // as isTargetInRange.
                    updateBehavior( entityIndex );
                }
                else if( tryRetreat( entityIndex ) == false
                         && chase( entityIndex, stats[entityIndex][idleState], stats[entityIndex][alertState],
                                stats[entityIndex][sightRange], stats[entityIndex][roamTicks], stats[entityIndex][roamSpread], false ) == false )
                {
                    // tryRetreat is tried before chase, and when it returns true neither chase nor
                    // wander runs this tick. Both are called with avoidEdges false, so type 102
                    // turns at walls only.
                    wander( entityIndex, stats[entityIndex][idleState], stats[entityIndex][alertState],
                              stats[entityIndex][roamTicks], stats[entityIndex][roamSpread], false );
                }
            }

            if( game.scene.freezeTimer != 0 )
            {
                setSpeed( entityIndex, (byte)0, (byte)0 );
            }

            break;

        case 105:
        case 106:
        case 107:
            // The param counts the ticks a boss takes hits without striking back; at 10 or more,
            // or while the player plays a skill, the boss turns aggressive.
            if( getParam(entityIndex) >= 10
                || game.player.isAttacking() )
            {
                // aggroFlag is latched here and cleared only when checkPlayerHit returns true
                // during a hit reaction.
                stats[entityIndex][aggroFlag] = 1;
            }
            // Even with aggroFlag set, the boss reacts to hits only while in idle, alert, flinch,
            // air or knock-down. During its own attacks and its recovery, hits hurt it without
            // changing its action.
            boolean isAggressive = ( stats[entityIndex][aggroFlag] != 0 );
            // 只有在这些动作中才保持主动
            if( isAggressive == true )
            {
                if( getAction(entityIndex) == stats[entityIndex][idleState]
                    || getAction(entityIndex) == stats[entityIndex][alertState]
                    || getAction(entityIndex) == stats[entityIndex][flinchState]
                    || getAction(entityIndex) == stats[entityIndex][airState]
                    || getAction(entityIndex) == stats[entityIndex][knockDownState]
                    )
                {
                }
                else
                {
                    isAggressive = false;
                }
            }

            // With canReact false, checkPlayerHit still deals damage but changes no action. For
            // example, an idle boss hit on ten ticks counts param from 1 to 10; on the next hit
            // tick param is already 10, aggroFlag is set before the check, and the hit can flinch
            // it.
            if( checkPlayerHit(entityIndex, isAggressive) == true )
            {
                if( getAction(entityIndex) == stats[entityIndex][flinchState]
                     ||getAction(entityIndex) == stats[entityIndex][airState]
                     ||getAction(entityIndex) == stats[entityIndex][knockDownState]
                     ||getAction(entityIndex) == stats[entityIndex][recoverState]
                    )
                {
                    // Once the boss is in a reaction action, aggression and the count both reset,
                    // so it must count ten more ticks before reacting again unless isAttacking
                    // returns true.
                    stats[entityIndex][aggroFlag] = 0;
                    setParam( entityIndex, (byte)0);
                }

                else
                {
                    // The count is kept in the byte param and rises by one on each tick that
                    // checkPlayerHit returns true outside a reaction action, including freeze
                    // ticks.
                    setParam( entityIndex, (byte)( getParam(entityIndex) + 1 ) );
                }

                Physics.applyVertical( this, entityIndex );
                // 击飞落地后进入恢复
                if( getAction(entityIndex) == stats[entityIndex][airState]
                      && getSpeedY(entityIndex) > 0
                      && Physics.landed( this, entityIndex ) != 0 )
                {
                    setAction( entityIndex, stats[entityIndex][recoverState], 0 );
                    resetActionState( entityIndex );
                }

                if( Physics.applyHorizontal( this, entityIndex ) == 3
                    && getAction(entityIndex) != stats[entityIndex][airState] )
                {
                    setAction( entityIndex, stats[entityIndex][airState], 2 );
                }
            }

            else if( handleDeath( entityIndex) == false )
            {
                if( isTargetInRange( entityIndex, stats[entityIndex][triggerRange] ) == true )
                {
                    updateBehavior( entityIndex );
                }
                else if( chase( entityIndex, stats[entityIndex][idleState], stats[entityIndex][alertState],
                        stats[entityIndex][sightRange], stats[entityIndex][roamTicks], stats[entityIndex][roamSpread], true ) == false )
                {
                    wander( entityIndex, stats[entityIndex][idleState], stats[entityIndex][alertState],
                                            stats[entityIndex][roamTicks], stats[entityIndex][roamSpread], true );
                }
            }

            if( game.scene.freezeTimer != 0 )
            {
                setSpeed( entityIndex, (byte)0, (byte)0 );
            }

            break;

        }

        // Animation advances after all logic for every type that did not return early, including
        // types with no case in the switch.
        updateAnimation( entityIndex );
    }

    /**
     * Finishes actions in normal play and does nothing during story playback. Types 102 and 107
     * skip the knock-down change, and for both of them knockDownState is the same action as
     * airState.
     */
    public void onActionEnd( int entityIndex )
    {
        if( Story.running ) return;

        short type = getType(entityIndex);
        switch( type )
        {

        case 101:
        case 103:
        case 104:
        case 105:
        case 106:
            // While the scripts are not running, a finished knock-down drops into the airborne action
            // at frame 2.
            if( getAction(entityIndex) == stats[entityIndex][knockDownState] )
            {
                setAction( entityIndex, stats[entityIndex][airState], 2 );
            }
            break;

        }

        // The type test governs the nested if without braces, so only types 101 to 107 are removed
        // when their dead action ends, after effect 311 is spawned at the origin.
        if( type == 101
            || type == 102
            || type == 103
            || type == 104
            || type == 105
            || type == 106
            || type == 107 )
        if( getAction(entityIndex) == stats[entityIndex][deadState]  )
        {
            game.scene.spawnEffect( 311, 0, 0, getX(entityIndex), getY(entityIndex), isFacingLeft(entityIndex), 0, 0, 0 );
            remove( entityIndex, true );
        }
    }

    /**
     * Handles contact between the player's attack box and this monster.
     * @param entityIndex 怪物索引
     * @param canReact 是否允许切换到攻击动作
     * @return true if the monster is hit or busy reacting to a hit
     */
    private boolean checkPlayerHit( int entityIndex, boolean canReact )
    {
        // A monster in its dead action returns false and takes no further hits, so for 101, 103,
        // 104 and the bosses the caller falls through to handleDeath.
        if( getAction(entityIndex) == stats[entityIndex][deadState] ) return false;

        // During a scene freeze, a monster not in its dead action reports busy without taking
        // damage. For 101, 103, 104 and the bosses, this also skips handleDeath and all AI for the
        // tick.
        if( game.scene.freezeTimer != 0 )
        {
            return true;
        }

        // The player's hit box is compared with the monster's body box, and a player hit box of
        // zero width or height means no attack.
        int tx = game.player.getX(0) + game.player.getHitX(0);
        int ty = game.player.getY(0) + game.player.getHitY(0);
        short tw = game.player.getHitWidth(0);
        short th = game.player.getHitHeight(0);

        int ex = getX(entityIndex) + getBodyX(entityIndex);
        int ey = getY(entityIndex) + getBodyY(entityIndex);
        short ew = getBodyWidth(entityIndex);
        short eh = getBodyHeight(entityIndex);

        int currentAction = getAction(entityIndex);

        if( tw != 0 && th != 0 && MathUtil.intersects( tx, ty, tw, th, ex, ey, ew, eh ) == true )
        {
            // 主角当前的攻击方式
            int hitKind = game.player.getHitKind();
            // hitKind 0 flinches the monster unless it is airborne, canReact is false or it is
            // already flinching, so a flinch is not restarted on each tick. hitKind 1 knocks it up
            // and 2 knocks it down, both only with canReact. Other kinds change no action but
            // still deal damage.
            if( hitKind == 0 )
            {
                if( currentAction == stats[entityIndex][airState]
                    || !canReact
                    || getAction(entityIndex) == stats[entityIndex][flinchState]
                  )
                {
                }
                else
                {
                    setAction( entityIndex, stats[entityIndex][flinchState], 0 );
                }
            }

            else if( hitKind == 1 )
            {
                if( canReact )
                {
                    setAction( entityIndex, stats[entityIndex][airState], 0 );
                }
            }
            else if( hitKind == 2 )
            {
                if( canReact )
                {
                    setAction( entityIndex, stats[entityIndex][knockDownState], 0 );
                }
            }

            // The monster turns toward the player on every hit, even when its action is unchanged.
            faceTarget( entityIndex);

            // 暴击时伤害加倍
            if( MathUtil.abs( ai.nextInt() % 100 ) <= game.player.critChance )
            {
                // The remainder tested above, taken through MathUtil.abs, lies from 0 to 99, and a
                // critical hit needs it at or below critChance, so critChance 10 matches 11 of 100
                // values. A critical hit removes twice getDamage from health, and the damage
                // number shows the same doubled value.
                stats[entityIndex][health] -= game.player.getDamage() * 2;
                spawnHitSparks( entityIndex, 1, 0 );

                game.player.playCritSound();

                // The damage number is placed in screen space, which is the world position minus
                // the camera, 30 pixels less on y than the origin.
                game.scene.showDamage( getX(entityIndex) - TileMap.getCameraX(), getY(entityIndex) - TileMap.getCameraY() - 30, 1, game.player.getDamage() * 2 );
            }
            else
            {
                stats[entityIndex][health] -= game.player.getDamage();
                spawnHitSparks( entityIndex, 0, 0 );

                game.scene.showDamage( getX(entityIndex) - TileMap.getCameraX(), getY(entityIndex) - TileMap.getCameraY() - 30, 0, game.player.getDamage() );
            }
            // Clamping keeps health from reading below 0.
            if( stats[entityIndex][health] < 0 )
            {
                stats[entityIndex][health] = 0;
            }

            // Returns true on every tick of overlap, so damage is taken again on each such tick.
            return true;
        }

        // With no overlap, the monster still counts as busy in its flinch, airborne, knock-down
        // or recover action, so the caller skips chase and wander until that action ends.
        if( currentAction == stats[entityIndex][flinchState]
                || currentAction == stats[entityIndex][airState]
                || currentAction == stats[entityIndex][knockDownState]
                || currentAction == stats[entityIndex][recoverState]
            )
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true while the monster is dying or dead, which stops its AI in processTurn. Death
     * starts when the monster is already in deadState, its health is 0 or below, or its origin
     * stands on a HAZARD tile. The score is added once, and a negative script id runs its scene
     * script once and clears bossIndex.
     */
    public boolean handleDeath( int entityIndex )
    {
        if( getAction(entityIndex) == stats[entityIndex][deadState]
            || stats[entityIndex][health] <= 0
            || TileMap.isTileAt( getX(entityIndex), getY(entityIndex), Physics.HAZARD ) == true )
        {
            if( getAction(entityIndex) != stats[entityIndex][deadState] )
            {
                setAction( entityIndex, stats[entityIndex][deadState], 0 );
                // deadPhase becomes 1 only when this method switches into the dead action, so the
                // score is granted only after that switch.
                stats[entityIndex][deadPhase] = 1;
            }

            // 只结算一次分数
            if( stats[entityIndex][deadPhase] == 1 )
            {
                game.player.checkAchievements( getType(entityIndex) );
                // With scoreBonus[0] equal to 1 the score is multiplied by 4, so a score of 5 adds
                // 20 bonus points instead of 5.
                if( game.scene.scoreBonus[0] == 1 )
                {
                    game.player.bonusPoints += stats[entityIndex][score] * 4;
                }
                else
                {
                    game.player.bonusPoints += stats[entityIndex][score];
                }

                // -1 marks the score as paid, so later calls skip this block while the dead action
                // plays.
                stats[entityIndex][deadPhase] = -1;
            }

            // 启动死亡脚本
            if( getScriptId(entityIndex) < 0 )
            {
                // The script id is printed to standard output before the matching case runs.
                System.out.println( "启动死亡脚本:" + getScriptId(entityIndex) );
                // Ids -100, -101, -102 and -104 load and run a scene script and set the stage, and
                // -103 sets endFlag. Any other negative id only clears bossIndex and the id.
                switch( getScriptId(entityIndex) )
                {
                case -100:
                {
                    game.script.load( "s03" );
                    game.script.run( "s03_0" );
                    game.scene.stage = 3;
                }break;
                case -101:
                {
                    game.script.load( "s07" );
                    game.script.run( "s07_0" );
                    game.scene.stage = 7;
                }break;
                case -102:
                {
                    game.script.load( "s10" );
                    game.script.run( "s10_0" );
                    game.scene.stage = 10;
                }break;
                case -103:
                {
                    game.scene.endFlag = 1;
                }break;
                case -104:
                {
                    game.script.load( "s15" );
                    game.script.run( "s15_0" );
                    game.scene.stage = 15;
                }break;
                }

                // bossIndex is reset for every negative script id, and the id is then set to 0, so
                // none of this repeats on later ticks.
                game.scene.bossIndex = -1;

                // 清除脚本编号
                setScriptId( entityIndex, (short)0 );
            }
            // Returns true on every tick until onActionEnd removes the slot.
            return true;
        }
        return false;
    }

    /**
     * Spawns a hit effect at a random point around the body's centre: effect 300 for a normal hit
     * and 310 for a critical one. Each offset is the remainder of nextInt() by half the body size
     * and keeps its sign, so a body 40 wide gives an x offset from -19 to 19 pixels. The effect
     * variant, 0 or 1, comes from Game.random.
     */
    private void spawnHitSparks( int entityIndex, int specialEffect, int damage )
    {
        int effectPosX = getX(entityIndex) + getBodyX(entityIndex) + getBodyWidth(entityIndex) / 2;
        int effectPosY = getY(entityIndex) + getBodyY(entityIndex) + getBodyHeight(entityIndex) / 2;

        int randomRangeX = getBodyWidth(entityIndex) / 2;
        int randomRangeY = getBodyHeight(entityIndex) / 2;

        if( specialEffect == 0 )
        {
            // 普通击中效果
            game.scene.spawnEffect( 300, 0, MathUtil.abs( Game.random.nextInt() % 2 ),
                               effectPosX + ai.nextInt() % randomRangeX,
                               effectPosY + ai.nextInt() % randomRangeY,
                               isFacingLeft(entityIndex), 0, 0, 0 );
        }
        else
        {
            // 暴击效果
            game.scene.spawnEffect( 310, 0, MathUtil.abs( Game.random.nextInt() % 2 ),
                               effectPosX + ai.nextInt() % randomRangeX,
                               effectPosY + ai.nextInt() % randomRangeY,
                               isFacingLeft(entityIndex), 0, 0, 0 );
        }
    }


    /**
     * Stands in idleAction or walks in walkAction, each for minTicks plus a random part of
     * tickSpread ticks.
     */
    private void wander( int entityIndex, int idleAction, int walkAction,
                                       int minTicks, int tickSpread, boolean avoidEdges )
    {
        switch( stats[entityIndex][wanderPhase] )
        {
        case 0:     // 随机选择方向和持续时间
            // The sign of nextInt() picks the facing, so left and right are about equally likely.
            if( ai.nextInt() < 0 )
            {
                setFacingLeft( entityIndex, true );
            }
            else setFacingLeft( entityIndex, false );

            // The phase becomes 1 or 2 at random, which chooses between standing and walking.
            stats[entityIndex][wanderPhase] = (short)( MathUtil.abs( ai.nextInt() % 2 ) + 1 );

            // The wander duration runs from minTicks to minTicks + tickSpread - 1
            // ticks; e.g. 20 and 50 give 20..69. tickSpread must not be zero or the remainder
            // throws.
            stats[entityIndex][wanderLimit] = (short)( MathUtil.abs( ai.nextInt() % tickSpread ) + minTicks );
            // Phase 0 lasts a single call; the chosen phase then runs until wanderTimer exceeds
            // wanderLimit.
            stats[entityIndex][wanderTimer] = 0;
            break;

        case 1:
            stats[entityIndex][wanderTimer]++;
            // On the call where the timer passes the limit, the phase resets to 0 but its action
            // is still applied, so with a limit of 20 the phase lasts 21 calls.
            if( stats[entityIndex][wanderTimer] > stats[entityIndex][wanderLimit] )
            {
                stats[entityIndex][wanderPhase] = 0;
            }

            // Phase 1 stands still in the first action; phase 2 walks and turns at walls, and at
            // ledges only when avoidEdges is set.
            if( getAction(entityIndex) != idleAction )
            {
                setAction( entityIndex, idleAction, 0 );
            }
            break;

        case 2:
            stats[entityIndex][wanderTimer]++;
            if( stats[entityIndex][wanderTimer] > stats[entityIndex][wanderLimit] )
            {
                stats[entityIndex][wanderPhase] = 0;
            }
            // The first walking call only switches the action; wall and ledge checks begin on the
            // next call.
            if( getAction(entityIndex) != walkAction )
            {
                setAction( entityIndex, walkAction, 0 );
            }
            else
            {
                if( isFacingLeft(entityIndex)
                      && ( TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                          || avoidEdges
                         && TileMap.edgeLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE ) )
                  )
                {
                    setFacingLeft( entityIndex, false );
                }
                else if( !isFacingLeft(entityIndex)
                           && ( TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                               || avoidEdges
                              && TileMap.edgeRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE ) )
                  )
                {
                    setFacingLeft( entityIndex, true );
                }
            }

            break;
    }

    }

    /**
     * This returns true while the player is inside sight, which suppresses wandering;
     * chasePhase 1 waits in idleAction and phase 2 walks in walkAction.
     */
    public boolean chase( int entityIndex, int idleAction, int walkAction,
                                     int sight, int minTicks, int tickSpread, boolean avoidEdges )
    {
        // The player is in sight when inRange accepts the player's position and half body width
        // against the monster's position and sight. Otherwise chase returns false at once and
        // leaves its phase as it was for the next time the player is seen.
        if( MathUtil.inRange
            (    game.player.getX(0),
                 game.player.getY(0),
                 game.player.getBodyWidth(0) / 2,
                 getX(entityIndex),
                 getY(entityIndex),
                 sight )
        )
        {
            switch( stats[entityIndex][chasePhase] )
            {
            case 0: // 选择方向
            {
                // Within two player body widths horizontally (the width doubled by the shift), the
                // monster does not turn toward the player but only away from a blocked side; a
                // body 20 wide gives 40 pixels. Farther away it faces the player, and an equal x
                // keeps its facing.
                if( MathUtil.abs( game.player.getX(0) - getX(entityIndex) ) < game.player.getBodyWidth(0) << 1 )
                {
                    // Java's && binds tighter than ||, so a wall always counts as blocked and a
                    // ledge counts only when avoidEdges is true; the same pattern recurs
                    // throughout chase and wander.
                    if( TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                        || avoidEdges
                        && TileMap.edgeLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE )
                      )
                    {
                        setFacingLeft( entityIndex, false );
                    }
                    else if( TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                               || avoidEdges
                               && TileMap.edgeRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE )
                           )
                    {
                        setFacingLeft( entityIndex, true );
                    }
                }
                else
                {
                    if( game.player.getX(0) > getX(entityIndex) )
                    {
                        setFacingLeft( entityIndex, false );
                    }
                    else if( game.player.getX(0) < getX(entityIndex) )
                    {
                        setFacingLeft( entityIndex, true );
                    }
                }

                if( isFacingLeft(entityIndex)
                         && ( TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                           || avoidEdges
                              && TileMap.edgeLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE ) )
                  )
                {
                    stats[entityIndex][chasePhase] = 1;
                    // When blocked, the monster waits in place for minTicks ticks before
                    // choosing a direction again.
                    stats[entityIndex][chaseLimit] = (short)minTicks;
                }
                else if( !isFacingLeft(entityIndex)
                         && ( TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                           || avoidEdges
                              && TileMap.edgeRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE ) )
                  )
                {
                    stats[entityIndex][chasePhase] = 1;
                    stats[entityIndex][chaseLimit] = (short)minTicks;
                }
                else
                {
                    // With the path clear, the monster walks for a duration drawn by the same rule
                    // as wander's.
                    stats[entityIndex][chasePhase] = 2;

                    // 根据范围设置移动时间
                    stats[entityIndex][chaseLimit] = (short)( MathUtil.abs( ai.nextInt() % tickSpread ) + minTicks );
                }
                // chaseTimer is reset only here, when a new direction is chosen.
                stats[entityIndex][chaseTimer] = 0;
            }break;

            case 1:
            {
                // Phase 1 waits in idleAction until chaseTimer passes chaseLimit, then chooses a
                // direction again.
                stats[entityIndex][chaseTimer]++;
                if( stats[entityIndex][chaseTimer] > stats[entityIndex][chaseLimit] )
                {
                    stats[entityIndex][chasePhase] = 0;
                }
                if( getAction(entityIndex) != idleAction )
                {
                    setAction( entityIndex, idleAction, 0 );
                }
            }break;

            case 2:
            {
                stats[entityIndex][chaseTimer]++;
                if( stats[entityIndex][chaseTimer] > stats[entityIndex][chaseLimit] )
                {
                    stats[entityIndex][chasePhase] = 0;
                }
                if( getAction(entityIndex) != walkAction )
                {
                    setAction( entityIndex, walkAction, 0 );
                }
                else
                {
                    // Meeting a wall, or a ledge when avoidEdges is set, while walking switches to
                    // idle and phase 1 without resetting chaseTimer, so the wait ends when the
                    // same timer passes the walking limit.
                    if( isFacingLeft(entityIndex) == true
                          && ( TileMap.blockedLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                               || avoidEdges
                                  && TileMap.edgeLeft( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE )
                              )
                      )
                    {
                        if( getAction(entityIndex) != idleAction )
                        {
                            setAction( entityIndex, idleAction, 0 );
                            stats[entityIndex][chasePhase] = 1;
                        }
                    }
                    else if( !isFacingLeft(entityIndex) == true
                        && ( TileMap.blockedRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.WALL )
                           || avoidEdges
                              && TileMap.edgeRight( this, entityIndex, getSpeedX(entityIndex), getSpeedY(entityIndex), Physics.EDGE )
                           )
                          )
                    {
                            if( getAction(entityIndex) != idleAction )
                            {
                                setAction( entityIndex, idleAction, 0 );
                                stats[entityIndex][chasePhase] = 1;
                            }
                    }
                }
            }break;

            }
            // Returns true whenever the player is in sight, even on ticks where the monster only
            // waits, so the caller does not wander.
            return true;
        }
        return false;
    }

    /**
     * Makes the same test as isTargetInSight. processTurn uses this one for every monster type
     * except 102, with triggerRange as the distance.
     */
    private boolean isTargetInRange( int entityIndex, int attackDistance )
    {
        // 主角在范围内，或动作已经开始
        if(     MathUtil.inRange( game.player.getX(0),
                             game.player.getY(0),
                             game.player.getBodyWidth(0) / 2,
                             getX(entityIndex),
                             getY(entityIndex),
                             attackDistance )
              || stats[entityIndex][actionPhase] != 0
           )
        {
            return true;
        }
        return false;
    }

    private boolean isTargetInSight( int entityIndex, int noticeDistance )
    {
        // 主角在范围内，或动作已经开始
        if( MathUtil.inRange    (    game.player.getX(0),
                        game.player.getY(0),
                        game.player.getBodyWidth(0) / 2,
                        getX(entityIndex),
                        getY(entityIndex),
                        noticeDistance )
            || stats[entityIndex][actionPhase] != 0
          )
        {
            return true;
        }
        return false;
    }

    /**
     * An equal x leaves the facing unchanged, so a monster directly above or below the player
     * keeps its direction.
     */
    public void faceTarget( int entityIndex )
    {
        if( game.player.getX(0) > getX(entityIndex)
                        && isFacingLeft(entityIndex) )
        {
            setFacingLeft( entityIndex, false );
        }
        else if( game.player.getX(0) < getX(entityIndex)
                        && !isFacingLeft(entityIndex) )
        {
            setFacingLeft( entityIndex, true );
        }
    }

    /**
     * Static, so any BaseEntity slot can be aligned; initEntityStats calls it once per slot after
     * filling the row.
     */
    public static void alignToGround( BaseEntity p, int i )
    {
        // tb first holds the world y of the body's top edge.
        int tb = p.getY( i ) + p.getBodyY( i );
        short hh = p.getBodyHeight( i );
        // Snaps the body's bottom edge down to a tile boundary, then lifts the origin so the body
        // sits on it; e.g. TILE_SIZE 16, y 40, bodyY -30, height 30: bottom 40, snapped 32, result
        // 32 - (30 - 30) = 32.
        tb = ( tb + hh ) / Game.TILE_SIZE * Game.TILE_SIZE - ( hh - MathUtil.abs( p.getBodyY( i ) ) );
        // Integer division drops the remainder, so for nonnegative values a bottom edge between
        // tile boundaries moves up to the boundary above. With TILE_SIZE 16, a bottom at 47 also
        // snaps to 32. Only y changes.
        p.setPosition( i, p.getX( i ), tb );
    }

    /**
     * Used by type 102 only. When the point four tiles below is past the map height, or the body
     * would collide with SOLID tiles there, the monster goes idle and gets a y speed of -10 with
     * its x speed kept. It then returns true, which tells processTurn to skip chase and wander.
     */
    private boolean tryRetreat( int entityIndex )
    {
        int nextY = getY(entityIndex)
                        + 4
                        * Game.TILE_SIZE;
        // The check looks four tiles below the current position; e.g. TILE_SIZE 16 tests 64 pixels
        // down.
        if(    nextY > TileMap.getHeight()
               ||  TileMap.collides( this, entityIndex, 0,
                            4 * Game.TILE_SIZE,
                            Physics.SOLID )
          )
        {
            if( getAction(entityIndex) != stats[entityIndex][idleState] )
            {
                setAction( entityIndex, stats[entityIndex][idleState], 0 );
            }
            setSpeed( entityIndex,
                                    (byte)getSpeedX(entityIndex), (byte)-10 );
            return true;
        }
        return false;
    }

    /**
     * One row per entity slot, created by onStart with aiStateCount columns; each column index
     * comes from a named byte field below.
     */
    short[][]       stats;
    /**
     * A single generator shared by all slots for variant choices, wandering, teleport offsets,
     * critical rolls and effect jitter. onStart replaces it and onStop clears it.
     */
    Random          ai;
    /**
     * Reached for the player, the scene and the script runner.
     */
    private Game    game;

    // 核心人工智能状态
    final byte posX;                // 锚定X坐标
    final byte posY;                // 锚定Y坐标
    final byte health;              // 当前血量
    final byte maxHealth;           // 血量上限

    // 漫游状态
    final byte wanderPhase;
    final byte wanderTimer;         // 巡逻累积时间
    final byte wanderLimit;         // 巡逻限制时间

    // 追赶状态
    final byte chasePhase;
    /**
     * chaseTimer counts calls in chase phases 1 and 2, and chaseLimit is the count past which the
     * phase ends.
     */
    final byte chaseTimer;
    final byte chaseLimit;

    // 动作状态（准备->执行->恢复）
    final byte actionPhase;
    final byte actionCounter;       // 等待时间
    final byte actionLimit;         // 等待阈值

    // 随机招数
    final byte variantCount;        // 招数数量
    /**
     * Drawn by resetActionState, from 0 to variantCount minus 1.
     */
    final byte variant;             // 当前选中的招数

    final byte triggerRange;        // 触发招数的距离

    /**
     * Radius passed to chase as sight.
     */
    final byte sightRange;
    /**
     * Minimum phase length for wander and chase, and the whole wait when chase is blocked.
     */
    final byte roamTicks;
    /**
     * Random extra length added to roamTicks in wander and chase; every type sets it to 50.
     */
    final byte roamSpread;


    /**
     * idleState through recoverState, except aggroFlag and deadPhase, hold action numbers rather
     * than flags.
     */
    final byte idleState;
    final byte alertState;
    final byte flinchState;
    final byte airState;
    /**
     * Used only by types 105 to 107; a value of 1 lets them react to hits.
     */
    final byte aggroFlag;
    final byte deadState;
    /**
     * 0 before death, 1 on the call that starts the dead action, and -1 once the score is paid.
     */
    final byte deadPhase;
    final byte knockDownState;
    /**
     * attackDamage is dealt by contact, grabs and shots; dashDamage only by the type 104 dash.
     */
    final byte attackDamage;
    final byte dashDamage;
    final byte recoverState;
    /**
     * Added to the player's bonus points once on death, times 4 when scoreBonus[0] is 1.
     */
    final byte score;

    /**
     * Row width, with one cell for each column number from 0 to 30 assigned in the constructor.
     */
    public static final int aiStateCount = 31;

}
