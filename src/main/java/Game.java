/*
 * Runs a fixed-rate loop on its own thread. Each pass calls tick and then repaint. Both tick and
 * paint read GameData.screenState, which keyPressed and commandAction switch between the title,
 * the menu, play and the message screens. The game state is changed by tick, the key handlers and
 * commandAction, and is read by paint; all of these are synchronized on the Game, so a tick never
 * runs halfway through a paint or a key press. newGame resets every manager through onReset, then
 * loads either the first map or a saved game.
 */
import engine.core.BaseEntity;
import engine.core.TileMap;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * 游戏: the Canvas and its fixed-rate loop. Each tick the scene, the hero, the monsters, the units
 * and the effects take their turn. It draws the map, every entity as the plain rectangles of its
 * boxes (the art is a placeholder), the HUD and the screens: title, menu (save and upgrades),
 * achievement, game over and ending.
 */
public class Game extends Canvas implements Runnable, CommandListener {

	public static final int TILE_SIZE = 16;
	public static Random random = new Random();
	/**
	 * The default is overwritten by getWidth() in the constructor.
	 */
	public static int screenWidth = 176;
	public Player player;
	public MonsterAi monsters;
	public UnitAi units;
	public Effects effects;
	public Scene scene;
	public Story script;
	/**
	 * Start, stop and reset hooks run in this order. Paint draws the managers in reverse, so
	 * effects are drawn first and the player last.
	 */
	BaseEntity[] managers;
	Command menu = new Command("菜单", Command.SCREEN, 1);
	boolean running;
	int cursor;
	String note = "";

	public Game() {
		screenWidth = getWidth();
		player = new Player(this);
		monsters = new MonsterAi(false, this);
		units = new UnitAi(false, this);
		effects = new Effects(this);
		scene = new Scene(this);
		script = new Story();
		managers = new BaseEntity[] { player, monsters, units, effects };
		for (int k = 0; k < managers.length; k++) managers[k].onStart();
		addCommand(menu);
		setCommandListener(this);
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
		for (int k = 0; k < managers.length; k++) managers[k].onStop();
	}

	public void run() {
		while (running) {
			long t = System.currentTimeMillis();
			tick();
			repaint();
			try {
				// The aim is 50 ms per pass. Example: a tick plus repaint request that took 12 ms
				// sleeps for 38 ms; one that took 60 ms still sleeps max(5, -10) = 5 ms.
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - t)));
			} catch (InterruptedException e) {
			}
		}
	}

	/** A new game (through the onReset hooks), or the saved one when load is set. */
	public void newGame(boolean load) {
		// A fresh Scene drops the old locks, flags and damage numbers.
		scene = new Scene(this);
		// This stops an unfinished story from keeping input locked in the new game.
		Story.running = false;
		for (int k = 0; k < managers.length; k++) managers[k].onReset();
		GameData.mapId = 1;
		GameData.entryId = 0;
		GameData.section = 0;
		// On a failed load, the note shows on the title screen and changeMap is skipped, so the
		// screen stays as it was.
		if (load && !player.loadGame()) {
			note = "没有存档";
			return;
		}
		note = "";
		if (load) player.refreshStats(); // the levels loadGame read
		// changeMap puts the hero at the entry and sets screen 3. For a load, the saved position
		// then overrides that entry.
		scene.changeMap();
		if (load) {
			// loadGame keeps the saved position, hp and stamina aside until the saved map is loaded
			player.setPosition(0, player.savedX, player.savedY);
			player.hp = (short) player.savedHp;
			player.stamina = (short) player.savedStamina;
		}
	}

	public synchronized void tick() {
		// The world is frozen on the title, menu, achievement, game over and ending screens.
		if (GameData.screenState != 1 && GameData.screenState != 3) return;
		scene.update();
		player.turnAll();
		monsters.updateAll();
		monsters.turnAll();
		units.turnAll();
		effects.turnAll();
		// The door check uses a point 20 px above the hero's feet. Screen 3 ends once no door is
		// found there.
		if (GameData.screenState == 3 && TileMap.doorAt(player.getX(0), player.getY(0) - 20)[0] == -1) GameData.screenState = 1;
		// Screen 6 is not in the tick's list, so the world stops at the ending.
		if (scene.endFlag != 0) GameData.screenState = 6;
	}

	public void playSound(int n) {
		try {
			// playTone takes a MIDI note (60 is middle C), a duration in ms and a volume. Any
			// failure is ignored so that sound never stops the game.
			Manager.playTone(60 + n, 40, 50);
		} catch (Exception e) {
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		// Non-negative codes are kept as character codes ('2' is 50, '5' is 53, '8' is 56).
		// Negative device codes are mapped to game actions.
		int code = keyCode >= 0 ? keyCode : getGameAction(keyCode);
		int s = GameData.screenState;
		player.inputLocked = Story.running || s != 1 && s != 3;
		if (!player.inputLocked) {
			player.onNumKeyDown(code);
			return;
		}
		boolean fire = code == 53 || code == FIRE;
		int move = code == 50 || code == UP ? -1 : code == 56 || code == DOWN ? 1 : 0;
		if (s == 0) {
			// The +2 keeps the sum non-negative. For example, cursor 0 with move -1 gives (0 - 1 +
			// 2) % 2 = 1.
			cursor = (cursor + move + 2) % 2;
			if (fire) {
				newGame(cursor == 1);
			}
		} else if (s == 2) {
			// The slot cycles from -1 (the save row) to 8. Up from -1: (-1 - 1 + 11) % 10 - 1 = 8.
			// Down from 8: (8 + 1 + 11) % 10 - 1 = -1.
			player.selectedSlot = (byte) ((player.selectedSlot + move + 11) % 10 - 1);
			if (fire && player.selectedSlot < 0) note = player.saveGame() ? "已存档" : "此处不能存档";
			else if (fire) invest(player.selectedSlot);
		} else if (fire && Story.running) {
			script.next();
		} else if (fire) {
			// Only screens 4, 5 and 6 reach this line. An achievement screen returns to play; game
			// over and the ending return to the title.
			GameData.screenState = s == 4 ? 1 : 0;
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		// Releases are always passed on, even while input is locked, so a key held across a lock
		// is still released.
		player.onNumKeyUp(keyCode >= 0 ? keyCode : getGameAction(keyCode));
	}

	/** The soft key opens the menu while playing, unless a story plays, and closes it again. */
	public synchronized void commandAction(Command c, Displayable d) {
		if (Story.running) return;
		if (GameData.screenState == 1 || GameData.screenState == 3) {
			GameData.screenState = 2;
			player.selectedSlot = -1;
			note = "";
		} else if (GameData.screenState == 2) {
			// The menu closes to screen 3, so the door the hero stands in does not fire at once.
			GameData.screenState = 3;
		}
	}

	/** Puts bonus points into upgrade row id, up to its next level's cost; at the cost it levels up. */
	void invest(int id) {
		// Example: with 5 bonus points, a cost of 10 and 7 points held, n = 3. That leaves 2 bonus
		// points, the row reaches 10 points and levels up.
		int n = Math.min(player.bonusPoints, player.getPointsNeeded(id) - player.getPoints(id));
		if (player.isMaxLevel(id) || n <= 0) {
			note = "不能升级";
			return;
		}
		player.bonusPoints -= n;
		player.addPoints(id, n);
		if (player.getPoints(id) >= player.getPointsNeeded(id)) player.levelUp(id);
		note = "";
	}

	protected synchronized void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), s = GameData.screenState;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (s == 0) {
			g.setColor(0xffffff);
			g.drawString(cursor == 0 ? "> 新游戏" : "  新游戏", w / 2, h / 2 - 20, Graphics.TOP | Graphics.HCENTER);
			g.drawString(cursor == 1 ? "> 继续游戏" : "  继续游戏", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
			g.drawString(note, w / 2, h / 2 + 30, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		TileMap.follow(player.getX(0), player.getY(0), w, h);
		int cx = TileMap.getCameraX(), cy = TileMap.getCameraY();
		TileMap.draw(g, w, h);
		// The camera is set just above, so every layer uses this frame's offset.
		for (int k = managers.length - 1; k >= 0; k--) managers[k].draw(g, cx, cy);
		player.paint(g, 0);
		g.setColor(0xffffff);
		g.drawString("生命" + player.hp + "/" + player.maxHp + " 真气" + player.stamina + "/" + player.maxStamina, 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("点数" + player.bonusPoints, 2, 16, Graphics.TOP | Graphics.LEFT);
		for (int k = 0; k < scene.damage.length; k++) {
			int[] d = scene.damage[k];
			// An age of 0 marks a free slot. Coordinates are already on screen, so no camera
			// offset is applied.
			if (d[4] == 0) continue;
			g.setColor(d[2] == 1 ? 0xffff00 : 0xffffff);
			// The age counts down from 20, so the number rises by 20 - age pixels: at age 5 it is
			// drawn 15 px above its point.
			g.drawString("" + d[3], d[0], d[1] - (20 - d[4]), Graphics.TOP | Graphics.HCENTER);
		}
		String[] box = null;
		// Only one box shows, in this priority: story, achievement, game over, ending, menu, scene
		// message.
		if (Story.running) box = new String[] { script.current() };
		else if (s == 4) box = new String[] { player.achievementTitles[player.lastAchievement][0], player.achievementTitles[player.lastAchievement][1], "奖励" + player.achievementRewards[player.lastAchievement][1] };
		else if (s == 5) box = new String[] { "游戏结束" };
		else if (s == 6) box = new String[] { "全剧终" };
		else if (s == 2) {
			box = new String[10];
			box[0] = (player.selectedSlot == -1 ? "> " : "  ") + "存档  点数" + player.bonusPoints + " " + note;
			for (int k = 0; k < 9; k++) box[k + 1] = (player.selectedSlot == k ? "> " : "  ") + player.upgradeNames[k][0] + " " + player.getLevel(k) + "级 " + player.getPoints(k) + "/" + player.getPointsNeeded(k);
		} else if (scene.showMessage) box = new String[] { scene.message };
		if (box != null) {
			g.setColor(0x202040);
			// For one row, the box runs from h - 24 with height 20, and its text sits at h - 22.
			g.fillRect(4, h - 8 - box.length * 16, w - 8, box.length * 16 + 4);
			g.setColor(0xffffff);
			for (int k = 0; k < box.length; k++) g.drawString(box[k], 8, h - 6 - (box.length - k) * 16, Graphics.TOP | Graphics.LEFT);
		}
	}
}
