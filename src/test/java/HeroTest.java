/*
 * Tests the hero's walking, jumps, collisions, attacks, skills and regeneration on map 1, driving
 * the shared game from GameTest by hand. Each test calls at() for a fresh game with the hero
 * placed and idle, then presses key codes and advances ticks, asserting position, action number,
 * hp and stamina. Key 54 walks right, 50 jumps, 56 drops down, 53 attacks, 57 meditates, and 35,
 * 42 and 55 start skills.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** The hero on his first map. */
public class HeroTest extends GameTest {

	/** Puts the hero, idle and facing right, at (x, y) of map 1. */
	static void at(int x, int y) throws Exception {
		play(1);
		hero.setPosition(0, x, y);
		hero.setFacingLeft(0, false);
		// Two ticks let the game act on the new position before a test sends any key.
		ticks(2);
	}

	@Test
	public void newGameStartsOnTheFirstMapWithFullHud() {
		GameData.screenState = 0;
		// On the title screen (state 0), key 53 starts a new game, after which the screen state is
		// 3.
		tap(53);
		assertEquals(1, GameData.mapId);
		assertEquals(3, GameData.screenState);
		assertEquals(40, hero.getX(0));
		assertEquals(50, hero.hp);
		assertEquals(50, hero.maxHp);
		assertEquals(50, hero.stamina);
		assertEquals(50, hero.maxStamina);
	}

	@Test
	public void digitsAndArrowsWalk() throws Exception {
		at(100, 192);
		game.keyPressed(54);
		ticks(10);
		game.keyReleased(54);
		assertTrue(hero.getX(0) > 120);
		int x = hero.getX(0);
		game.keyPressed(-3); // the left arrow: game action LEFT
		ticks(10);
		game.keyReleased(-3);
		assertTrue(hero.isFacingLeft(0));
		assertTrue(hero.getX(0) < x - 20);
		assertEquals(192, hero.getY(0));
	}

	@Test
	public void tapJumpsAndHoldRisesUntilReleased() throws Exception {
		at(320, 192);
		tap(50);
		ticks(6);
		assertEquals(5, hero.getAction(0));
		assertTrue(hero.getY(0) < 170);
		ticks(20);
		assertEquals(192, hero.getY(0));
		ticks(10);
		game.keyPressed(50);
		// The wait lets real time pass with the key down. That is what makes this press a hold
		// (action 7, still rising) and not the tap above.
		Thread.sleep(350);
		ticks(10);
		assertEquals(7, hero.getAction(0));
		int y = hero.getY(0);
		ticks(5);
		assertTrue(hero.getY(0) < y);
		game.keyReleased(50);
		ticks(1);
		assertEquals(6, hero.getAction(0));
		ticks(40);
		assertEquals(0, hero.getAction(0)); // landed (on the slope ahead)
	}

	@Test
	public void wallsAndTheLowCeilingStopHim() throws Exception {
		at(240, 192);
		game.keyPressed(54);
		ticks(30);
		game.keyReleased(54);
		// Tiles are 16 pixels wide, so the wall in column 18 starts at x 288, and the right edge
		// of the hero's body stops one pixel short of it.
		assertEquals(288, hero.getX(0) + hero.getBodyX(0) + hero.getBodyWidth(0) + 1); // the wall is column 18
		at(120, 192); // under the ceiling (row 8, bottom at 144)
		tap(50);
		int top = 192;
		for (int k = 0; k < 20; k++) {
			ticks(1);
			top = Math.min(top, hero.getY(0) + hero.getBodyY(0));
		}
		// Row 8 spans y 128 to 143, so the top of his body reaches 144 and goes no higher.
		assertEquals(144, top);
		assertEquals(192, hero.getY(0));
	}

	@Test
	public void heWalksUpAndDownBothSlopes() throws Exception {
		at(340, 192);
		game.keyPressed(54);
		int top = 192;
		for (int k = 0; k < 70; k++) {
			ticks(1);
			top = Math.min(top, hero.getY(0));
		}
		game.keyReleased(54);
		// The slopes peak 32 pixels above the floor at 192.
		assertEquals(160, top);
		assertEquals(192, hero.getY(0));
		assertTrue(hero.getX(0) > 530);
	}

	@Test
	public void heStandsOnThePlatformAndDropsThroughIt() throws Exception {
		at(224, 192);
		tap(50);
		ticks(30);
		assertEquals(160, hero.getY(0)); // on the platform of row 10
		tap(56);
		ticks(30);
		assertEquals(192, hero.getY(0));
	}

	@Test
	public void heldAttackChainsAndAirAttack() throws Exception {
		at(320, 192);
		game.keyPressed(53);
		StringBuffer seen = new StringBuffer();
		for (int k = 0; k < 40; k++) {
			ticks(1);
			// Records each new action as a letter, 'a' plus the action number, so action 9 is 'j'
			// and action 12 is 'm'.
			if (seen.length() == 0 || seen.charAt(seen.length() - 1) != (char) ('a' + hero.getAction(0))) seen.append((char) ('a' + hero.getAction(0)));
		}
		game.keyReleased(53);
		assertTrue(seen.toString(), seen.toString().startsWith("jklmj")); // 9, 10, 11, 12, 9
		Thread.sleep(350);
		ticks(20);
		assertEquals(0, hero.getAction(0));
		tap(50);
		ticks(3);
		tap(53);
		assertEquals(28, hero.getAction(0));
	}

	@Test
	public void skillsCostStaminaUntilThereIsTooLittle() throws Exception {
		at(100, 192);
		tap(35);
		assertEquals(14, hero.getAction(0));
		// Skill 35 costs 20 stamina, taking it from 50 to 30. Key 55 then takes it to 10, which is
		// too little for key 42.
		assertEquals(30, hero.stamina);
		ticks(30);
		tap(55); // 飞翔棍 plays row 8's states
		assertEquals(20, hero.getAction(0));
		assertEquals(10, hero.stamina);
		ticks(30);
		tap(42);
		assertEquals(0, hero.getAction(0));
		assertTrue(game.scene.showMessage);
		assertEquals("真气不足", game.scene.message);
	}

	@Test
	public void meditationDrainsStaminaAndIgnoresHits() throws Exception {
		at(100, 192);
		game.keyPressed(57);
		ticks(10);
		assertEquals(13, hero.getAction(0));
		assertTrue(hero.stamina < 45);
		hero.takeDamage(20);
		assertEquals(50, hero.hp);
		game.keyReleased(57);
		assertEquals(0, hero.getAction(0));
	}

	@Test
	public void hpAndStaminaRegenerateEvery75TicksUpToTheirMaximum() throws Exception {
		at(100, 192);
		hero.hp = 40;
		hero.stamina = 49;
		// Advances to the next multiple of 75 in the scene's tick count. For example, at tick 130,
		// 130 % 75 = 55, so 20 ticks reach 150.
		ticks(75 - game.scene.tick % 75);
		assertEquals(41, hero.hp);
		assertEquals(50, hero.stamina);
		ticks(75);
		assertEquals(42, hero.hp);
		assertEquals(50, hero.stamina);
	}
}
