public class MathUtil {

	public static int abs(int n) {
		return n < 0 ? -n : n;
	}

	/** Do the boxes (x, y, w, h) and (x2, y2, w2, h2) overlap. */
	public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	/** Do the squares of half-size r around (x, y) and r2 around (x2, y2) overlap. */
	public static boolean inRange(int x, int y, int r, int x2, int y2, int r2) {
		// Strict comparison: squares that only share an edge do not count as in range.
		return abs(x - x2) < r + r2 && abs(y - y2) < r + r2;
	}

	/** A speed of about step from (x, y) towards (tx, ty). */
	public static int[] direction(int x, int y, int tx, int ty, int step) {
		int dx = tx - x;
		int dy = ty - y;
		int d = 1;
		while (d * d < dx * dx + dy * dy) d++;
		return new int[] { dx * step / d, dy * step / d };
	}
}
