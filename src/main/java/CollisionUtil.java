import engine.core.BaseEntity;
import engine.core.TileMap;

/**
 * 碰撞探测: is the tile under one point of an entity's hurt box, moved by (dx, dy), one of tiles.
 * Bottom and Top are the middles of those edges, the corners are BottomLeft and so on; on the sides,
 * Left and Right lie a quarter of the height above the bottom (so a one-tile block stops the hero),
 * LeftTop and RightTop a quarter of the height below the top.
 */
public class CollisionUtil {

	/**
	 * fy 4 is the first pixel row below the hurt box, so this tests the tile directly beneath the
	 * feet; fx 2 is the middle of the width.
	 */
	public static boolean touchesBottom(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 2, 4, tiles);
	}

	public static boolean touchesBottomLeft(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 0, 4, tiles);
	}

	public static boolean touchesBottomRight(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 4, 4, tiles);
	}

	public static boolean touchesTop(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 2, 0, tiles);
	}

	public static boolean touchesTopLeft(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 0, 0, tiles);
	}

	public static boolean touchesTopRight(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 4, 0, tiles);
	}

	/**
	 * For a hurt box 32 high, fy 3 tests 24 pixels below the top, which is 8 above the feet, so a
	 * step lower than that does not register here.
	 */
	public static boolean touchesLeft(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 0, 3, tiles);
	}

	public static boolean touchesLeftTop(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		// fy 1 sits a quarter below the top; with Left it lets a wall be felt at both knee and
		// head height.
		return TileMap.touches(e, i, dx, dy, 0, 1, tiles);
	}

	public static boolean touchesRight(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 4, 3, tiles);
	}

	public static boolean touchesRightTop(BaseEntity e, int i, int dx, int dy, int[] tiles) {
		return TileMap.touches(e, i, dx, dy, 4, 1, tiles);
	}
}
