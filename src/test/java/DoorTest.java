import org.junit.Test;
import static org.junit.Assert.*;

/** Doors, entries, traps and more than one map. */
public class DoorTest extends GameTest {

	/** The hero on map id at (x, 192), facing left or right, once the doors are open again. */
	static void stand(int map, int x, boolean left) {
		play(map);
		hero.setPosition(0, x, 192);
		hero.setFacingLeft(0, left);
		// A new game leaves screenState at 3 (see HeroTest); the door tests below expect state 1
		// from their first tick.
		GameData.screenState = 1;
	}

	@Test
	public void anOpenDoorTakesHimToItsMapAndEntry() {
		stand(1, 940, false);
		game.keyPressed(54);
		// Key 54 stays held for all 20 ticks, so he walks from 940 onto the door before it is
		// released.
		ticks(20);
		game.keyReleased(54);
		assertEquals(2, GameData.mapId);
		assertEquals(40, hero.getX(0)); // entry 0 of map 2
		// The map change swaps both managers: map 2's five monsters of types 101-104 are in, and
		// map 1's unit 91 is gone.
		assertEquals(5, count(game.monsters, 101) + count(game.monsters, 102) + count(game.monsters, 103) + count(game.monsters, 104));
		assertEquals(0, count(game.units, 91));
	}

	@Test
	public void facingDoorsOpenOnlyToTheirFacing() {
		stand(2, 1096, true); // on door 1 (mode 2) facing left
		ticks(3);
		assertEquals(2, GameData.mapId);
		hero.setFacingLeft(0, false);
		ticks(3);
		assertEquals(3, GameData.mapId);
		stand(2, 24, false); // on door 0 (mode 3) facing right
		ticks(3);
		assertEquals(2, GameData.mapId);
		hero.setFacingLeft(0, true);
		ticks(3);
		assertEquals(1, GameData.mapId);
		assertEquals(950, hero.getX(0)); // entry 1 of map 1
	}

	@Test
	public void aConfirmDoorShowsItsHintAndTwoTakesHimThrough() {
		stand(1, 920, false); // door 1 of map 1 (mode 0)
		ticks(3);
		assertEquals(1, GameData.mapId);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 208);
		game.paint(img.getGraphics());
		int[] px = new int[1];
		// One pixel 60 above his feet, in screen coordinates: his world position minus the camera
		// offset.
		img.getRGB(px, 0, 1, hero.getX(0) - engine.core.TileMap.getCameraX(), hero.getY(0) - engine.core.TileMap.getCameraY() - 60, 1, 1);
		assertEquals(0xffff00, px[0] & 0xffffff); // the hint over him
		// Key 50 confirms the door; standing on it alone left him on map 1.
		tap(50);
		ticks(2);
		assertEquals(5, GameData.mapId);
	}

	@Test
	public void theRulesKeepDoorsShut() {
		stand(7, 24, true);
		// With stage 7, doors 0 and 1 stay shut and door 2 opens.
		game.scene.stage = 7;
		ticks(3);
		assertEquals(7, GameData.mapId); // door 0
		hero.setPosition(0, 328, 192); // door 1 asks for 2
		ticks(2);
		tap(50);
		ticks(3);
		assertEquals(7, GameData.mapId);
		hero.setPosition(0, 776, 192);
		ticks(3);
		assertEquals(4, GameData.mapId); // door 2 stays open
	}

	@Test
	public void theMap5DoorPlaysItsEventThenOpens() {
		stand(5, 616, false);
		ticks(2);
		assertEquals(5, GameData.mapId);
		assertTrue(Story.running);
		assertEquals(566, hero.getX(0)); // pushed back 50
		while (Story.running) tap(53);
		// After the event, locks[3] is 1 and the same door lets him through.
		ticks(2);
		assertEquals(1, game.scene.locks[3]);
		hero.setPosition(0, 610, 192);
		ticks(3);
		assertEquals(7, GameData.mapId);
	}

	@Test
	public void aTrapHurtsThenPutsHimBackAtTheEntryUnhurtable() {
		stand(1, 600, false);
		ticks(5);
		// The trap takes 20 hp: 50 to 30.
		assertEquals(30, hero.hp);
		ticks(20);
		assertEquals(40, hero.getX(0));
		assertEquals(192, hero.getY(0));
		// Right after being put back at the entry he takes no damage; 50 ticks later, damage lands
		// again.
		hero.takeDamage(10);
		assertEquals(30, hero.hp);
		ticks(50);
		int hp = hero.hp;
		hero.takeDamage(10);
		assertEquals(hp - 10, hero.hp);
		stand(1, 600, false);
		// 20 hp is no more than the trap's 20 damage, so he reaches zero and is not put back.
		hero.hp = 20; // a trap he dies in: he stays dead
		ticks(35);
		assertEquals(5, GameData.screenState);
	}
}
