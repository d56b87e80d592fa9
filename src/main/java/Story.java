import engine.core.TileMap;

/**
 * 剧情: a script is the resource /story/NAME.txt, its sections headed "[section]", each line of a
 * section one line of the story. running is true while a section plays.
 */
public class Story {

	public static boolean running;
	String[] script = new String[0];
	String[] shown = new String[0];
	int line;

	public void load(String name) {
		script = TileMap.lines("/story/" + name + ".txt");
	}

	/** Plays a section of the loaded script. */
	public void run(String section) {
		java.util.Vector v = new java.util.Vector();
		int k = 0;
		while (k < script.length && !script[k].equals("[" + section + "]")) k++;
		// A section ends at the next line starting with '['. split has already dropped empty
		// lines, so charAt(0) always has a character to read.
		for (k++; k < script.length && script[k].charAt(0) != '['; k++) v.addElement(script[k]);
		shown = new String[v.size()];
		v.copyInto(shown);
		line = 0;
		// A missing or empty section leaves running false, so current() is never reached for it.
		running = shown.length > 0;
	}

	/** The line showing. */
	public String current() {
		// Only valid while running, when line is within shown.
		return shown[line];
	}

	/** Shows the next line; the story ends after the last. */
	public void next() {
		if (++line >= shown.length) running = false;
	}
}
