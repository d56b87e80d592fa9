package engine.core;

import javax.microedition.lcdui.Graphics;

/**
 * 实体管理器: up to getCount() entities of one kind, held in parallel arrays by slot. The origin of
 * an entity is its feet; its boxes are offsets from there, mirrored when it faces left. Speed,
 * boxes and the length of each action come from the animation data that loadSprite reads.
 */
public abstract class BaseEntity {

	// Animation data of every type: frames[type][action][frame] holds sprite, ticks, vx, vy, the
	// attack box (x, y, w, h) and the hurt box (x, y, w, h); next[type][action] is the action that
	// follows, -1 when the action loops.
	static short[][][][] frames = new short[400][][][];
	/**
	 * Type numbers must be below 400.
	 */
	static short[][] next = new short[400][];

	private int count;
	private boolean[] used, fresh, ready, set, left;
	private int[] x, y, vx, vy, action, pos;
	private short[] type, phase, scriptId;
	private byte[] attr, param, contentType, contentAttr;

	public BaseEntity(boolean single) {
		// A single manager holds one slot (the hero); the others hold 24.
		count = single ? 1 : 24;
		used = new boolean[count];
		fresh = new boolean[count];
		ready = new boolean[count];
		set = new boolean[count];
		left = new boolean[count];
		x = new int[count];
		y = new int[count];
		vx = new int[count];
		vy = new int[count];
		action = new int[count];
		pos = new int[count];
		type = new short[count];
		phase = new short[count];
		scriptId = new short[count];
		attr = new byte[count];
		param = new byte[count];
		contentType = new byte[count];
		contentAttr = new byte[count];
	}

	/** 程序启动 */
	public abstract void onStart();

	/** 程序结束 */
	public abstract void onStop();

	/** 新游戏 */
	public abstract void onReset();

	/** One entity's update for one tick. */
	public abstract void processTurn(int i);

	/** Called when an entity's action has played its last frame. */
	public abstract void onActionEnd(int i);

	/**
	 * Reads the animation banks first to first + banks - 1 (resources /animN.txt). A line
	 * "T type x y w h" gives a type's hurt box, a line "A type action next frame..." one action,
	 * each frame written sprite:ticks:vx:vy[:attack box[:hurt box]].
	 */
	public static void loadSprite(int first, byte banks) {
		short[] body = new short[4];
		for (int b = first; b < first + banks; b++) {
			String[] lines = TileMap.lines("/anim" + b + ".txt");
			for (int l = 0; l < lines.length; l++) {
				String[] w = TileMap.split(lines[l], ' ');
				// Lines with fewer than five words are skipped, so an "A" line needs at least one
				// frame.
				if (w.length < 5) continue;
				int t = Integer.parseInt(w[1]);
				if (w[0].equals("T")) {
					// The hurt box carries over to every later "A" line, across types and banks,
					// until the next "T" line.
					for (int k = 0; k < 4; k++) body[k] = (short) Integer.parseInt(w[k + 2]);
				} else if (w[0].equals("A")) {
					int a = Integer.parseInt(w[2]);
					// Growing an action table copies the existing actions, so actions can appear
					// in any order; gaps stay null.
					if (frames[t] == null || frames[t].length <= a) {
						short[][][] f = new short[a + 1][][];
						short[] n = new short[a + 1];
						for (int k = 0; frames[t] != null && k < frames[t].length; k++) {
							f[k] = frames[t][k];
							n[k] = next[t][k];
						}
						frames[t] = f;
						next[t] = n;
					}
					next[t][a] = (short) Integer.parseInt(w[3]);
					frames[t][a] = new short[w.length - 4][12];
					for (int k = 4; k < w.length; k++) {
						int[] v = TileMap.numbers(w[k], ':');
						short[] fr = frames[t][a][k - 4];
						// Missing fields become 0, except the hurt box (fields 8 to 11), which
						// falls back to the last "T" box. A frame "3:4:1:0" therefore has no
						// attack box and the type's hurt box.
						for (int m = 0; m < 12; m++) fr[m] = (short) (m < v.length ? v[m] : m >= 8 ? body[m - 8] : 0);
					}
				}
			}
		}
	}

	public int getCount() {
		return count;
	}

	/**
	 * Puts an entity in the slot. contentType and contentAttr are the values a map gives a unit
	 * (what a container holds); the action is its starting action.
	 */
	public void addActor(int i, int px, int py, short t, byte a, byte held, boolean faceLeft, String name, byte p, byte heldAttr, byte act, short script) {
		used[i] = true;
		// fresh keeps an entity added during turnAll from acting until the next round.
		fresh[i] = true;
		ready[i] = false;
		x[i] = px;
		y[i] = py;
		vx[i] = vy[i] = 0;
		type[i] = t;
		attr[i] = a;
		contentType[i] = held;
		left[i] = faceLeft;
		param[i] = p;
		contentAttr[i] = heldAttr;
		phase[i] = 0;
		scriptId[i] = script;
		// set makes the first updateAnimation show position 0 instead of advancing past it.
		setAction(i, act, 0);
	}

	/** addActor into the first free slot; returns the slot, or -1 when all are taken. */
	public int spawn(int px, int py, short t, byte a, byte held, boolean faceLeft, String name, byte p, byte heldAttr, byte act, short script) {
		for (int i = 0; i < count; i++) {
			if (!used[i]) {
				addActor(i, px, py, t, a, held, faceLeft, name, p, heldAttr, act, script);
				return i;
			}
		}
		return -1;
	}

	public void remove(int i, boolean now) {
		used[i] = false;
	}

	/** 清空所有实体 */
	public void clear() {
		for (int i = 0; i < count; i++) used[i] = false;
	}

	public boolean isActive(int i) {
		return used[i];
	}

	/** False until the entity has taken its first turn. */
	public boolean isInitialized(int i) {
		return ready[i];
	}

	/** Every entity takes its turn; those added during this round wait for the next one. */
	public void turnAll() {
		for (int i = 0; i < count; i++) {
			// Only slots that were in use and not fresh at the start of the round take a turn;
			// removed slots are skipped the moment they are freed.
			if (used[i] && !fresh[i]) {
				processTurn(i);
				ready[i] = true;
			}
		}
		// Cleared after the whole round, so everything added during it gets its first turn next
		// tick.
		for (int i = 0; i < count; i++) fresh[i] = false;
	}

	public short getType(int i) {
		return type[i];
	}

	public byte getAttr(int i) {
		return attr[i];
	}

	public byte getParam(int i) {
		return param[i];
	}

	public void setParam(int i, byte p) {
		param[i] = p;
	}

	public short getScriptId(int i) {
		return scriptId[i];
	}

	public void setScriptId(int i, short s) {
		scriptId[i] = s;
	}

	public short getPhase(int i) {
		return phase[i];
	}

	public void setPhase(int i, short p) {
		phase[i] = p;
	}

	public byte getContentType(int i) {
		return contentType[i];
	}

	public byte getContentAttr(int i) {
		return contentAttr[i];
	}

	public int getX(int i) {
		return x[i];
	}

	public int getY(int i) {
		return y[i];
	}

	public void setPosition(int i, int px, int py) {
		x[i] = px;
		y[i] = py;
	}

	public int getSpeedX(int i) {
		return vx[i];
	}

	public int getSpeedY(int i) {
		return vy[i];
	}

	public void setSpeed(int i, byte sx, byte sy) {
		vx[i] = sx;
		vy[i] = sy;
	}

	public boolean isFacingLeft(int i) {
		return left[i];
	}

	public void setFacingLeft(int i, boolean faceLeft) {
		left[i] = faceLeft;
	}

	public int getAction(int i) {
		return action[i];
	}

	/** Starts action a at frame position f; the entity shows that position through the next tick. */
	public void setAction(int i, int a, int f) {
		action[i] = a;
		pos[i] = f;
		set[i] = true;
	}

	public void setAction(int i, byte a) {
		setAction(i, a, 0);
	}

	/** The action that follows the current one, -1 when it loops. */
	public int getNextAction(int i) {
		short[] n = next[type[i]];
		// Types or actions with no data count as looping.
		return n != null && action[i] < n.length ? n[action[i]] : -1;
	}

	/** Position in the current action, in ticks. */
	public int getFrame(int i) {
		return pos[i];
	}

	/** The sprite frame number shown. */
	public int getFrameIndex(int i) {
		return frame(i)[0];
	}

	private short[] frame(int i) {
		short[][][] t = frames[type[i]];
		short[][] f = t != null && action[i] < t.length ? t[action[i]] : null;
		if (f == null || f.length == 0) return new short[12];
		int p = pos[i];
		for (int k = 0; k < f.length; k++) {
			// The tick position is walked through the frames' durations. With durations 3 and 2,
			// position 4 shows the second frame; positions past the end show the last frame.
			if (p < f[k][1]) return f[k];
			p -= f[k][1];
		}
		return f[f.length - 1];
	}

	private int length(int i) {
		short[][][] t = frames[type[i]];
		short[][] f = t != null && action[i] < t.length ? t[action[i]] : null;
		int n = 0;
		for (int k = 0; f != null && k < f.length; k++) n += f[k][1];
		// Never 0, so an action with no frames still ends and calls onActionEnd each tick.
		return n > 0 ? n : 1;
	}

	private short boxX(int i, int k) {
		short[] f = frame(i);
		// Facing left mirrors about the origin. x 2 with width 10 becomes -12, so the box spans
		// -12..-2.
		return (short) (left[i] ? -f[k] - f[k + 2] : f[k]);
	}

	public short getHitX(int i) {
		return boxX(i, 4);
	}

	public short getHitY(int i) {
		return frame(i)[5];
	}

	public short getHitWidth(int i) {
		return frame(i)[6];
	}

	public short getHitHeight(int i) {
		return frame(i)[7];
	}

	public short getBodyX(int i) {
		return boxX(i, 8);
	}

	public short getBodyY(int i) {
		return frame(i)[9];
	}

	public short getBodyWidth(int i) {
		return frame(i)[10];
	}

	public short getBodyHeight(int i) {
		return frame(i)[11];
	}

	/**
	 * Ends an entity's turn: moves it by its speed, advances its animation (calling onActionEnd
	 * when the action has played its last frame) and takes the speed of the frame now showing.
	 */
	public void updateAnimation(int i) {
		// The entity moves first, using the speed of the previous frame or the speed set this
		// turn.
		x[i] += vx[i];
		y[i] += vy[i];
		if (set[i]) {
			set[i] = false;
		} else if (++pos[i] >= length(i)) {
			set[i] = false;
			onActionEnd(i);
			// onActionEnd may remove the entity or choose an action itself; only when it does
			// neither does the action loop or pass to its next action.
			if (used[i] && !set[i]) {
				if (getNextAction(i) < 0) pos[i] = 0;
				else setAction(i, getNextAction(i), 0);
			}
		}
		short[] f = frame(i);
		// This speed is used on the next call, after processTurn has had the chance to override
		// it.
		vx[i] = left[i] ? -f[2] : f[2];
		vy[i] = f[3];
	}

	/** Draws every entity as the plain rectangles of its boxes (the art is a placeholder). */
	public void draw(Graphics g, int camX, int camY) {
		for (int i = 0; i < count; i++) {
			if (!used[i]) continue;
			// The multiply spreads types over colours; the mask keeps the value within 24-bit RGB.
			g.setColor(0x3060c0 + type[i] * 0x1f07 & 0xffffff);
			g.fillRect(x[i] + getBodyX(i) - camX, y[i] + getBodyY(i) - camY, getBodyWidth(i), getBodyHeight(i));
			if (getHitWidth(i) != 0) {
				g.setColor(0xff2020);
				g.drawRect(x[i] + getHitX(i) - camX, y[i] + getHitY(i) - camY, getHitWidth(i), getHitHeight(i));
			}
		}
	}
}
