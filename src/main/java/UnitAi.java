import engine.core.BaseEntity;

public class UnitAi extends BaseEntity {

	private Game gameState;
	public UnitAi(boolean active, Game gameState) {
		super(active);
		this.gameState=gameState;
	}	

	

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onReset() {
	}	

	@Override
	public void processTurn(int index) {
		switch (getType(index)) {
		case 90:
			if(getState(index)==2 || getState(index)==3){
				int x=getX(index)+getBodyX(index);
				int y=getY(index)+getBodyY(index);
				short width=getBodyWidth(index);
				short height=getBodyHeight(index);
				
				// The player's position is tested as a 1x1 point against this unit's hit box, so
				// only the player's origin counts, not the player's full box.
				if(Collision.overlaps(gameState.player.getX(0), gameState.player.getY(0), 1, 1, x, y, width, height)){
					// Moves state 2 back to 0 and 3 back to 1, keeping the low bit.
					setCounter(index, getState(index)-2,0);
				}
			}else if(getState(index)==0 || getState(index)==1){
				int x=getX(index)+getHitX(index);
				int y=getY(index)+getHitY(index);
				short width=getHitWidth(index);
				short height=getHitHeight(index);
				
				int px=gameState.player.getX(0)+gameState.player.getBodyX(0);
				int py=gameState.player.getY(0)+gameState.player.getBodyY(0);
				short pw=gameState.player.getBodyWidth(0);
				short ph=gameState.player.getBodyHeight(0);
				
				// A zero width or height disables contact damage for this unit.
				if(width!=0 && height!=0 && Collision.overlaps(x, y, width, height, px, py, pw, ph)){
					gameState.player.takeDamage(20);
					// Java's % keeps the sign of the dividend, so these offsets land within half
					// the player's hit box on either side of its origin; a hit box narrower than 2
					// makes pw / 2 zero and throws ArithmeticException.
					gameState.effects.spawn(300, 0, Collision.toSign(Game.random.nextInt()%2), 
							px + Game.random.nextInt() % (pw / 2),
							py + Game.random.nextInt() % (ph / 2), getEffectId(index), 0, 0, 0);
				}
			}
			break;
			
		case 91:
			if(getPhase(index)==2){
				break;
			}else if(getPhase(index)==0){
				// Folds a stored counter above 3 back into the 0..3 range before occupying the
				// tile.
				if(getStoredCounter(index)>3){
					setCounter(index, getStoredCounter(index)-3, 0);
				}
				// snap to the centre of the current tile and occupy it
				setPosition(index, (getX(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2,
						(getY(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2);
				setPhase(index,(short)1);
				CollisionUtil.setTileBlocked(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)1);
				break;
			}else if(attackTarget(index) && getPhase(index)>0){
				CollisionUtil.setTileBlocked(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)0);
				// Adding 3 gives the break action; phase 2, which checkAttack reads as broken, ends it.
				setCounter(index,getState(index)+3,0);
				setPhase(index,(short)2);
			}
			
			break;
		
		case 93:
			if(getPhase(index)==3){
				return;
			}else if(getPhase(index)==2){
				// Moving to phase 3 first makes the container release its content once, since phase 3
				// returns early.
				setPhase(index,(short)3);
				gameState.monsters.spawn(getX(index), getY(index), (short) getNextState(index), 
						getTargetId(index), (byte)0, false, "", (byte)0, (byte)0, getTargetId(index), (short)-1);
				break;
			}else if(getPhase(index)==0){
				// snap to the centre of the current tile and occupy it
				setPosition(index, (getX(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2,
						(getY(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2);
				setPhase(index,(short)1);
				CollisionUtil.setTileBlocked(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)1);
			}else{
				if(attackTarget(index) && getState(index)!=0){
					CollisionUtil.setTileBlocked(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)0);
					setCounter(index,0,0);
					setPhase(index,(short)2);
				}
			}
			break;
		}
		
		// Phase 2 of type 91 and phase 3 of type 93 skip this call.
		applyMovement(index);
	}

	@Override
	public void checkAttack(int index) {
		switch (getType(index)) {
		case 91:
			if(getPhase(index)==2){
				setAttacking(index,true);
			}
			break;
		}
	}
	
	public boolean attackTarget(int index){
		int x = gameState.player.getX(0)+gameState.player.getHitX(0);
		int y = gameState.player.getY(0)+gameState.player.getHitY(0);
		short width=gameState.player.getHitWidth(0);
		short height=gameState.player.getHitHeight(0);
		
		int px=getX(index)+getBodyX(index);
		int py=getY(index)+getBodyY(index);
		short pw=getBodyWidth(index);
		short ph=getBodyHeight(index);
		if(width!=0 && height!=0 && Collision.overlaps(x, y, width, height, px, py, pw, ph)){
			gameState.effects.spawn(300, 0, Collision.toSign(Game.random.nextInt()%2), 
				px + Game.random.nextInt() % (pw / 2),
				py + Game.random.nextInt() % (ph / 2), getEffectId(index), 0, 0, 0);
			return true;
		}
		return false;
	}
}
