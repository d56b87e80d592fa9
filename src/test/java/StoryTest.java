import org.junit.Test;
import static org.junit.Assert.*;

/** Boss death scripts, the story's hold on the game, the companion, the ending. */
public class StoryTest extends GameTest {

	/** The boss that a shipped map places with a death script, killed after all achievements are won; its index. */
	static int killBoss(int map, int script) {
		play(map);
		int i = 0;
		while (game.monsters.getScriptId(i) != script) i++;
		ticks(2);
		// With every achievement won, the boss kill opens no achievement screen, so its script can
		// start at once.
		for (int a = 0; a < hero.achievementRewards.length; a++) hero.achievementRewards[a][0] = 1;
		game.monsters.stats[i][game.monsters.health] = 0;
		ticks(2);
		return i;
	}

	@Test
	public void aBossDeathPlaysItsScriptSetsTheStageAndScoresOnce() {
		String[] names = { "s03", "s07", "s10", "s15" };
		int[] maps = { 3, 4, 3, 4 };
		int[] ids = { -100, -101, -102, -104 };
		int[] stages = { 3, 7, 10, 15 };
		for (int k = 0; k < 4; k++) {
			int i = killBoss(maps[k], ids[k]);
			// Points paid for the kill; finishing the script must add nothing to them.
			int points = hero.bonusPoints;
			assertTrue(points > 0);
			assertTrue(Story.running);
			assertEquals(stages[k], game.scene.stage);
			String[] lines = engine.core.TileMap.lines("/story/" + names[k] + ".txt");
			assertEquals("[" + names[k] + "_0]", lines[0]);
			for (int l = 1; l < lines.length; l++) {
				ticks(30);
				assertEquals(game.monsters.stats[i][game.monsters.deadState], game.monsters.getAction(i)); // it stays down
				assertEquals(lines[l], game.script.current());
				tap(53);
			}
			assertFalse(Story.running);
			ticks(30);
			// 30 ticks after the script ends, the dead boss is removed.
			assertFalse(game.monsters.isActive(i));
			assertEquals(points, hero.bonusPoints);
		}
	}

	@Test
	public void whileAStoryPlaysTheGameHolds() {
		play(1);
		hero.setPosition(0, 980, 192); // on the open door to map 2
		int i = game.monsters.spawn(900, 192, (short) 101, (byte) 0, (byte) 0, true, "", (byte) 1, (byte) 0, (byte) 1, (short) 0);
		int parent = game.monsters.spawn(800, 192, (short) 306, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		GameData.screenState = 1;
		// The script is run directly, with no boss death, so that only its hold on the game is
		// tested.
		game.script.load("s03");
		game.script.run("s03_0");
		ticks(3);
		assertEquals(1, GameData.mapId); // no door opens
		// Although spawned in action 0, the walker would act on its own; here it stays idle while
		// the story runs.
		assertEquals(0, game.monsters.getAction(i)); // the walker stands idle
		game.monsters.setAction(i, 5, 0); // thrown up: it stays where it is
		ticks(40);
		assertEquals(192, game.monsters.getY(i));
		game.commandAction(null, game); // the soft key
		assertEquals(1, GameData.screenState);
		hero.takeDamage(20);
		assertEquals(50, hero.hp);
		assertEquals(2, count(game.monsters, 306)); // the companion came
		for (int c = 0; c < game.monsters.getCount(); c++) {
			if (c != parent && game.monsters.isActive(c) && game.monsters.getType(c) == 306) {
				// The companion spawns 15 past the parent's body offset, and the parent's index is
				// its param.
				assertEquals(800 + game.monsters.getBodyX(parent) + 15, game.monsters.getX(c));
				assertEquals(parent, game.monsters.getParam(c));
			}
		}
	}

	@Test
	public void theLastBossEndsTheGameThenTheTitle() {
		killBoss(7, -103);
		// Killing boss -103 on map 7 leads to screen 6; key 53 from there returns to the title.
		assertEquals(6, GameData.screenState);
		tap(53);
		assertEquals(0, GameData.screenState);
	}
}
