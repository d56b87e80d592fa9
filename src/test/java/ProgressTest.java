/*
 * Tests achievements, the upgrade screen, the hero's knock-down and his death, mostly through
 * GameData.screenState, where 4 is an achievement, 5 is game over and 0 is the title. kill()
 * spawns a monster at x 400 and sets its health to 0, so the game's own death handling scores it.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** Achievements, the upgrade screen, the hero's knock-down and death. */
public class ProgressTest extends GameTest {

	/** A monster of type killed next to the hero. */
	static void kill(int type, int attr) {
		int i = game.monsters.spawn(400, 192, (short) type, (byte) attr, (byte) 0, true, "", (byte) 1, (byte) 0, (byte) 0, (short) 0);
		ticks(2);
		game.monsters.stats[i][game.monsters.health] = 0;
		ticks(2);
	}

	@Test
	public void achievementsPayOnceAndA105UnlocksTheFourth() {
		play(3);
		game.monsters.clear();
		// Nine kills leave the screen alone. The tenth pays 10 × 5 = 50 points plus 500 for
		// achievement 0.
		for (int k = 0; k < 9; k++) kill(101, 0);
		assertEquals(1, GameData.screenState);
		kill(101, 0);
		assertEquals(4, GameData.screenState);
		assertEquals(0, hero.lastAchievement);
		assertEquals(50 + 500, hero.bonusPoints);
		tap(53);
		assertEquals(1, GameData.screenState);
		// An eleventh kill adds only its own 5, so achievement 0 is not paid again.
		kill(101, 0);
		assertEquals(1, GameData.screenState);
		assertEquals(55 + 500, hero.bonusPoints);
		kill(105, 0);
		assertEquals(4, GameData.screenState);
		assertEquals(4, hero.lastAchievement);
		assertEquals(1, hero.achievementRewards[4][0]);
		assertEquals(0, hero.achievementRewards[1][0]);
	}

	@Test
	public void upgradesSpendBonusPointsUpToTheCostAndTheCap() {
		play(1);
		hero.bonusPoints = 200;
		game.commandAction(game.menu, game);
		tap(56); // row 0: 生命
		tap(53);
		// The first press of 53 spends 100 of the 200 points, and level 1 of row 0 raises maxHp to
		// 95.
		assertEquals(1, hero.getLevel(0));
		assertEquals(95, hero.maxHp);
		assertEquals(100, hero.bonusPoints);
		tap(53);
		// The remaining 100 go toward the next level, which needs 150.
		assertEquals(100, hero.getPoints(0));
		assertEquals(150, hero.getPointsNeeded(0));
		assertEquals(0, hero.bonusPoints);
		tap(53);
		assertEquals(100, hero.getPoints(0)); // no points, nothing put in
		hero.bonusPoints = 1000;
		// With row 0 at level 10, a press spends nothing even when there are 1000 points.
		hero.skillData[0][0] = 10;
		tap(53);
		assertEquals(1000, hero.bonusPoints); // at the cap nothing is spent
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 208);
		game.paint(img.getGraphics());
		game.commandAction(game.menu, game);
		assertEquals(3, GameData.screenState);
	}

	@Test
	public void threeQuickHitsKnockHimDownAndProtectHim() {
		play(1);
		hero.hp = hero.maxHp = 500;
		hero.takeDamage(10);
		ticks(14);
		hero.takeDamage(10);
		ticks(14);
		hero.takeDamage(10);
		// Three hits 14 ticks apart knock him down (action 1).
		assertEquals(1, hero.getAction(0));
		int hp = hero.hp;
		ticks(90);
		hero.takeDamage(10);
		assertEquals(hp + 1, hero.hp); // one regeneration, no damage
		ticks(15);
		hero.takeDamage(10);
		assertTrue(hero.hp < hp);
		ticks(30);
		long t = System.currentTimeMillis();
		hero.hitTime1 = t - 1500; // two hits exactly 1000 ms apart...
		hero.hitTime2 = t - 500;
		hero.takeDamage(10); // ...and a third: down he goes
		hp = hero.hp;
		ticks(20);
		hero.takeDamage(10);
		assertTrue(hero.hp >= hp);
	}

	@Test
	public void atZeroHpHeDiesThenGameOverThenTheTitle() {
		play(1);
		// 60 damage on 50 hp leaves 0 and starts his death, action 3.
		hero.takeDamage(60);
		assertEquals(0, hero.hp);
		assertEquals(3, hero.getAction(0));
		game.commandAction(game.menu, game);
		tap(53); // no saving while he dies
		assertEquals("此处不能存档", game.note);
		game.commandAction(game.menu, game);
		// 32 ticks let the death play out before game over, state 5.
		ticks(32);
		assertEquals(5, GameData.screenState);
		tap(53);
		assertEquals(0, GameData.screenState);
	}
}
