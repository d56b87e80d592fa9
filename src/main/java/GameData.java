/**
 * 全局状态: the current map, entry and section, and the screen shown (0 title, 1 playing, 2 menu,
 * 3 playing with doors shut until the hero has left the door he came through, 4 achievement,
 * 5 game over, 6 ending).
 */
public class GameData {

	/**
	 * newGame sets this back to 1, and it is the map loaded first.
	 */
	public static byte mapId = 1;
	public static byte entryId;
	public static byte section;
	/**
	 * GameMidlet sets 0 before the loop starts.
	 */
	public static int screenState;
}
