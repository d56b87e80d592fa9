import engine.core.BaseEntity;
import engine.core.TileMap;

/**
 * 特效: sparks, dust, deaths and the monsters' shots. A shot flies by (dx, dy) and hurts the hero
 * by its damage when it meets his hurt box. Each effect ends with its animation, or off the map.
 */
public class Effects extends BaseEntity {

	private Game game;
	/**
	 * One entry per slot. A nonzero damage marks the effect as a shot; all other effects only
	 * animate.
	 */
	int[] dx, dy, damage;

	public Effects(Game game) {
		super(false);
		this.game = game;
		dx = new int[getCount()];
		dy = new int[getCount()];
		damage = new int[getCount()];
	}

	/** The effect type plays its action variant; param is kept. */
	public void spawn(int type, int param, int variant, int x, int y, boolean faceLeft, int dx, int dy, int damage) {
		// Every effect starts with action 0; spawn returns -1 when all slots are full.
		int i = spawn(x, y, (short) type, (byte) 0, (byte) 0, faceLeft, "", (byte) param, (byte) 0, (byte) variant, (short) -1);
		// With no free slot the effect is dropped silently.
		if (i < 0) return;
		this.dx[i] = dx;
		this.dy[i] = dy;
		this.damage[i] = damage;
	}

	public void onStart() {
	}

	public void onStop() {
		clear();
	}

	public void onReset() {
		clear();
	}

	public void processTurn(int i) {
		// Shots overwrite their speed every tick, because updateAnimation replaces it with the
		// frame's speed after moving. The byte cast limits dx and dy to -128..127.
		if (damage[i] != 0) {
			setSpeed(i, (byte) dx[i], (byte) dy[i]);
			Player p = game.player;
			// The shot's attack box is tested against the hero's hurt box. One hit removes the
			// shot, so it damages only once.
			if (MathUtil.intersects(getX(i) + getHitX(i), getY(i) + getHitY(i), getHitWidth(i), getHitHeight(i), p.getX(0) + p.getBodyX(0), p.getY(0) + p.getBodyY(0), p.getBodyWidth(0), p.getBodyHeight(0))) {
				p.takeDamage(damage[i]);
				remove(i, true);
				return;
			}
			// Only the origin is tested, so a shot is removed once its feet point leaves the map.
			if (getX(i) < 0 || getY(i) < 0 || getX(i) > TileMap.getWidth() || getY(i) > TileMap.getHeight()) {
				remove(i, true);
				return;
			}
		}
		updateAnimation(i);
	}

	/**
	 * Removing here means an effect never goes on to a following action; it lives for exactly one
	 * play of its action.
	 */
	public void onActionEnd(int i) {
		remove(i, true);
	}
}
