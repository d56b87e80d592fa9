import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's headless context and stops its loop, so that a test drives
 * the ticks and the keys itself.
 */
public abstract class GameTest {

	static Game game;
	static Player hero;

	@BeforeClass
	public static void boot() throws Exception {
		// The system class loader lets the tests read the same static fields, such as GameData and
		// Story, that the game writes.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
		// Waits up to 100 × 50 ms = 5 s for the MIDlet to create its game.
		for (int k = 0; k < 100 && game == null; k++) {
			Thread.sleep(50);
			GameMidlet m = (GameMidlet) MIDletBridge.getCurrentMIDlet();
			if (m != null) game = m.game;
		}
		// Stops the game's own loop; the 200 ms sleep lets its last pass end, so from here on only
		// the tests call tick().
		game.running = false;
		Thread.sleep(200);
		hero = game.player;
	}

	static void ticks(int n) {
		for (int k = 0; k < n; k++) game.tick();
	}

	static void tap(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
	}

	/** A new game from the title, on map id. */
	static void play(int map) {
		GameData.screenState = 0;
		game.cursor = 0;
		// Key 53 on cursor 0 of the title starts a new game on map 1; any other map is then loaded
		// over it at entry 0.
		tap(53);
		if (map != 1) {
			GameData.mapId = (byte) map;
			GameData.entryId = 0;
			game.scene.changeMap();
		}
		hero = game.player;
	}

	/** Map 3 cleared of its monsters, one monster of type at x on the floor, the hero at 200 facing it. */
	static int arena(int type, int x, int attr, int param) {
		play(3);
		game.monsters.clear();
		hero.setPosition(0, 200, 192);
		hero.setFacingLeft(0, x < 200);
		int i = game.monsters.spawn(x, 192, (short) type, (byte) attr, (byte) 0, true, "", (byte) param, (byte) 0, (byte) 0, (short) 0);
		ticks(2);
		return i;
	}

	/** How many active entities of a type a manager holds. */
	static int count(engine.core.BaseEntity m, int type) {
		int n = 0;
		for (int i = 0; i < m.getCount(); i++) {
			if (m.isActive(i) && m.getType(i) == type) n++;
		}
		return n;
	}
}
