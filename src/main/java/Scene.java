import engine.core.TileMap;
import javax.microedition.lcdui.Graphics;

/**
 * 场景: the story stage and flags of a game, the map changes, events, effects and damage numbers.
 */
public class Scene {

	private Game game;
	public byte stage;
	public byte eventFlag;
	public byte storyFlag;
	public int tick;
	public boolean showMessage;
	public String message = "";
	public int freezeTimer;
	/**
	 * 1 marks a task or event as done, set by completeTask or when an event's story ends.
	 */
	public byte[] locks = new byte[8];
	public byte[] scoreBonus = new byte[1];
	public byte endFlag;
	public byte bossIndex = -1;
	int messageTime;
	int eventLock = -1;
	// damage numbers: x, y, crit, value, age
	int[][] damage = new int[8][5];

	public Scene(Game game) {
		this.game = game;
	}

	/** One tick: the clock, the message, the damage numbers and the event that may have ended. */
	public void update() {
		tick++;
		// A message stays up for 41 ticks, about two seconds at the 50 ms tick.
		if (showMessage && ++messageTime > 40) {
			showMessage = false;
			messageTime = 0;
		}
		for (int k = 0; k < damage.length; k++) {
			if (damage[k][4] > 0) damage[k][4]--;
		}
		// The lock is set on the first tick after the story stops. An event whose section is empty
		// sets it on the next tick.
		if (eventLock >= 0 && !Story.running) {
			locks[eventLock] = 1;
			eventLock = -1;
		}
	}

	public void spawnEffect(int type, int param, int variant, int x, int y, boolean faceLeft, int dx, int dy, int damage) {
		game.effects.spawn(type, param, variant, x, y, faceLeft, dx, dy, damage);
	}

	/** While a skill plays, the hero's attack box breaks the shots it meets. */
	public void checkPlayerHits() {
		Player p = game.player;
		Effects e = game.effects;
		// A zero-width attack box means no attack frame is showing.
		if (p.getHitWidth(0) == 0) return;
		for (int i = 0; i < e.getCount(); i++) {
			if (e.isActive(i) && e.damage[i] != 0 && MathUtil.intersects(p.getX(0) + p.getHitX(0), p.getY(0) + p.getHitY(0), p.getHitWidth(0), p.getHitHeight(0), e.getX(i) + e.getBodyX(i), e.getY(i) + e.getBodyY(i), e.getBodyWidth(i), e.getBodyHeight(i))) {
				e.remove(i, true);
				// remove only clears the slot flag, so the position can still be read for the
				// spark.
				spawnEffect(300, 0, 0, e.getX(i), e.getY(i), false, 0, 0, 0);
			}
		}
	}

	/** Loads map GameData.mapId with its units and monsters, the hero at entry GameData.entryId. */
	public void changeMap() {
		TileMap.load(GameData.mapId);
		// Old entities are cleared before spawning, so none carry over between maps. With more
		// than 24 of one kind, the rest are dropped.
		game.monsters.clear();
		game.units.clear();
		game.effects.clear();
		for (int k = 0; k < TileMap.things.length; k++) {
			int[] t = TileMap.things[k];
			// The fields follow the map line: t[1] type, t[2] x, t[3] y, then for 'M' attr, param
			// and script.
			if (t[0] == 'M') {
				game.monsters.spawn(t[2], t[3], (short) t[1], (byte) t[4], (byte) 0, true, "", (byte) t[5], (byte) 0, (byte) 0, (short) t[6]);
			} else {
				// For 'U' the fields are t[4] action, t[5] content and t[6] attr.
				game.units.spawn(t[2], t[3], (short) t[1], (byte) 0, (byte) t[5], false, "", (byte) 0, (byte) t[6], (byte) t[4], (short) -1);
			}
		}
		returnToEntry(GameData.entryId);
		GameData.screenState = 3;
	}

	/** The hero back at an entry of this map. */
	public void returnToEntry(int entry) {
		int[] e = TileMap.entry(entry);
		game.player.setPosition(0, e[0], e[1]);
		game.player.setSpeed(0, (byte) 0, (byte) 0);
		game.player.resetAttack();
	}

	/** Plays the event's script; when it ends, locks[lock] is set. */
	public void startEvent(int event, int lock) {
		game.script.load("e" + event);
		game.script.run("e" + event + "_0");
		eventLock = lock;
	}

	/** The door prompt: the key that takes the hero through. */
	public void drawHint(Graphics g, int x, int y, int kind) {
		g.setColor(0xffff00);
		g.fillTriangle(x - 6, y + 6, x + 6, y + 6, x, y - 2);
		g.drawString("" + kind, x, y + 8, Graphics.TOP | Graphics.HCENTER);
	}

	/** A damage number at a screen position; crit 1 shows it as a critical hit. */
	public void showDamage(int x, int y, int crit, int value) {
		for (int k = 0; k < damage.length; k++) {
			// Age 0 marks a free slot. When all 8 slots are in use, the number is not shown.
			if (damage[k][4] == 0) {
				damage[k] = new int[] { x, y, crit, value, 20 };
				return;
			}
		}
	}

	public void completeTask(int id) {
		locks[id] = 1;
	}
}
