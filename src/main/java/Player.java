/*
 * Runs the player's actor in a tile-based action game. Key codes become numbered actions, and
 * those actions change the actor's action state. Each turn the code resolves tile collisions,
 * slopes, traps, regeneration and map doors. Skill levels and point costs live in the skillData
 * table, and refreshStats derives hp, stamina, attack, crit chance and regeneration from it.
 * Achievement counters, unlock flags and the skill table are written to SaveStore and read back in
 * one fixed byte order. onReset must build the tables before anything else uses them, and the
 * static collision helpers adjust any BaseEntity's speed so its next move stops on a tile
 * boundary.
 */
import engine.core.BaseEntity;
import engine.core.TileMap;
import javax.microedition.lcdui.Graphics;

/**
 * 玩家角色
 */
public class Player extends BaseEntity {

	private Game game;
	boolean paused = false;
	byte direction = 0;
	boolean attackQueued = false;
	/**
	 * Tile ids that block sideways movement, ceilings and the slope snaps; collideHorizontal and
	 * collideVertical test these for walls and heads.
	 */
	static int[] solidTiles = new int[] { 1 };
	/**
	 * Tile ids the slope code treats as empty space; 2 is also the trap tile, so traps never block
	 * movement.
	 */
	static int[] openTiles = new int[] { 0, 55, 2 };
	/**
	 * Tile ids that handleAction case 2 requires under the feet before it starts action 26.
	 */
	static int[] platformTiles = new int[] { 3 };
	/**
	 * Tiles that stop downward motion. Tile 3 is here but not in solidTiles, so it holds the feet
	 * up while sides and head pass through it.
	 */
	static int[] groundTiles = new int[] { 1, 3 };
	static int[] trapTiles = new int[] { 2 };
	static int[] slopeUpTiles = new int[] { 10 };
	static int[] slopeDownTiles = new int[] { 11 };
	/**
	 * Both slope kinds, used when followSlope looks for a slope tile one tile beside the feet.
	 */
	static int[] slopeTiles = new int[] { 10, 11 };
	final byte keyUp = 10;
	final byte keyDown = 11;
	boolean charging = false;
	byte comboStep = 0;
	byte jumpPhase = 0;
	boolean hasTarget = false;
	/**
	 * While set, onActionEnd keeps advancing the combo. It is cleared together with dodging by a
	 * hit, by resetAttack, or 300 ms after the attack key is released.
	 */
	boolean chaining = false;
	boolean dodging = false;
	boolean canAttack = true;
	boolean stunned = false;
	byte trapIndex = -1;
	byte comboIndex = 0;
	byte[] comboList = new byte[] { 0, 1, 2, 3 };
	byte[] animFrames = new byte[] { 7, 8, 9, 12, 13 };
	/**
	 * Time the attack key was released, or 0 while it is held or nothing is pending.
	 */
	long releaseTime = 0;
	/**
	 * Press time of action 1. A release under 300 ms later starts action 5, and holding longer
	 * than 300 ms in action 0 or 4 starts charge action 7.
	 */
	long holdStart = 0;
	/**
	 * hitTime1 to hitTime3 hold the times of up to three recent hits counted by takeDamage; 0
	 * marks an empty slot.
	 */
	long hitTime1 = 0;
	long hitTime2 = 0;
	long hitTime3 = 0;
	/**
	 * Counts down by one in each processTurn. While it is non-zero, takeDamage refuses all damage;
	 * it is set to 100 after three quick hits and to 50 after a trap return.
	 */
	byte cooldownTimer = 0;
	/**
	 * Read here only by saveGame, which refuses to save while it is set.
	 */
	boolean invulnerable = false;
	/**
	 * While true, handleAction ignores every press and release.
	 */
	public boolean inputLocked;
	private final byte keyLeft = 9;
	private final byte keyRight = 12;
	/**
	 * Set when a trap tile is touched, so the same trap cannot deal damage again until trapTimer
	 * runs out.
	 */
	private boolean trapped = false;
	private int trapTimer = 0;
	/**
	 * doorHint is true while standing at a mode 0 door and makes paint draw a prompt.
	 * doorConfirmed is set by a press of action 1 and makes the next turn go through that door.
	 */
	private boolean doorHint = false;
	private boolean doorConfirmed = false;
	public byte selectedSlot = -1;
	/**
	 * These starting numbers are overwritten by refreshStats at the end of onReset.
	 */
	public short hp = 999;
	public short maxHp = 999;
	public short stamina = 999;
	public short maxStamina = 999;
	public short attackPower = 1000;
	public byte critChance = 100;
	public byte hpRegen = 100;
	public byte staminaRegen = 100;
	/**
	 * Sum of the achievement bonuses earned; saved and loaded as an int.
	 */
	public int bonusPoints;
	/**
	 * savedX, savedY, savedHp and savedStamina are filled by loadGame and are not applied to the
	 * actor in this class.
	 */
	public int savedX;
	public int savedY;
	public int savedHp;
	public int savedStamina;
	/**
	 * Counters bumped by checkAchievements according to the event code; all are saved as ints.
	 */
	public int enemiesSlain;
	public int bossKills;
	public int skillUses;
	public int dodgeCount;
	public int comboHits;
	public int crits;
	public int chainCount;
	public int steps;
	public String[][] achievementTitles;
	/**
	 * Per achievement, column 0 is the unlock flag (0 or 1) and column 1 is the bonus added once
	 * on unlock.
	 */
	public short[][] achievementRewards;
	/**
	 * Rows hold the action started by the skills in skillData rows 6, 7 and 8, indexed by that
	 * skill's level.
	 */
	public byte[][] skillStates;
	public String[][] upgradeNames;
	/**
	 * Per upgrade row, the columns are: 0 level, 1 base value, 2 value per level, 3 base point
	 * cost, 4 cost per level, 5 current points, 6 level cap, 7 row index, 8 base stamina cost, 9
	 * stamina per level.
	 */
	public short[][] skillData;
	/**
	 * Index of the most recently unlocked achievement.
	 */
	byte lastAchievement = 0;
	/**
	 * Set when hp reaches 0 and cleared when the death action (3) ends in onActionEnd.
	 */
	boolean dead = false;
	final byte stateIdle = 0;
	final byte stateWalk = 1;
	final byte stateAttack = 2;
	final byte stateHurt = 3;
	final byte stateDefend = 4;
	final byte stateSkill = 5;
	final byte stateDead = 6;

	public int getLevel(int id) {
		return skillData[id][0];
	}

	/**
	 * Column 7 holds each row's own index in the table built by onReset.
	 */
	public int getSkillId(int id) {
		return skillData[id][7];
	}

	public int getPoints(int id) {
		return skillData[id][5];
	}

	/**
	 * Returns the point cost of the next level: column 3 plus column 4 per level. At the cap, the
	 * level is counted one lower, so the result stays at the last real cost. For row 0, level 0
	 * needs 100, level 3 needs 250, and at cap 10 the result is 100 + 9 * 50 = 550.
	 */
	public int getPointsNeeded(int id) {
		if (skillData[id][0] >= skillData[id][6]) return skillData[id][3] + (skillData[id][0] - 1) * skillData[id][4];
		return skillData[id][3] + (skillData[id][0]) * skillData[id][4];
	}

	public void addPoints(int id, int n) {
		skillData[id][5] += n;
	}

	/**
	 * Raises the level by one with no cap or point check of its own; isMaxLevel and the points are
	 * left to the caller. At the cap the point bar is set full, and below it the bar restarts at
	 * 0. The closing refreshStats also refills hp and stamina.
	 */
	public void levelUp(int id) {
		skillData[id][0]++;
		if (skillData[id][0] >= skillData[id][6]) {
			skillData[id][5] = (short) getPointsNeeded(id);
		} else {
			skillData[id][5] = 0;
		}
		refreshStats();
	}

	/**
	 * The cap is column 6: 10 for the six stat rows and 4 for the three skill rows.
	 */
	public boolean isMaxLevel(int id) {
		if (skillData[id][0] >= skillData[id][6]) return true;
		return false;
	}

	/**
	 * Value of a row at its current level: base plus per-level step times level. Row 0 at level 3
	 * gives 50 + 3 * 45 = 185 maximum hp.
	 */
	public int getBaseValue(int id) {
		return skillData[id][1] + skillData[id][0] * skillData[id][2];
	}

	/**
	 * Only rows 6 to 8 have non-zero stamina columns. Row 6 costs 20 at level 0 and 20 + 2 * 30 =
	 * 80 at level 2.
	 */
	public int getStaminaCost(int id) {
		return skillData[id][8] + skillData[id][0] * skillData[id][9];
	}

	/**
	 * Builds no tables itself, so onReset must run before any skill, save or achievement method is
	 * used.
	 */
	public Player(Game game) {
		super(true);
		this.game = game;
		loadSprite(1, (byte) 3);
	}

	public void onStart() {
	}

	/**
	 * Nulls the tables so they can be collected. onReset() must run before any other method uses
	 * them again.
	 */
	public void onStop() {
		if (achievementTitles != null) {
			for (int i = 0; i < achievementTitles.length; i++) {
				if (achievementTitles[i] != null) achievementTitles[i] = null;
			}
			achievementTitles = null;
		}
		if (upgradeNames != null) {
			for (int i = 0; i < upgradeNames.length; i++) {
				if (upgradeNames[i] != null) upgradeNames[i] = null;
			}
			upgradeNames = null;
		}
		achievementRewards = null;
		skillStates = null;
		skillData = null;
	}

	public void onReset() {
		// Adds the actor before the fields are reset; the rest of the class reads the player as
		// actor 0.
		addActor(0, 100, 100, (short) 0, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
		paused = false;
		direction = 0;
		attackQueued = false;
		charging = false;
		comboStep = 0;
		jumpPhase = 0;
		hasTarget = false;
		chaining = false;
		dodging = false;
		canAttack = true;
		stunned = false;
		trapIndex = -1;
		comboIndex = 0;
		comboList = new byte[] { 0, 1, 2, 3 };
		animFrames = new byte[] { 7, 8, 9, 12, 13 };
		releaseTime = 0;
		holdStart = 0;
		hitTime1 = 0;
		hitTime2 = 0;
		hitTime3 = 0;
		cooldownTimer = 0;
		invulnerable = false;
		inputLocked = false;
		trapped = false;
		trapTimer = 0;
		doorHint = false;
		doorConfirmed = false;
		selectedSlot = -1;
		hp = maxHp = 999;
		stamina = maxStamina = 999;
		attackPower = 1000;
		critChance = 100;
		hpRegen = staminaRegen = 100;
		bonusPoints = savedX = savedY = 0;
		savedHp = savedStamina = enemiesSlain = bossKills = skillUses = dodgeCount = comboHits = crits = chainCount = steps = 0;
		// Rows match achievementRewards and the numbered checks in checkAchievements by index.
		achievementTitles = new String[][] { { "少林小子", "消灭10个倭寇武士。" }, { "佛门武僧", "杀死忍者一次。" }, { "尚武方士", "杀死倭寇武士50个。" }, { "精武行者", "杀死壮汉小兵50个。" }, { "威虎武僧", "杀死月明。" }, { "神武天兵", "杀死空中忍者50个。" }, { "伏魔天将", "杀死火枪倭寇100个。" }, { "济世金刚", "杀死忍者5个。" }, { "救国罗汉", "打败倭寇首领一次。" }, { "民族英雄", "杀敌总数超过500个。" } };
		achievementRewards = new short[][] { { 0, 500 }, { 0, 1000 }, { 0, 1000 }, { 0, 2000 }, { 0, 1000 }, { 0, 3000 }, { 0, 3000 }, { 0, 2000 }, { 0, 2000 }, { 0, 5000 } };
		// Row 0 is used by handleAction case 6, row 1 by case 11 and row 2 by case 9. Five entries
		// cover levels 0 to 4.
		skillStates = new byte[][] { { 14, 14, 15, 16, 32 }, // 一指禅
				{ 17, 17, 18, 19, 33 },
				{ 20, 20, 21, 22, 34 } };
		// Rows 0 to 8 line up with skillData rows 0 to 8.
		upgradeNames = new String[][] { { "生命", "提高最大生命上限。" }, { "真气", "提高最大真气上限。" }, { "攻击", "提高基本攻击力。" }, { "暴击", "提高暴击率。" }, { "生命回复", "提高生命回复速度。" }, { "真气回复", "提高真气回复速度。" }, { "一指禅", "少林绝学之一，用来打击前方一条直线内的敌人。" }, { "无影脚", "少林的一套腿法，用来打击前方一定范围的敌人。" }, { "飞翔棍", "少林的一套棍法，用来打击前方近距离的敌人。" } };
		// All levels start at 0. Stat rows 0 to 5 cap at 10 and skill rows 6 to 8 cap at 4; only
		// the skill rows carry stamina costs.
		skillData = new short[][] { { 0, 50, 45, 100, 50, 0, 10, 0, 0, 0 }, { 0, 50, 45, 100, 50, 0, 10, 1, 0, 0 }, { 0, 5, 1, 100, 50, 0, 10, 2, 0, 0 }, { 0, 5, 5, 100, 50, 0, 10, 3, 0, 0 }, { 0, 1, 1, 100, 50, 0, 10, 4, 0, 0 }, { 0, 1, 1, 100, 50, 0, 10, 5, 0, 0 }, { 0, 2, 1, 150, 150, 0, 4, 6, 20, 30 }, { 0, 5, 5, 150, 150, 0, 4, 7, 20, 20 }, { 0, 7, 7, 150, 150, 0, 4, 8, 20, 20 } };
		// Replaces the values set above with level-0 values: hp and stamina 50, attack 5, crit 5,
		// and both regens 1.
		refreshStats();
	}

	/**
	 * Rebuilds stats from rows 0 to 5 and refills hp and stamina to the new maximums. At cap level
	 * 10, maximum hp is 50 + 10 * 45 = 500, crit is 55 and each regen is 11, so the byte and short
	 * casts hold them.
	 */
	public void refreshStats() {
		hp = maxHp = (short) getBaseValue(0);
		stamina = maxStamina = (short) getBaseValue(1);
		attackPower = (short) getBaseValue(2);
		critChance = (byte) getBaseValue(3);
		hpRegen = (byte) getBaseValue(4);
		staminaRegen = (byte) getBaseValue(5);
	}

	/**
	 * Matches the bytes saveGame writes: 4 single bytes and two position ints (12), 9 levels and 9
	 * point counts as shorts (36), hp and stamina (4), bonusPoints (4), 10 flags, 8 counter ints
	 * (32), and 2 flag bytes. The total is 100.
	 */
	private int getSaveSize() {
		return 12 + skillData.length * 2 * 2 + 4 + 4 + achievementRewards.length + 32 + 1 + 1;
	}

	/**
	 * Writes the state into one buffer in a fixed order and stores it as record 1. loadGame must
	 * read the same fields in the same order and sizes.
	 */
	public boolean saveGame() {
		// Saving is refused while invulnerable, while dying, during scripted play, and on these
		// stage/map pairs. Most of the same pairs also keep doors shut in processTurn.
		if (invulnerable || dead || Story.running || (game.scene.stage == 2 && GameData.mapId == 5) || (game.scene.stage == 6 && GameData.mapId == 7) || (game.scene.stage == 9 && GameData.mapId == 38) || (game.scene.stage == 12 && GameData.mapId == 28 && game.scene.eventFlag == 0) || (game.scene.stage == 14 && GameData.mapId == 34)) return false;
		SaveStore.reset();
		SaveStore.allocate(getSaveSize());
		SaveStore.writeByte(GameData.mapId);
		SaveStore.writeByte(GameData.entryId);
		SaveStore.writeByte(GameData.section);
		SaveStore.writeByte(game.scene.stage);
		// The actor position is stored as two ints.
		SaveStore.writeInt(getX(0));
		SaveStore.writeInt(getY(0));
		for (int i = 0; i < skillData.length; i++) {
			SaveStore.writeShort(skillData[i][0]);
		}
		for (int i = 0; i < skillData.length; i++) {
			SaveStore.writeShort(skillData[i][5]);
		}
		SaveStore.writeShort(hp);
		SaveStore.writeShort(stamina);
		SaveStore.writeInt(bonusPoints);
		// Only the unlock flags are saved; the bonus amounts come back from the table onReset
		// builds.
		for (int i = 0; i < achievementRewards.length; i++) {
			SaveStore.writeByte((byte) achievementRewards[i][0]);
		}
		SaveStore.writeInt(enemiesSlain);
		SaveStore.writeInt(bossKills);
		SaveStore.writeInt(skillUses);
		SaveStore.writeInt(dodgeCount);
		SaveStore.writeInt(comboHits);
		SaveStore.writeInt(crits);
		SaveStore.writeInt(chainCount);
		SaveStore.writeInt(steps);
		SaveStore.writeByte(game.scene.storyFlag);
		SaveStore.writeByte(game.scene.eventFlag);
		SaveStore.saveRecord(SaveStore.getBuffer(), (byte) 1);
		SaveStore.reset();
		return true;
	}

	/**
	 * Needs the tables from onReset, because the lengths of skillData and achievementRewards
	 * define the record layout. Returns false and changes nothing when the record is empty.
	 */
	public boolean loadGame() {
		// Reading one byte is enough to test for an empty record: a first byte of -1 means nothing
		// is stored.
		if (SaveStore.loadRecord((byte) 1, 1)[0] == -1) {
			System.out.println("存档为空");
			return false;
		}
		int pos = 0;
		// Reads the full getSaveSize bytes, so the table sizes must be the same as when the record
		// was saved.
		byte[] bytes = SaveStore.loadRecord((byte) 1, getSaveSize());
		GameData.mapId = bytes[pos++];
		GameData.entryId = bytes[pos++];
		GameData.section = bytes[pos++];
		game.scene.stage = bytes[pos++];
		// Java evaluates arguments left to right, so the four pos++ reads take consecutive bytes
		// in the order they were written.
		savedX = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		savedY = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		// Levels and points go straight into skillData. refreshStats is not called here, so
		// derived stats keep their old values until the next refreshStats or levelUp.
		for (int k = 0; k < skillData.length; k++) {
			skillData[k][0] = SaveStore.toShort(bytes[pos++], bytes[pos++]);
		}
		for (int k = 0; k < skillData.length; k++) {
			skillData[k][5] = SaveStore.toShort(bytes[pos++], bytes[pos++]);
		}
		savedHp = SaveStore.toShort(bytes[pos++], bytes[pos++]);
		savedStamina = SaveStore.toShort(bytes[pos++], bytes[pos++]);
		bonusPoints = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		for (int k = 0; k < achievementRewards.length; k++) {
			achievementRewards[k][0] = bytes[pos++];
		}
		enemiesSlain = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		bossKills = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		skillUses = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		dodgeCount = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		comboHits = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		crits = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		chainCount = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		steps = SaveStore.toInt(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
		game.scene.storyFlag = bytes[pos++];
		game.scene.eventFlag = bytes[pos++];
		return true;
	}

	/**
	 * Counts the event and then checks every achievement. For example, the tenth call with event
	 * 101 brings enemiesSlain to 10, unlocks achievement 0 and adds 500 to bonusPoints.
	 */
	public void checkAchievements(int event) {
		switch (event) {
		case 101:
			enemiesSlain++;
			break;
		case 102:
			bossKills++;
			break;
		case 103:
			skillUses++;
			break;
		case 104:
			dodgeCount++;
			break;
		case 105:
			comboHits++;
			break;
		case 106:
			crits++;
			break;
		case 107:
			chainCount++;
			break;
		default:
			break;
		}
		// steps grows on every call, whether the event matched a case or not.
		steps++;
		// Each block can fire only once, because its flag goes from 0 to 1. When several unlock in
		// one call, each adds its bonus and sets screen state 4, and lastAchievement ends on the
		// highest index.
		if (achievementRewards[0][0] == 0 && enemiesSlain >= 10) {
			achievementRewards[0][0] = 1;
			bonusPoints += achievementRewards[0][1];
			lastAchievement = 0;
			GameData.screenState = 4;
		}
		if (achievementRewards[1][0] == 0 && crits >= 1) {
			achievementRewards[1][0] = 1;
			bonusPoints += achievementRewards[1][1];
			lastAchievement = 1;
			GameData.screenState = 4;
		}
		if (achievementRewards[2][0] == 0 && enemiesSlain >= 50) {
			achievementRewards[2][0] = 1;
			bonusPoints += achievementRewards[2][1];
			lastAchievement = 2;
			GameData.screenState = 4;
		}
		if (achievementRewards[3][0] == 0 && dodgeCount >= 50) {
			achievementRewards[3][0] = 1;
			bonusPoints += achievementRewards[3][1];
			lastAchievement = 3;
			GameData.screenState = 4;
		}
		if (achievementRewards[4][0] == 0 && comboHits >= 1) {
			achievementRewards[4][0] = 1;
			bonusPoints += achievementRewards[4][1];
			lastAchievement = 4;
			GameData.screenState = 4;
		}
		if (achievementRewards[5][0] == 0 && bossKills >= 50) {
			achievementRewards[5][0] = 1;
			bonusPoints += achievementRewards[5][1];
			lastAchievement = 5;
			GameData.screenState = 4;
		}
		if (achievementRewards[6][0] == 0 && skillUses >= 100) {
			achievementRewards[6][0] = 1;
			bonusPoints += achievementRewards[6][1];
			lastAchievement = 6;
			GameData.screenState = 4;
		}
		if (achievementRewards[7][0] == 0 && crits >= 5) {
			achievementRewards[7][0] = 1;
			bonusPoints += achievementRewards[7][1];
			lastAchievement = 7;
			GameData.screenState = 4;
		}
		if (achievementRewards[8][0] == 0 && chainCount >= 1) {
			achievementRewards[8][0] = 1;
			bonusPoints += achievementRewards[8][1];
			lastAchievement = 8;
			GameData.screenState = 4;
		}
		if (achievementRewards[9][0] == 0 && steps >= 500) {
			achievementRewards[9][0] = 1;
			bonusPoints += achievementRewards[9][1];
			lastAchievement = 9;
			GameData.screenState = 4;
		}
	}

	/**
	 * Per-turn update of one actor. For the player it picks a collision path by action type, then
	 * handles attacks, regeneration, stamina drain, charging, cooldown, traps and doors before the
	 * animation advances.
	 */
	public void processTurn(int actor) {
		// Only kind 0 is handled; any other kind just advances its animation at the end.
		short kind = getType(actor);
		int state = getAction(actor);
		switch (kind) {
		case 0: // ===== 角色 =====
			int actionType = getActionType(actor);
			// Types 2, 3 and 6 skip slope following. Type 2 stops at ceilings, and a hit (result
			// 2) switches to action 6. Type 3 waits for a landing, and type 6 only resolves
			// sideways movement.
			if (actionType == 2 || actionType == 3 || actionType == 6) {
				if (actionType == 2) {
					collideHorizontal(this, actor);
					if (collideVertical(this, actor) == 2) {
						setAction(actor, 6, 0);
						charging = false;
					}
				} else if (actionType == 3) {
					collideHorizontal(this, actor);
					// Any non-zero landing result ends the action through onAttackEnd and re-arms
					// the single air attack that handleAction case 5 allows.
					if (landOnGround(this, actor) != 0) {
						onAttackEnd(actor);
						canAttack = true;
					}
				} else if (actionType == 6) {
					collideHorizontal(this, actor);
				}
			} else {
				// When followSlope returns true it has already set the speed for walking the
				// slope, so the wall, floor and edge checks are skipped this turn.
				if (!followSlope(this, actor)) {
					int wallSide = collideHorizontal(this, actor);
					landOnGround(this, actor);
					// Result 3 means no ground under the feet with no vertical speed. cancelAttack
					// then turns any non-skill action into action 6.
					if (collideVertical(this, actor) == 3) {
						cancelAttack(actor);
					}
					// Walking (action 4) into a wall on either side drops back to action 0.
					if ((wallSide == 1 || wallSide == 2) && state == 4) {
						setAction(actor, 0, 0); // 恢复待机状态
					}
				}
			}
			// Runs on every turn of a skill action, so the sound and the hit check repeat each
			// frame while the action lasts.
			if (isAttacking()) {
				game.playSound(1);
				game.scene.checkPlayerHits();
			}
			// Every 75 ticks, hp and stamina rise by the regen values (1 each at level 0) and are
			// clamped to their maximums.
			if (game.scene.tick % 75 == 0) {
				hp += hpRegen;
				stamina += staminaRegen;
				if (game.player.hp > game.player.maxHp) game.player.hp = game.player.maxHp;
				if (game.player.stamina > game.player.maxStamina) game.player.stamina = game.player.maxStamina;
			}
			
			if (getFrameIndex(actor) == 36) {
				game.playSound(1);
			} else if (getAction(actor) == 13) {
				// Action 13, held through handleAction case 10, drains one stamina point per turn
				// and ends at 0 with a message.
				stamina--;
				if (stamina <= 0) {
					stamina = 0;
					game.scene.showMessage = true;
					game.scene.message = "真气不足";
					setAction(actor, 0, 0);
				}
			}
			if (chaining || dodging) {
				// The chain and dodge end 300 ms after the key is released. releaseTime stays 0 while the
				// key is held.
				if (releaseTime != 0 && System.currentTimeMillis() - releaseTime > 300L) {
					chaining = false;
					dodging = false;
					releaseTime = 0;
				}
			}
			// charging is set by a press of action 1. After 300 ms held in action 0 or 4 it
			// becomes action 7 with an effect, and once the release clears charging, action 7
			// becomes action 6.
			if (charging && getAction(actor) != 7) { // 蓄力状态
				if (getAction(actor) == 0 || getAction(actor) == 4) {
					if (System.currentTimeMillis() - holdStart > 300L) {
						setAction(actor, 7, 0);
						game.scene.spawnEffect(301, 0, 2, getX(0), getY(0), isFacingLeft(0), 0, 0, 0);
					}
				}
			} else if (!charging && getAction(actor) == 7) {
				setAction(actor, 6, 0);
			}
			
			if (cooldownTimer != 0) cooldownTimer--;
			
			// A running freezeTimer stops all movement for the turn by zeroing both speeds.
			if (game.scene.freezeTimer != 0) setSpeed(actor, (byte) 0, (byte) 0);
			// trapTimer is set to 20 on the trap turn and drops once per later turn, so the return
			// to the entry point happens 21 turns later, followed by 50 turns of cooldown.
			if (trapped) {
				trapTimer--;
				if (trapTimer < 0) {
					game.scene.returnToEntry(GameData.entryId);
					trapped = false;
					cooldownTimer = 50;
				}
			}
			// While locks[1] is 1, stamina stays full.
			if (game.scene.locks[1] == 1) {
				stamina = maxStamina;
			}
			// Traps and doors are only checked while the position lies inside the map; outside it,
			// the turn ends with the animation update below.
			if (getX(0) >= 0 && getY(0) >= 0 && getX(0) <= TileMap.getWidth() && getY(0) <= TileMap.getHeight()) {
				// 踩中陷阱地块时受伤
				if (!trapped && TileMap.isTileAt(getX(0), getY(0), trapTiles)) {
					// trapped is set even when takeDamage refuses the damage, for example during
					// cooldown.
					takeDamage(20);
					trapped = true;
					trapTimer = 20;
				}
				// 跳转传送口
				if (GameData.screenState != 3) {
					// The door is looked up 20 px above the position. door[0] is the target map
					// (-1 for none), door[1] the target entry and door[2] the door's info index.
					short[] door = TileMap.doorAt(getX(0), getY(0) - 20);
					// 地点跳转门
					if (door[0] != -1) {
						// 以下情况不开门
						if (!((game.scene.stage == 2 && GameData.mapId == 5) || (game.scene.stage == 4 && GameData.mapId == 7 && door[2] == 2) || (game.scene.stage == 6 && GameData.mapId == 7) || (game.scene.stage >= 7 && GameData.mapId == 7 && door[2] == 1) || (game.scene.stage == 9 && GameData.mapId == 38) || (game.scene.stage == 12 && GameData.mapId == 28 && game.scene.eventFlag == 0) || (game.scene.stage == 14 && GameData.mapId == 34) || (game.scene.stage >= 4 && GameData.mapId == 7 && door[2] == 0) || Story.running)) {
							// On map 5 at a door of type 1 while locks[3] is 0, the player is
							// pushed 50 px left and event 0, 3 starts instead of the map change.
							if (game.scene.locks[3] == 0 && GameData.mapId == 5 && door[2] == 1) {
								setPosition(actor, getX(actor) - 50, getY(actor));
								resetAttack();
								game.scene.startEvent(0, 3);
								return;
							} else {
								short toMap = door[0];
								short toEntry = door[1];
								short[] info = TileMap.doorInfo((byte) door[2]);
								// && binds tighter than ||, so this passes when facing right with
								// mode 2, facing left with mode 3, or when the mode is 1. The
								// info[4] != 0 test only affects the first case.
								if (info[4] != 0 && !isFacingLeft(0) && info[4] == 2 || isFacingLeft(0) && info[4] == 3 || info[4] == 1) {
									resetAttack();
									GameData.mapId = (byte) toMap;
									GameData.entryId = (byte) toEntry;
									GameData.section = 0;
									game.scene.changeMap();
									return;
								} else if (info[4] == 0) {
									doorHint = true;
									if (doorConfirmed) {
										resetAttack();
										GameData.mapId = (byte) toMap;
										GameData.entryId = (byte) toEntry;
										GameData.section = 0;
										game.scene.changeMap();
										doorHint = false;
										doorConfirmed = false;
										return;
									}
								}
							}
						}
					} else {
						// Leaving the door hides the prompt; doorConfirmed is cleared only by a
						// door move or onReset.
						doorHint = false;
					}
				} else {
					doorHint = false;
				}
				// break leaves the switch so the animation update after it runs once; the door
				// moves above return early and skip that update for the turn.
				break;
			}
			updateAnimation(actor);
			return;
		}
		updateAnimation(actor);
	}

	/**
	 * Adds the matching skill's value to attackPower during its four states. At level 2 of skill
	 * row 6, the state is 15 and the damage is attackPower + (2 + 2 * 1).
	 */
	public int getDamage() {
		int state = getAction(0);
		if (state == 14 || state == 15 || state == 16 || state == 32) return attackPower + getBaseValue(6);
		if (state == 17 || state == 18 || state == 19 || state == 33) return attackPower + getBaseValue(7);
		if (state == 20 || state == 21 || state == 22 || state == 34) return attackPower + getBaseValue(8);
		return attackPower;
	}

	public void playCritSound() {
		game.playSound(1);
	}

	/**
	 * Leaves action 3 alone so a death action is not interrupted, and clears every charge and
	 * chain flag and timestamp.
	 */
	public void resetAttack() {
		if (getAction(0) != 3) setAction(0, 0, 0);
		chaining = false;
		dodging = false;
		hasTarget = false;
		releaseTime = 0L;
		charging = false;
		holdStart = 0L;
	}

	/**
	 * Every path returns false. Hits are refused during cooldown, action 13, scripted play and
	 * actions 1, 2 and 3. A normal hit sets action 1 itself, so the next hit counts only after
	 * that action ends.
	 */
	public boolean takeDamage(int damage) {
		if (cooldownTimer != 0 || getAction(0) == 13 || Story.running) return false;
		if (getAction(0) == 1 || getAction(0) == 2 || getAction(0) == 3) return false;

		// Action 30 skips the hit counting and the action change, but the hp loss below still
		// applies.
		if (getAction(0) != 30) {
			// Three hits, each at most 1000 ms after the previous one, knock the player down
			// into state 1 and grant 100 ticks of cooldown. A gap longer than 1000 ms restarts the
			// count.
			int hitInterval = 1000;
			// An expired first hit with no second one is dropped before this hit is counted. Hits
			// at t, t+600 and t+1500 ms meet both 1000 ms gaps and trigger the knockdown; a third
			// hit at t+1700 clears all slots instead.
			if (System.currentTimeMillis() - hitTime1 > hitInterval && hitTime2 == 0) {
				hitTime1 = 0;
				hitTime2 = 0;
				hitTime3 = 0;
			}
			if (hitTime1 == 0) {
				hitTime1 = System.currentTimeMillis();
			} else if (hitTime2 == 0) {
				hitTime2 = System.currentTimeMillis();
				if (hitTime2 - hitTime1 > hitInterval) {
					hitTime1 = 0;
					hitTime2 = 0;
				}
			} else if (hitTime3 == 0) {
				hitTime3 = System.currentTimeMillis();
				if (hitTime3 - hitTime2 > hitInterval) {
					hitTime1 = 0;
					hitTime2 = 0;
					hitTime3 = 0;
				}
			}
			if (hitTime1 != 0 && hitTime2 != 0 && hitTime3 != 0 && hitTime2 - hitTime1 <= hitInterval && hitTime3 - hitTime2 <= hitInterval) {
				hitTime1 = 0;
				hitTime2 = 0;
				hitTime3 = 0;
				setAction(0, 1, 0);
				cooldownTimer = 100;
			}
			// Actions of type 2 or 3 switch to 27 when hit, and all others to 1.
			if (getActionType(0) == 2 || getActionType(0) == 3) {
				setAction(0, 27, 0);
			} else {
				setAction(0, 1, 0);
			}
		}
		chaining = false;
		dodging = false;
		hasTarget = false;
		releaseTime = 0;
		// At 0 or below, hp is clamped to 0, die starts action 3 and dead stays true until that
		// action ends.
		hp -= damage;
		if (hp <= 0) {
			hp = 0;
			die();
			dead = true;
			return false;
		}
		return false;
	}

	public void die() {
		if (getAction(0) != 3) setAction(0, 3, 0);
	}

	/**
	 * When the death action ends, screen state 5 is set. When a combo step ends while chaining,
	 * the next step starts: states 9 to 12 come from comboList {0,1,2,3} plus 9, so state 12 wraps
	 * to 9.
	 */
	public void onActionEnd(int actor) {
		int state = getAction(actor);
		if (actor == 0) {
			if (state == 3) {
				GameData.screenState = 5;
				dead = false;
			} else if (chaining && state == comboList[comboIndex] + 9) {
				// The combo index wraps to 0 after the last entry. An entry of -1 also resets it
				// to 0.
				comboIndex = (byte) (++comboIndex > comboList.length - 1 ? 0 : comboIndex);
				if (comboList[comboIndex] == -1) comboIndex = 0;
				setAction(actor, (byte) (comboList[comboIndex] + 9));
			}
		}
	}

	/**
	 * Draws the door prompt 60 px above the player, turning map coordinates into screen ones by
	 * subtracting the camera offset.
	 */
	public void paint(Graphics g, int actor) {
		if (doorHint && actor == 0) {
			game.scene.drawHint(g, getX(actor) - TileMap.getCameraX(), getY(actor) - TileMap.getCameraY() - 60, 2);
		}
	}

	/**
	 * A positive action is a key press and a negative one is a release of the same action.
	 * Nothing happens while inputLocked is set.
	 */
	public void handleAction(int action) {
		if (inputLocked) return;
		// Negative actions come from onNumKeyUp, so the absolute value picks the case and the sign
		// picks press or release. Actions 7, 8 and 12 have no case and do nothing.
		switch (MathUtil.abs(action)) {
		case 1:
			if (action > 0) {
				// The first press at a mode 0 door confirms it instead of starting a charge.
				if (doorHint && !doorConfirmed) {
					doorConfirmed = true;
				} else {
					if (!charging && (getAction(0) == 0 || getAction(0) == 4)) {
						charging = true;
					}
					holdStart = System.currentTimeMillis();
				}
			} else if (action < 0) {
				// A release within 300 ms of the press, in action 0 or 4, starts action 5 with an
				// effect; a later release from charge action 7 gives action 6.
				if (System.currentTimeMillis() - holdStart < 300L && (getAction(0) == 0 || getAction(0) == 4)) {
					paused = false;
					direction = 0;
					setAction(0, 5, 0);
					game.scene.spawnEffect(301, 0, 0, getX(0), getY(0), isFacingLeft(0), 0, 0, 0);
				} else if (getAction(0) == 7) {
					setAction(0, 6, 0);
				}
				charging = false;
				holdStart = 0;
			}
			break;
		case 2:
			// Needs a platformTiles tile under the feet and action 0 or 1. Action 26 is type 6,
			// which processTurn resolves only sideways, so no floor or ceiling check runs during
			// it.
			if (action > 0 && CollisionUtil.touchesBottom(this, 0, 0, 0, platformTiles) && (getAction(0) == 0 || getAction(0) == 1)) {
				setAction(0, 26, 0);
			}
			break;
		case 3:
			if (action > 0) {
				// On the ground a press both turns and walks; in actions 5 to 8 it only changes
				// the facing.
				if (getAction(0) == 0 || getAction(0) == 4) {
					setFacingLeft(0, true);
					if (getAction(0) != 4) setAction(0, 4, 0);
				} else if (getAction(0) == 5 || getAction(0) == 6 || getAction(0) == 7 || getAction(0) == 8) {
					setFacingLeft(0, true);
				}
			} else if (action < 0) {
				// A release stops the walk only if the player still faces this way, so releasing
				// the old key after pressing the other one keeps the new walk going.
				if (getAction(0) == 4 && isFacingLeft(0)) {
					setAction(0, 0, 0);
				}
			}
			break;
		case 4:
			if (action > 0) {
				if (getAction(0) == 0 || getAction(0) == 4) {
					setFacingLeft(0, false);
					if (getAction(0) != 4) setAction(0, 4, 0);
				} else if (getAction(0) == 5 || getAction(0) == 6 || getAction(0) == 7 || getAction(0) == 8) {
					setFacingLeft(0, false);
				}
			} else if (action < 0) {
				if (getAction(0) == 4 && !isFacingLeft(0)) {
					setAction(0, 0, 0);
				}
			}
			break;
		case 5:
			if (action > 0) {
				// From the ground it starts combo state comboList[0] + 9 = 9. From actions 5 to 7
				// it allows one action 28, until a landing re-arms canAttack.
				if (getAction(0) == 0 || getAction(0) == 4) {
					comboIndex = 0;
					setAction(0, comboList[comboIndex] + 9, 0);
					chaining = true;
					releaseTime = 0;
				} else if (getAction(0) == 5 || getAction(0) == 6 || getAction(0) == 7) {
					if (canAttack) {
						canAttack = false;
						setAction(0, 28, 0);
					}
				}
			} else if (action < 0) {
				// A release only records the time; processTurn ends the chain 300 ms later.
				releaseTime = System.currentTimeMillis();
			}
			break;
		case 6: // 一指禅
			if (action > 0) {
				// The cost follows getStaminaCost(6): 20 at level 0 and 50 at level 1. The check
				// happens before the action test, so the message appears whatever the current
				// action.
				if (stamina >= getStaminaCost(6)) {
					if (getAction(0) == 0 || getAction(0) == 4) {
						// skillStates is indexed by skill level. Each row has 5 entries, which
						// covers levels 0 to 4, and 4 is the level cap of rows 6 to 8.
						setAction(0, skillStates[0][skillData[6][0]], 0);
						stamina -= getStaminaCost(6);
					}
				} else {
					game.scene.showMessage = true;
					game.scene.message = "真气不足";
				}
			}
			break;
		case 9: // 飞翔棍
			if (action > 0) {
				// Follows case 6 but uses skill row 8 and skillStates row 2, at a cost of 20 plus
				// 20 per level.
				if (stamina >= getStaminaCost(8)) {
					if (getAction(0) == 0 || getAction(0) == 4) {
						setAction(0, skillStates[2][skillData[8][0]], 0);
						stamina -= getStaminaCost(8);
					}
				} else {
					game.scene.showMessage = true;
					game.scene.message = "真气不足";
				}
			}
			break;
		case 10:
			if (action > 0) {
				// Starts holding action 13, which processTurn drains stamina from; the release
				// below ends it.
				if (getAction(0) == 0 || getAction(0) == 4) {
					setAction(0, 13, 0);
				}
			} else if (action < 0) {
				if (getAction(0) == 13) {
					setAction(0, 0, 0);
				}
			}
			break;
		case 11: // 无影脚
			if (action > 0) {
				// Follows case 6 but uses skill row 7 and skillStates row 1, at a cost of 20 plus
				// 20 per level.
				if (stamina >= getStaminaCost(7)) {
					if (getAction(0) == 0 || getAction(0) == 4) {
						setAction(0, skillStates[1][skillData[7][0]], 0);
						stamina -= getStaminaCost(7);
					}
				} else {
					game.scene.showMessage = true;
					game.scene.message = "真气不足";
				}
			}
			break;
		}
	}

	/**
	 * 48 to 57 are the Canvas codes KEY_NUM0 to KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND. The
	 * values 1, 6, 2, 5 and 8 equal the Canvas game action constants UP, DOWN, LEFT, RIGHT and
	 * FIRE.
	 */
	public void onNumKeyDown(int keyCode) {
		if (keyCode == 50 || keyCode == 1) {
			handleAction(1);
		} else if (keyCode == 56 || keyCode == 6) {
			handleAction(2);
		} else if (keyCode == 52 || keyCode == 2) {
			handleAction(3);
		} else if (keyCode == 54 || keyCode == 5) {
			handleAction(4);
		} else if (keyCode == 53 || keyCode == 8) {
			handleAction(5);
		} else if (keyCode == 48) {
			handleAction(12);
		} else if (keyCode == 49) {
			handleAction(7);
		} else if (keyCode == 51) {
			handleAction(8);
		} else if (keyCode == 55) {
			handleAction(9);
		} else if (keyCode == 57) {
			handleAction(10);
		} else if (keyCode == 42) {
			handleAction(11);
		} else if (keyCode == 35) {
			handleAction(6);
		}
	}

	/**
	 * Mirrors onNumKeyDown with negated actions, so every press has a matching release in
	 * handleAction.
	 */
	public void onNumKeyUp(int keyCode) {
		if (keyCode == 50 || keyCode == 1) {
			handleAction(-1);
		} else if (keyCode == 56 || keyCode == 6) {
			handleAction(-2);
		} else if (keyCode == 52 || keyCode == 2) {
			handleAction(-3);
		} else if (keyCode == 54 || keyCode == 5) {
			handleAction(-4);
		} else if (keyCode == 53 || keyCode == 8) {
			handleAction(-5);
		} else if (keyCode == 48) {
			handleAction(-12);
		} else if (keyCode == 49) {
			handleAction(-7);
		} else if (keyCode == 51) {
			handleAction(-8);
		} else if (keyCode == 55) {
			handleAction(-9);
		} else if (keyCode == 57) {
			handleAction(-10);
		} else if (keyCode == 42) {
			handleAction(-11);
		} else if (keyCode == 35) {
			handleAction(-6);
		} 
	}

	// 向下对齐到16像素的格子边界
	private static int alignDown(int value) {
		// Example: 37 becomes 32. Negative values round toward minus infinity, so -1 becomes -16.
		return value & ~15;
	}

	/**
	 * Shifting by 4 divides by 16 and rounds down: 37 gives tile 2.
	 */
	private int tileOf(int value) {
		return value >> 4;
	}

	/**
	 * Returns 1 when the feet land on a blocking tile, 2 on a rising slope and 3 on a falling slope,
	 * each time after snapping the vertical speed to the tile. It returns 0 when nothing is
	 * touched.
	 */
	public static int landOnGround(BaseEntity entity, int actor) {
		// Addition binds tighter than &, so this is the feet's offset into the tile after the
		// move. A bottom of 70 gives 6, and subtracting it lands the feet at 64.
		int overflow = entity.getY(actor) + entity.getBodyY(actor) + entity.getBodyHeight(actor) + entity.getSpeedY(actor) & 15;
		// The centre bottom probe is tried first, then the corner on the side of motion, or both
		// corners when there is no sideways speed.
		if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles) || (entity.getSpeedX(actor) < 0 && CollisionUtil.touchesBottomLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles)) || (entity.getSpeedX(actor) > 0 && CollisionUtil.touchesBottomRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles)) || (entity.getSpeedX(actor) == 0 && (CollisionUtil.touchesBottomLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles) || CollisionUtil.touchesBottomRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles)))) {
			entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (entity.getSpeedY(actor) - overflow));
			return 1;
		} else {
			int v;
			if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), slopeUpTiles)) {
				v = entity.getX(actor) + entity.getSpeedX(actor) & 15;
				// On a rising slope the landing height rises as x moves across the tile. At v = 4
				// the speed is lowered by overflow and raised by 16 - 4 = 12.
				entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (entity.getSpeedY(actor) - overflow + (Game.TILE_SIZE - v)));
				return 2;
			} else if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), slopeDownTiles)) {
				v = entity.getX(actor) + entity.getSpeedX(actor) & 15;
				// Falling slopes run the other way from rising ones, so the x offset is added
				// directly instead of being subtracted from the tile size.
				entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (entity.getSpeedY(actor) - overflow + v));
				return 3;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Keeps the feet on both slopes by tying vertical speed to horizontal speed.
	 * Returns true only when the entity is on such a slope and no floor snap happened. The caller
	 * then skips the normal collision steps for that frame.
	 */
	public static boolean followSlope(BaseEntity entity, int actor) {
		// y is the feet line: position plus body offset plus body height.
		int y = entity.getY(actor) + entity.getBodyY(actor) + entity.getBodyHeight(actor);
		int dirOffset = 8;
		// Probes 8 px up, down, left and right of the feet for a rising slope tile.
		if (CollisionUtil.touchesBottom(entity, actor, 0, -dirOffset, slopeUpTiles) || CollisionUtil.touchesBottom(entity, actor, 0, dirOffset, slopeUpTiles) || CollisionUtil.touchesBottom(entity, actor, -dirOffset, 0, slopeUpTiles) || CollisionUtil.touchesBottom(entity, actor, dirOffset, 0, slopeUpTiles)) {
			// On a rising slope, vertical speed is the negative of horizontal speed: moving left by
			// 3 pixels moves down by 3.
			entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (-entity.getSpeedX(actor)));
			if (entity.getSpeedX(actor) < 0) {
				if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles)) {
					// Snaps the feet to the grid line at or above the next position. With y at 100
					// and a speedY of 5, alignDown(105) is 96, so speedY becomes -4.
					entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (-y + alignDown(y + entity.getSpeedY(actor))));
					return false;
				}
			} else if (entity.getSpeedX(actor) > 0 && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), openTiles) && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor) + Game.TILE_SIZE / 2, solidTiles)) {
				entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (-y + alignDown(y + entity.getSpeedY(actor) + Game.TILE_SIZE)));
				return false;
			}
			return true;
		} else if (CollisionUtil.touchesBottom(entity, actor, 0, -dirOffset, slopeDownTiles) || CollisionUtil.touchesBottom(entity, actor, 0, dirOffset, slopeDownTiles) || CollisionUtil.touchesBottom(entity, actor, -dirOffset, 0, slopeDownTiles) || CollisionUtil.touchesBottom(entity, actor, dirOffset, 0, slopeDownTiles)) {
			// Falling slopes use the opposite diagonal, so vertical speed equals horizontal speed.
			entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) entity.getSpeedX(actor));
			if (entity.getSpeedX(actor) < 0) {
				if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), openTiles) && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor) + Game.TILE_SIZE / 2, solidTiles)) {
					entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (-y + alignDown(y + entity.getSpeedY(actor) + Game.TILE_SIZE)));
					return false;
				}
			} else if (entity.getSpeedX(actor) > 0 && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles)) {
				entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (-y + alignDown(y + entity.getSpeedY(actor))));
				return false;
			}
			return true;
		} else if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), openTiles)) {
			if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) + Game.TILE_SIZE, entity.getSpeedY(actor), slopeUpTiles) || CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) - Game.TILE_SIZE, entity.getSpeedY(actor), slopeDownTiles)) {
				if (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor) + Game.TILE_SIZE, groundTiles)) {
					entity.setPosition(actor, entity.getX(actor), alignDown(entity.getY(actor) + Game.TILE_SIZE));
					return false;
				}
			} else if ((CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) - Game.TILE_SIZE, entity.getSpeedY(actor) + Game.TILE_SIZE, slopeUpTiles) || CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) - Game.TILE_SIZE * 2, entity.getSpeedY(actor) + Game.TILE_SIZE, slopeUpTiles) || CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) - Game.TILE_SIZE * 3, entity.getSpeedY(actor) + Game.TILE_SIZE, slopeUpTiles) || CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) + Game.TILE_SIZE, entity.getSpeedY(actor) + Game.TILE_SIZE, slopeDownTiles) || CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) + Game.TILE_SIZE * 2, entity.getSpeedY(actor) + Game.TILE_SIZE, slopeDownTiles) || CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) + Game.TILE_SIZE * 3, entity.getSpeedY(actor) + Game.TILE_SIZE, slopeDownTiles)) && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor) + Game.TILE_SIZE, groundTiles)) {
				entity.setPosition(actor, entity.getX(actor), alignDown(entity.getY(actor) + Game.TILE_SIZE));
			}
		} else if (alignDown(entity.getY(actor)) != entity.getY(actor) && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && (CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) - Game.TILE_SIZE, entity.getSpeedY(actor), slopeTiles) || CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor) + Game.TILE_SIZE, entity.getSpeedY(actor), slopeTiles))) {
			entity.setPosition(actor, entity.getX(actor), alignDown(entity.getY(actor)));
		}
		return false;
	}

	/**
	 * Returns 1 when falling onto ground (speed trimmed to the tile top), 2 when rising into a
	 * solid ceiling (speed trimmed to the tile bottom), 3 when there is no vertical speed and no
	 * ground below, and 0 otherwise.
	 */
	public static int collideVertical(BaseEntity entity, int actor) {
		int dy = entity.getSpeedY(actor);
		int result = 0;
		if (dy > 0) {
			// Each test needs a corner and the centre bottom probe together, so one corner hanging
			// over an edge does not stop the fall.
			if ((CollisionUtil.touchesBottomLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles) && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles)) || (CollisionUtil.touchesBottomRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles) && CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles))) {
				int overflow = (entity.getY(actor) + entity.getBodyY(actor) + entity.getBodyHeight(actor) + entity.getSpeedY(actor)) & 15;
				entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (entity.getSpeedY(actor) - overflow));
				result = 1;
			}
		} else if (dy < 0) {
			if ((CollisionUtil.touchesTopLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesTop(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles)) || (CollisionUtil.touchesTopRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesTop(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles))) {
				// overflow is how far the head would reach into the ceiling tile. Adding the tile
				// size minus that to speedY stops the head at the tile's lower edge.
				int overflow = (entity.getY(actor) + entity.getBodyY(actor) + entity.getSpeedY(actor)) & 15;
				entity.setSpeed(actor, (byte) entity.getSpeedX(actor), (byte) (Game.TILE_SIZE - overflow + entity.getSpeedY(actor)));
				result = 2;
			}
		} else if (dy == 0) {
			// Result 3 needs all three bottom probes to miss ground.
			if (!CollisionUtil.touchesBottomLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles) && !CollisionUtil.touchesBottom(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles) && !CollisionUtil.touchesBottomRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), groundTiles)) {
				result = 3;
			}
		}
		return result;
	}

	/**
	 * Returns 1 when moving right into solid tiles and 2 when moving left, each after trimming the
	 * sideways speed to the tile edge, and 0 otherwise. Each test needs two probes on the same
	 * side.
	 */
	public static int collideHorizontal(BaseEntity entity, int actor) {
		int dx = entity.getSpeedX(actor);
		int result = 0;
		if (dx > 0) {
			if ((CollisionUtil.touchesBottomRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles)) || (CollisionUtil.touchesTopRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesRightTop(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles)) || (CollisionUtil.touchesRight(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesRightTop(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles))) {
				// The +1 treats the pixel just past the body as the edge. If that point would be
				// at 50, overflow is 2 and the speed drops by 2, so the point stops at 48.
				int overflow = (entity.getX(actor) + entity.getBodyX(actor) + entity.getBodyWidth(actor) + entity.getSpeedX(actor) + 1) & 15;
				entity.setSpeed(actor, (byte) (entity.getSpeedX(actor) - overflow), (byte) entity.getSpeedY(actor));
				result = 1;
			}
		} else if (dx < 0) {
			if ((CollisionUtil.touchesBottomLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles)) || (CollisionUtil.touchesTopLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesLeftTop(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles)) || (CollisionUtil.touchesLeft(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles) && CollisionUtil.touchesLeftTop(entity, actor, entity.getSpeedX(actor), entity.getSpeedY(actor), solidTiles))) {
				int overflow = (entity.getX(actor) + entity.getBodyX(actor) + entity.getSpeedX(actor)) & 15;
				// On the left, the speed is raised by the tile size minus the offset, which stops
				// the body at the right edge of the blocking tile.
				entity.setSpeed(actor, (byte) (Game.TILE_SIZE - overflow + entity.getSpeedX(actor)), (byte) entity.getSpeedY(actor));
				result = 2;
			}
		}
		return result;
	}

	/**
	 * Called on landing from a type 3 action: a dead player goes to action 3, anyone else to
	 * action 8 with a landing effect.
	 */
	private void onAttackEnd(int actor) {
		if (dead) {
			setAction(actor, 3, 0);
		} else {
			setAction(actor, 8, 0);
			game.scene.spawnEffect(301, 0, 1, getX(0) + getSpeedX(0), getY(0) + getSpeedY(0), isFacingLeft(0), 0, 0, 0);
		}
		releaseTime = 0;
		charging = false;
	}

	/**
	 * Leaves the death action and all twelve skill states running; any other action becomes action
	 * 6.
	 */
	private void cancelAttack(int actor) {
		int state = getAction(actor);
		if (state == 3 || state == 14 || state == 15 || state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 21 || state == 22 || state == 32 || state == 33 || state == 34) {
			return;
		}
		setAction(actor, 6, 0);
		releaseTime = 0;
		charging = false;
	}

	/**
	 * Groups states by which collision path processTurn uses. States not listed get type 4, which
	 * takes the default path.
	 */
	private int getActionType(int actor) {
		switch (getAction(actor)) {
		case 0:
		case 8:
			return 0;
		// Types 0, 1, 4 and 5 all take the default collision path in processTurn.
		case 2:
			return 5;
		case 4:
			return 1;
		case 5:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 28:
		case 30:
		case 33:
		case 34:
			return 2;
		case 6:
		case 27:
		case 31:
			return 3;
		case 26:
			return 6;
		default:
			return 4;
		}
	}

	/**
	 * During skill row 7's states, the result is 1 on frame 30 or 110 and 0 otherwise. In state 34
	 * it is 1 on frame 30 and 2 otherwise, and in every other state it is 0.
	 */
	public int getHitKind() {
		int state;
		switch (this.getAction(0)) {
		case 17:
		case 18:
		case 19:
		case 33:
			if (this.getFrameIndex(0) != 30 && this.getFrameIndex(0) != 110) state = 0;
			else state = 1;
			break;
		case 34:
			if (this.getFrameIndex(0) == 30) state = 1;
			else state = 2;
			break;
		default:
			state = 0;
			break;
		}
		return state;
	}

	/**
	 * These are the same twelve states that getDamage and skillStates use: three skills with four
	 * states each.
	 */
	public boolean isAttacking() {
		int state = this.getAction(0);
		return state == 14 || state == 15 || state == 16 || state == 17 || state == 18 || state == 19 || state == 20 || state == 21 || state == 22 || state == 32 || state == 33 || state == 34;
	}
}
