public class Collision {

	public static boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		return MathUtil.intersects(x, y, w, h, x2, y2, w2, h2);
	}

	public static int toSign(int n) {
		return MathUtil.abs(n);
	}

	/** The action of a signed key code: a negative code is the release of the same action. */
	public static int actionOf(int keyCode) {
		return MathUtil.abs(keyCode);
	}
}
