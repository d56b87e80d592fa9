/*
 * Tests saving and continuing through the RecordStore named "save". saveFromMenu() opens the menu
 * and presses 53 on its first row. Continuing is the title's second row (cursor 1) with key 53.
 */
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import static org.junit.Assert.*;

/** Save from the menu, continue from the title. */
public class SaveTest extends GameTest {

	/** The menu's first row saves. */
	static void saveFromMenu() {
		game.commandAction(game.menu, game);
		assertEquals(2, GameData.screenState);
		tap(53);
	}

	@Test
	public void continueWithoutASaveIsRefused() throws Exception {
		try {
			// Deleting throws when no store exists. The exception is ignored, so the test starts
			// without a save either way.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		GameData.screenState = 0;
		game.cursor = 1;
		tap(53);
		assertEquals(0, GameData.screenState);
		assertEquals("没有存档", game.note);
	}

	@Test
	public void continuePutsTheSavedGameBack() {
		play(2);
		ticks(3);
		hero.setPosition(0, 300, 192);
		hero.skillData[0][0] = 2;
		hero.skillData[6][5] = 40;
		// refreshStats recomputes the stats from the levels, so level 2 of row 0 gives the maxHp
		// of 140 checked after the restore.
		hero.refreshStats();
		hero.hp = 77;
		hero.stamina = 33;
		hero.bonusPoints = 1234;
		hero.achievementRewards[2][0] = 1;
		hero.enemiesSlain = 51;
		hero.crits = 3;
		game.scene.stage = 5;
		game.scene.storyFlag = 2;
		game.scene.eventFlag = 1;
		saveFromMenu();
		assertEquals("已存档", game.note);
		// play(1) starts over, so the values asserted below can only come from the save.
		play(1); // a new game forgets it all
		assertEquals(0, hero.bonusPoints);
		GameData.screenState = 0;
		game.cursor = 1;
		tap(53);
		assertEquals(2, GameData.mapId);
		assertEquals(300, hero.getX(0));
		assertEquals(192, hero.getY(0));
		assertEquals(2, hero.getLevel(0));
		assertEquals(140, hero.maxHp);
		assertEquals(40, hero.getPoints(6));
		assertEquals(77, hero.hp);
		assertEquals(33, hero.stamina);
		assertEquals(1234, hero.bonusPoints);
		assertEquals(1, hero.achievementRewards[2][0]);
		assertEquals(51, hero.enemiesSlain);
		assertEquals(3, hero.crits);
		assertEquals(5, game.scene.stage);
		assertEquals(2, game.scene.storyFlag);
		assertEquals(1, game.scene.eventFlag);
	}
}
