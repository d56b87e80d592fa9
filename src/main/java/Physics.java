import engine.core.BaseEntity;

/**
 * Gives monsters the hero's collision, by handing on to Player's routines.
 */
public class Physics {

	/**
	 * SOLID and WALL are the same array as the hero's solid tiles.
	 */
	public static final int[] SOLID = Player.solidTiles;
	public static final int[] WALL = Player.solidTiles;
	/** The tiles that are ground to stand on. */
	public static final int[] EDGE = new int[] { 1, 3, 10, 11 };
	public static final int[] HAZARD = Player.trapTiles;

	/** Stops the entity at walls; 3 when it stands on nothing. */
	public static int applyHorizontal(BaseEntity e, int i) {
		Player.collideHorizontal(e, i);
		return Player.collideVertical(e, i);
	}

	/** Stops the entity at floors (slopes included) and ceilings. */
	public static int applyVertical(BaseEntity e, int i) {
		// While rising, only a ceiling can stop the entity. Otherwise the floor and slope handling
		// decides.
		if (e.getSpeedY(i) < 0) return Player.collideVertical(e, i);
		return Player.landOnGround(e, i);
	}

	/** Nonzero once the feet meet the ground. */
	public static int landed(BaseEntity e, int i) {
		return Player.landOnGround(e, i);
	}
}
