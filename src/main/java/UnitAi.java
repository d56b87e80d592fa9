import engine.core.BaseEntity;
import engine.core.TileMap;

public class UnitAi extends BaseEntity {

	private Game game;
	public UnitAi(boolean single, Game game) {
		super(single);
		this.game=game;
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
			if(getAction(index)==2 || getAction(index)==3){
				int x=getX(index)+getBodyX(index);
				int y=getY(index)+getBodyY(index);
				short width=getBodyWidth(index);
				short height=getBodyHeight(index);
				
				// The player's position is tested as a 1x1 point against this unit's body box, so
				// only the player's origin counts, not the player's full box.
				if(MathUtil.intersects(game.player.getX(0), game.player.getY(0), 1, 1, x, y, width, height)){
					// Moves state 2 back to 0 and 3 back to 1, keeping the low bit.
					setAction(index, getAction(index)-2,0);
				}
			}else if(getAction(index)==0 || getAction(index)==1){
				int x=getX(index)+getHitX(index);
				int y=getY(index)+getHitY(index);
				short width=getHitWidth(index);
				short height=getHitHeight(index);
				
				int px=game.player.getX(0)+game.player.getBodyX(0);
				int py=game.player.getY(0)+game.player.getBodyY(0);
				short pw=game.player.getBodyWidth(0);
				short ph=game.player.getBodyHeight(0);
				
				// A zero width or height disables contact damage for this unit.
				if(width!=0 && height!=0 && MathUtil.intersects(x, y, width, height, px, py, pw, ph)){
					game.player.takeDamage(20);
					// Java's % keeps the sign of the dividend, so these offsets land within half
					// the player's body box on either side of its origin; a body box narrower than 2
					// makes pw / 2 zero and throws ArithmeticException.
					game.scene.spawnEffect(300, 0, MathUtil.abs(Game.random.nextInt()%2), 
							px + Game.random.nextInt() % (pw / 2),
							py + Game.random.nextInt() % (ph / 2), isFacingLeft(index), 0, 0, 0);
				}
			}
			break;
			
		case 91:
			if(getPhase(index)==2){
				break;
			}else if(getPhase(index)==0){
				// Folds a starting action above 3 back into the 0..3 range before occupying the
				// tile.
				if(getAction(index)>3){
					setAction(index, getAction(index)-3, 0);
				}
				// snap to the centre of the current tile and occupy it
				setPosition(index, (getX(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2,
						(getY(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2);
				setPhase(index,(short)1);
				TileMap.setTile(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)1);
				break;
			}else if(isHitByPlayer(index) && getPhase(index)>0){
				TileMap.setTile(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)0);
				// Adding 3 gives the break action; phase 2, which onActionEnd reads as broken, ends it.
				setAction(index,getAction(index)+3,0);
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
				game.monsters.spawn(getX(index), getY(index), (short) getContentType(index), 
						getContentAttr(index), (byte)0, false, "", (byte)0, (byte)0, getContentAttr(index), (short)-1);
				break;
			}else if(getPhase(index)==0){
				// snap to the centre of the current tile and occupy it
				setPosition(index, (getX(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2,
						(getY(index)/Game.TILE_SIZE)*Game.TILE_SIZE+Game.TILE_SIZE/2);
				setPhase(index,(short)1);
				TileMap.setTile(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)1);
			}else{
				if(isHitByPlayer(index) && getAction(index)!=0){
					TileMap.setTile(getY(index)/Game.TILE_SIZE, getX(index)/Game.TILE_SIZE, (byte)0);
					setAction(index,0,0);
					setPhase(index,(short)2);
				}
			}
			break;
		}
		
		// Only phase 3 of type 93 returns before this call.
		updateAnimation(index);
	}

	@Override
	public void onActionEnd(int index) {
		switch (getType(index)) {
		case 91:
			if(getPhase(index)==2){
				remove(index, true);
			}
			break;
		}
	}
	
	public boolean isHitByPlayer(int index){
		int x = game.player.getX(0)+game.player.getHitX(0);
		int y = game.player.getY(0)+game.player.getHitY(0);
		short width=game.player.getHitWidth(0);
		short height=game.player.getHitHeight(0);
		
		int ux=getX(index)+getBodyX(index);
		int uy=getY(index)+getBodyY(index);
		short uw=getBodyWidth(index);
		short uh=getBodyHeight(index);
		if(width!=0 && height!=0 && MathUtil.intersects(x, y, width, height, ux, uy, uw, uh)){
			game.scene.spawnEffect(300, 0, MathUtil.abs(Game.random.nextInt()%2), 
				ux + Game.random.nextInt() % (uw / 2),
				uy + Game.random.nextInt() % (uh / 2), isFacingLeft(index), 0, 0, 0);
			return true;
		}
		return false;
	}
}
