package engine.core;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * 地图: the current map, a grid of 16-pixel tiles holding collision codes (0 air, 1 solid, 2 trap,
 * 3 one-way platform, 10 and 11 the two slopes, 55 passable), its doors, entries and the entities
 * it places. A map is the resource /maps/mN.txt: lines "D col row w h mode map entry" (doors),
 * "E x y" (entries), "M type x y attr param script" (monsters), "U type x y action content attr"
 * (units), then "G" and one text row per tile row.
 */
public class TileMap {

	static final String CODES = ".#^=/\\,";
	static final byte[] VALUES = { 0, 1, 2, 3, 10, 11, 55 };

	static byte[][] tiles = new byte[1][1];
	static short[][] doors = new short[0][];
	static int[][] entries = new int[0][];
	/** The entities the map places: 'M' or 'U' first, then the numbers of the line. */
	public static int[][] things = new int[0][];
	static int cameraX, cameraY;

	/** The lines of a text resource, blank lines and "# " comments left out. */
	public static String[] lines(String name) {
		try {
			InputStream in = TileMap.class.getResourceAsStream(name);
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;) bytes.write(b);
			in.close();
			// split trims each line and drops empty ones; only comments written as "# " with the
			// space are removed below.
			String[] all = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
			java.util.Vector v = new java.util.Vector();
			for (int k = 0; k < all.length; k++) {
				if (!all[k].startsWith("# ")) v.addElement(all[k]);
			}
			String[] out = new String[v.size()];
			v.copyInto(out);
			return out;
		} catch (Exception ex) {
			// A missing resource makes getResourceAsStream return null; that also ends up here, as
			// a RuntimeException naming the resource.
			throw new RuntimeException("cannot read " + name);
		}
	}

	/** The pieces of a text between the separators, trimmed, empty ones left out. */
	public static String[] split(String text, char sep) {
		java.util.Vector v = new java.util.Vector();
		for (int s = 0, e; s < text.length(); s = e + 1) {
			e = text.indexOf(sep, s);
			if (e < 0) e = text.length();
			String w = text.substring(s, e).trim();
			if (w.length() > 0) v.addElement(w);
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/** The integers of a text, split at sep. */
	public static int[] numbers(String text, char sep) {
		String[] w = split(text, sep);
		int[] out = new int[w.length];
		for (int k = 0; k < w.length; k++) out[k] = Integer.parseInt(w[k]);
		return out;
	}

	/** Makes map id the current map. */
	public static void load(int id) {
		String[] l = lines("/maps/m" + id + ".txt");
		java.util.Vector d = new java.util.Vector(), e = new java.util.Vector(), t = new java.util.Vector();
		int g = 0;
		// Everything before "G" is the header and must contain a "G" line. The first character
		// picks the kind, and the rest is numbers.
		while (!l[g].equals("G")) {
			int[] n = numbers(l[g].substring(1), ' ');
			char c = l[g++].charAt(0);
			if (c == 'D') {
				short[] s = new short[n.length];
				for (int k = 0; k < n.length; k++) s[k] = (short) n[k];
				d.addElement(s);
			} else if (c == 'E') {
				e.addElement(n);
			} else {
				int[] s = new int[n.length + 1];
				s[0] = c;
				System.arraycopy(n, 0, s, 1, n.length);
				t.addElement(s);
			}
		}
		tiles = new byte[l.length - g - 1][];
		for (int r = 0; r < tiles.length; r++) {
			String row = l[g + 1 + r];
			tiles[r] = new byte[row.length()];
			// Every character must be one of CODES; any other gives index -1 and an
			// ArrayIndexOutOfBoundsException.
			for (int c = 0; c < row.length(); c++) tiles[r][c] = VALUES[CODES.indexOf(row.charAt(c))];
		}
		doors = new short[d.size()][];
		d.copyInto(doors);
		entries = new int[e.size()][];
		e.copyInto(entries);
		things = new int[t.size()][];
		t.copyInto(things);
	}

	public static int getWidth() {
		// Width is taken from the first row, so rows are expected to be equally long.
		return tiles[0].length * 16;
	}

	public static int getHeight() {
		return tiles.length * 16;
	}

	/** The collision code at a pixel: solid beside and below the map, air above it. */
	public static int tileAt(int x, int y) {
		// Air above the map lets jumps leave the top edge. The sides and bottom act as solid, so
		// nothing falls or walks off.
		if (y < 0) return 0;
		if (x < 0 || x >= getWidth() || y >= getHeight()) return 1;
		return tiles[y >> 4][x >> 4];
	}

	public static void setTile(int row, int col, byte code) {
		tiles[row][col] = code;
	}

	public static boolean isTileAt(int x, int y, int[] list) {
		int t = tileAt(x, y);
		for (int k = 0; k < list.length; k++) {
			if (list[k] == t) return true;
		}
		return false;
	}

	/**
	 * Is the tile under a point of the hurt box, moved by (dx, dy), one of list. The point lies at
	 * fx quarters of the width from the left edge and fy quarters of the height from the top; the
	 * right and bottom edges (fx or fy 4) are the first pixel past the box.
	 */
	public static boolean touches(BaseEntity e, int i, int dx, int dy, int fx, int fy, int[] list) {
		int l = e.getX(i) + e.getBodyX(i) + dx;
		int t = e.getY(i) + e.getBodyY(i) + dy;
		return isTileAt(l + e.getBodyWidth(i) * fx / 4, t + e.getBodyHeight(i) * fy / 4, list);
	}

	/** Does the hurt box, moved by (dx, dy), overlap a tile of list. */
	public static boolean collides(BaseEntity e, int i, int dx, int dy, int[] list) {
		int l = e.getX(i) + e.getBodyX(i) + dx;
		int t = e.getY(i) + e.getBodyY(i) + dy;
		// Steps one tile at a time and clamps to the box's last pixel, so every tile under the box
		// is tested even when the box is not a multiple of 16. Width 20 at x 0 tests x 0 and 19.
		for (int y = t; y < t + e.getBodyHeight(i) + 15; y += 16) {
			for (int x = l; x < l + e.getBodyWidth(i) + 15; x += 16) {
				if (isTileAt(Math.min(x, l + e.getBodyWidth(i) - 1), Math.min(y, t + e.getBodyHeight(i) - 1), list)) return true;
			}
		}
		return false;
	}

	/** A wall of list just ahead on the left. */
	public static boolean blockedLeft(BaseEntity e, int i, int vx, int vy, int[] list) {
		// The extra -1 tests the pixel column just left of the box after the move, at knee and
		// head height.
		return touches(e, i, vx - 1, vy, 0, 3, list) || touches(e, i, vx - 1, vy, 0, 1, list);
	}

	public static boolean blockedRight(BaseEntity e, int i, int vx, int vy, int[] list) {
		return touches(e, i, vx + 1, vy, 4, 3, list) || touches(e, i, vx + 1, vy, 4, 1, list);
	}

	/** No ground of list under the leading foot on the left. */
	public static boolean edgeLeft(BaseEntity e, int i, int vx, int vy, int[] list) {
		return !touches(e, i, vx - 1, vy, 0, 4, list);
	}

	public static boolean edgeRight(BaseEntity e, int i, int vx, int vy, int[] list) {
		return !touches(e, i, vx + 1, vy, 4, 4, list);
	}

	/** {target map, target entry, door index} of the door at a pixel, or first -1. */
	public static short[] doorAt(int x, int y) {
		for (int k = 0; k < doors.length; k++) {
			short[] d = doors[k];
			// The door fields are in tiles; the pixel is reduced to its tile before comparing.
			if (x >> 4 >= d[0] && x >> 4 < d[0] + d[2] && y >> 4 >= d[1] && y >> 4 < d[1] + d[3]) return new short[] { d[5], d[6], (short) k };
		}
		return new short[] { -1, -1, -1 };
	}

	/** The door's line: col, row, w, h, mode (0 confirm, 1 open, 2 facing right, 3 facing left), map, entry. */
	public static short[] doorInfo(byte door) {
		return doors[door];
	}

	/** {x, y} of an entry. */
	public static int[] entry(int id) {
		return entries[id];
	}

	/** The camera keeps the point (x, y) in the middle of a w x h screen, inside the map. */
	public static void follow(int x, int y, int w, int h) {
		// The min holds the camera inside the map. On a map narrower than the screen, the max pins
		// it to 0.
		cameraX = Math.max(0, Math.min(x - w / 2, getWidth() - w));
		cameraY = Math.max(0, Math.min(y - h / 2, getHeight() - h));
	}

	public static int getCameraX() {
		return cameraX;
	}

	public static int getCameraY() {
		return cameraY;
	}

	/** Draws the tiles in sight as plain coloured cells. */
	public static void draw(Graphics g, int w, int h) {
		// The end is inclusive, so a tile only partly on screen is still drawn.
		for (int r = cameraY >> 4; r <= (cameraY + h) >> 4 && r < tiles.length; r++) {
			for (int c = cameraX >> 4; c <= (cameraX + w) >> 4 && c < tiles[r].length; c++) {
				int t = tiles[r][c];
				if (t == 0) continue;
				g.setColor(t == 1 ? 0x806040 : t == 2 ? 0xc00000 : t == 3 ? 0xa08060 : t == 55 ? 0x404040 : 0x608040);
				if (t == 10) g.fillTriangle(c * 16 - cameraX, r * 16 + 16 - cameraY, c * 16 + 16 - cameraX, r * 16 - cameraY, c * 16 + 16 - cameraX, r * 16 + 16 - cameraY);
				else if (t == 11) g.fillTriangle(c * 16 - cameraX, r * 16 - cameraY, c * 16 - cameraX, r * 16 + 16 - cameraY, c * 16 + 16 - cameraX, r * 16 + 16 - cameraY);
				else g.fillRect(c * 16 - cameraX, r * 16 - cameraY, 16, t == 3 ? 4 : 16);
			}
		}
		for (int k = 0; k < doors.length; k++) {
			g.setColor(0xe0c000);
			g.drawRect(doors[k][0] * 16 - cameraX, doors[k][1] * 16 - cameraY, doors[k][2] * 16 - 1, doors[k][3] * 16 - 1);
		}
	}
}
