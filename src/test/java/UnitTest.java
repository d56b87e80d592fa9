import engine.core.TileMap;
import org.junit.Test;
import static org.junit.Assert.*;

/** The map units 90, 91 and 93 of map 1. */
public class UnitTest extends GameTest {

	static UnitAi u() {
		return game.units;
	}

	/** The slot of the first unit of a type. */
	static int unit(int type) {
		for (int i = 0; i < u().getCount(); i++) {
			if (u().isActive(i) && u().getType(i) == type) return i;
		}
		// -1 when map 1 has no active unit of this type.
		return -1;
	}

	static void walk(int key, int n) {
		game.keyPressed(key);
		ticks(n);
		game.keyReleased(key);
	}

	@Test
	public void spikesRearmUnderTheHeroHurtAndGoDormant() {
		play(1);
		int i = unit(90);
		// The spikes start in action 2, the same action they fall back to after hurting him.
		assertEquals(2, u().getAction(i));
		hero.setPosition(0, 730, 192);
		hero.setFacingLeft(0, false);
		walk(54, 12); // onto the spikes
		// Walking 12 ticks from 730 puts him on the spikes, which take 20 hp.
		assertEquals(30, hero.hp);
		assertTrue(count(game.effects, 300) > 0);
		hero.setPosition(0, 600, 192);
		ticks(25);
		assertEquals(2, u().getAction(i)); // dormant once its action ended
	}

	@Test
	public void aBlockStandsInItsTileUntilBroken() throws Exception {
		play(1);
		int i = unit(91);
		ticks(2);
		// The block is placed in its tile at (696, 184).
		assertEquals(696, u().getX(i));
		assertEquals(184, u().getY(i));
		hero.setPosition(0, 650, 192);
		hero.setFacingLeft(0, false);
		walk(54, 30);
		assertEquals(679, hero.getX(0)); // stopped by it
		hero.setPosition(0, 690, 150); // facing right, he drifts over it as he falls
		ticks(20);
		// He lands on the block's top at 176, 16 above the floor.
		assertEquals(176, hero.getY(0)); // landed on it
		hero.setPosition(0, 679, 192);
		ticks(10);
		tap(53);
		Thread.sleep(350);
		ticks(6);
		assertTrue(u().getAction(i) > 3);
		assertTrue(count(game.effects, 300) > 0);
		// Breaking the block clears its tile, which is what lets him walk past 700 afterwards.
		assertEquals(0, TileMap.tileAt(696, 184));
		ticks(12);
		assertFalse(u().isActive(i));
		walk(54, 20);
		assertTrue(hero.getX(0) > 700);
		i = u().spawn(740, 180, (short) 91, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1); // in state 0
		hero.setPosition(0, 727, 192);
		ticks(10);
		tap(53);
		Thread.sleep(350);
		ticks(18);
		assertFalse(u().isActive(i));
	}

	@Test
	public void aContainerOpensOnceAndReleasesWhatItHolds() throws Exception {
		play(1);
		int i = unit(93);
		hero.setPosition(0, 790, 192);
		hero.setFacingLeft(0, false);
		ticks(2);
		// The container's tile reads 1 until it opens, and 0 after.
		assertEquals(1, TileMap.tileAt(824, 184));
		tap(53);
		Thread.sleep(350);
		ticks(12);
		assertEquals(3, u().getPhase(i));
		assertEquals(1, count(game.monsters, 92));
		assertEquals(0, TileMap.tileAt(824, 184));
		tap(53);
		Thread.sleep(350);
		ticks(12);
		assertEquals(1, count(game.monsters, 92)); // released once
		walk(54, 20);
		assertEquals(0, count(game.monsters, 92)); // the task point behaves as one
		// Touching the released 92 removes it and sets locks[0] to 1.
		assertEquals(1, game.scene.locks[0]);
	}
}
