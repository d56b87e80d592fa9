/*
 * Tests monsters 101 to 107 against the hero. Most tests call GameTest.arena to clear map 3 and
 * spawn one monster, then tick under a cap while watching action numbers, positions and hp.
 * Monster fields come from MonsterAi's stats table, indexed by slot and by a column index such as
 * health or variant. variant() fixes which attack a monster uses next, so a test can wait for that
 * attack's timing.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** Monsters 101-107 and their effects. */
public class MonsterTest extends GameTest {

	static MonsterAi m() {
		return game.monsters;
	}

	/** The monster's next attack is variant v, with that variant's timing. */
	static void variant(int i, int v) {
		// resetActionState is repeated until the variant column holds v. If the monster can never
		// pick v, the loop never ends.
		do m().resetActionState(i); while (m().stats[i][m().variant] != v);
	}

	@Test
	public void aMonsterInSightChasesAndStrikes() {
		int i = arena(101, 320, 0, 1);
		ticks(150);
		// Going from 320 to below 260 means it came at least 60 pixels toward the hero at 200.
		assertTrue(m().getX(i) < 260);
		assertTrue(hero.hp < 50);
	}

	@Test
	public void wanderersTurnAtWallsAndLedges() {
		play(2);
		m().clear();
		hero.setPosition(0, 1000, 192);
		// With the hero far off at x 1000, one wanderer starts beside the wall of column 0 and one
		// on a shelf whose floor is at y 144.
		int wall = m().spawn(40, 192, (short) 101, (byte) 0, (byte) 0, true, "", (byte) 1, (byte) 0, (byte) 0, (short) 0);
		int shelf = m().spawn(380, 144, (short) 101, (byte) 0, (byte) 0, true, "", (byte) 1, (byte) 0, (byte) 0, (short) 0);
		int minWall = 40, minShelf = 380, maxShelf = 380;
		for (int k = 0; k < 600; k++) {
			ticks(1);
			minWall = Math.min(minWall, m().getX(wall));
			minShelf = Math.min(minShelf, m().getX(shelf));
			maxShelf = Math.max(maxShelf, m().getX(shelf));
			// Checked every tick, so the shelf wanderer never walks off its ledge.
			assertEquals(144, m().getY(shelf));
		}
		assertTrue(minWall >= 20); // the wall is column 0: it turns within a step of it
		assertTrue(minShelf != 380 || maxShelf != 380);
	}

	@Test
	public void aShotFliesToTheHeroAndHurtsHim() {
		int i = arena(103, 300, 0, 1);
		variant(i, 1);
		int shots = 0;
		// The loop stops at the first damage, so hp going from 50 to 30 means one shot does 20.
		for (int k = 0; k < 80 && hero.hp == 50; k++) {
			ticks(1);
			shots = Math.max(shots, count(game.effects, 103));
		}
		assertEquals(1, shots);
		assertEquals(30, hero.hp);
	}

	@Test
	public void a106TeleportsAboveTheHeroAndShoots() {
		int i = arena(106, 300, 0, 0);
		variant(i, 0);
		for (int k = 0; k < 200 && m().getAction(i) != 7; k++) ticks(1);
		assertEquals(7, m().getAction(i));
		assertEquals(132, m().getY(i)); // 60 above his feet
		assertTrue(Math.abs(m().getX(i) - 200) < 100);
		for (int k = 0; k < 10 && count(game.effects, 106) == 0; k++) ticks(1);
		assertEquals(1, count(game.effects, 106));
	}

	@Test
	public void a102GrabsHoldsAndDropsTheHero() {
		int i = arena(102, 300, 0, 1);
		m().setPosition(i, 300, 96);
		variant(i, 1);
		int k = 0;
		while (k++ < 300 && hero.getAction(0) != 30) ticks(1);
		assertEquals(30, hero.getAction(0));
		ticks(10);
		assertEquals(m().getY(i) + 10, hero.getY(0)); // held under it
		while (k++ < 400 && hero.getAction(0) == 30) ticks(1);
		assertEquals(27, hero.getAction(0));
		// One grab costs 10 hp, taking it from 50 to 40.
		assertEquals(40, hero.hp);
		ticks(30);
		assertEquals(192, hero.getY(0));
		m().setPosition(i, 300, 112);
		variant(i, 1);
		m().setAction(i, 4, 0); // its grab plays...
		// The grab is set by hand, action 4 with the phase column at 2, so it plays without the
		// monster choosing it.
		m().stats[i][m().actionPhase] = 2;
		hero.setPosition(0, 330, 192); // ...beside him: its 16-pixel-wide box misses him
		ticks(10);
		assertNotEquals(30, hero.getAction(0));
	}

	@Test
	public void a107GrabsAndThrowsTheHero() {
		int i = arena(107, 260, 0, 1);
		// An hp of 500 keeps him alive through the throw and makes the loss easy to read: 500 to
		// 450 is 50.
		hero.hp = hero.maxHp = 500;
		variant(i, 0);
		int k = 0;
		while (k++ < 300 && hero.getAction(0) != 30) ticks(1);
		assertEquals(19, m().getFrame(i)); // caught on frame 18, one tick ago
		while (k++ < 400 && hero.getAction(0) == 30) ticks(1);
		assertEquals(31, hero.getAction(0));
		assertEquals(450, hero.hp);
	}

	@Test
	public void aCharging107TurnsRoundAtAWall() {
		int i = arena(107, 120, 0, 1);
		hero.setPosition(0, 60, 192);
		hero.hp = hero.maxHp = 5000;
		variant(i, 1);
		int min = 120;
		for (int k = 0; k < 120; k++) {
			ticks(1);
			min = Math.min(min, m().getX(i));
		}
		// Tiles are 16 pixels wide, so staying above 16 means it never entered column 0.
		assertTrue(min > 16); // column 0 is the wall
	}

	@Test
	public void hitsShowNumbersAndCriticalsDouble() {
		int i = arena(103, 224, 0, 1);
		hero.critChance = -1; // no critical hits
		tap(53);
		ticks(5);
		// The monster starts at 100 health and a plain hit takes off a multiple of 5.
		// scene.damage[0][3] holds the amount shown.
		assertEquals(0, (100 - m().stats[i][m().health]) % 5);
		assertTrue(m().stats[i][m().health] < 100);
		assertEquals(5, game.scene.damage[0][3]);
		assertEquals(0, count(game.effects, 310));
		hero.critChance = 100; // every hit critical
		game.scene.damage[0][4] = 0;
		tap(53);
		ticks(5);
		// A critical hit doubles 5 to 10, sets damage[0][2] to 1 and adds effects of type 310.
		assertEquals(10, game.scene.damage[0][3]);
		assertEquals(1, game.scene.damage[0][2]);
		assertTrue(count(game.effects, 310) > 0);
	}

	@Test
	public void attackKindsFlinchThrowUpOrKnockDown() throws Exception {
		int i = arena(101, 224, 0, 3);
		m().stats[i][m().actionLimit] = 1000; // it never strikes back
		tap(53); // a plain attack
		ticks(5);
		// Each kind of hit gives its own reaction: a plain attack gives action 3, key 42 gives
		// action 5 and throws the monster up, and the level-4 skill gives action 7.
		assertEquals(3, m().getAction(i));
		Thread.sleep(350);
		ticks(40);
		m().setPosition(i, 224, 192);
		tap(42); // 无影脚, sprite 30
		ticks(5);
		assertEquals(5, m().getAction(i));
		assertTrue(m().getY(i) < 192);
		ticks(60);
		assertEquals(192, m().getY(i)); // it fell and landed
		m().setPosition(i, 224, 192);
		hero.stamina = 200;
		hero.skillData[8][0] = 4; // 飞翔棍 at its top level plays state 34
		tap(55);
		ticks(8);
		assertEquals(7, m().getAction(i));
	}

	@Test
	public void atZeroHealthItDiesScoresAndIsGone() throws Exception {
		int i = arena(101, 224, 0, 1);
		m().stats[i][m().health] = 1;
		tap(53);
		Thread.sleep(350); // the attack key is up: no further attacks chain
		ticks(15); // the flinch, then its death
		assertEquals(6, m().getAction(i));
		// Killing a 101 gives 5 bonus points and counts one enemy slain. Once it is gone, one
		// effect of type 311 remains.
		assertEquals(5, hero.bonusPoints);
		assertEquals(1, hero.enemiesSlain);
		ticks(20);
		assertFalse(m().isActive(i));
		assertEquals(1, count(game.effects, 311));
	}

	@Test
	public void bossesShrugOffHitsForTenTicksUnlessASkillHits() throws Exception {
		int i = arena(105, 230, 0, 0);
		m().stats[i][m().triggerRange] = 0;
		game.keyPressed(53);
		for (int k = 0; k < 9; k++) {
			ticks(1);
			// For the first nine ticks of held attacks, the boss never shows action 1, the flinch.
			assertNotEquals(1, m().getAction(i));
		}
		int k = 0;
		while (k++ < 30 && m().getAction(i) != 1) ticks(1);
		assertEquals(1, m().getAction(i)); // flinches once aggressive
		game.keyReleased(53);
		Thread.sleep(350);
		ticks(40);
		i = arena(105, 230, 0, 0);
		tap(35); // a skill: it reacts at the first hit
		k = 0;
		while (k++ < 10 && m().getAction(i) != 1) ticks(1);
		assertEquals(1, m().getAction(i));
		// Fewer than 8 loops means the skill made it flinch within seven ticks.
		assertTrue(k < 8);
	}

	@Test
	public void mapThreesSecondBossAttacksAgainAfterAFlinch() {
		play(3);
		int i = 0;
		while (m().getScriptId(i) != -102) i++;
		hero.setPosition(0, 570, 192);
		ticks(2);
		variant(i, 0);
		int k = 0;
		while (k++ < 200 && (m().getAction(i) != 16 || m().getFrame(i) < 4)) ticks(1);
		int x = m().getX(i) + (m().isFacingLeft(i) ? -60 : 60); // out of its reach
		hero.setPosition(0, x, 192);
		hero.setFacingLeft(0, m().getX(i) < x);
		tap(35); // 一指禅 hits it as its strike ends
		k = 0;
		while (k++ < 15 && m().getAction(i) != 11) ticks(1);
		assertEquals(11, m().getAction(i));
		k = 0;
		while (k++ < 200 && m().getAction(i) < 16) ticks(1);
		assertTrue(m().getAction(i) >= 16);
	}
}
