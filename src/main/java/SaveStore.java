/*
 * Saves are built in one shared static buffer with a write cursor. allocate sizes it, then the
 * write calls fill it in order, high byte first. saveRecord stores it in the "save" record store,
 * and after loadRecord, toShort and toInt rebuild the values.
 */
import javax.microedition.rms.RecordStore;

/**
 * 存档: big-endian bytes in the phone's record store.
 */
public class SaveStore {

	static byte[] buffer;
	static int pos;

	public static void reset() {
		buffer = null;
		pos = 0;
	}

	public static void allocate(int size) {
		buffer = new byte[size];
		pos = 0;
	}

	public static void writeByte(byte b) {
		// buffer starts null, so allocate must come first. Writing past the allocated size throws
		// ArrayIndexOutOfBoundsException.
		buffer[pos++] = b;
	}

	public static void writeShort(short s) {
		// For example, 0x1234 is written as 0x12 and then 0x34.
		writeByte((byte) (s >> 8));
		writeByte((byte) s);
	}

	public static void writeInt(int n) {
		writeShort((short) (n >> 16));
		writeShort((short) n);
	}

	public static byte[] getBuffer() {
		return buffer;
	}

	public static void saveRecord(byte[] data, byte id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			while (rs.getNumRecords() < id) rs.addRecord(data, 0, data.length);
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("存档失败 " + e);
		}
	}

	/** len bytes of record id; the first is -1 when the record was never written. */
	public static byte[] loadRecord(byte id, int len) {
		byte[] out = new byte[len];
		// This stays -1 when the record is missing or reading fails. A record shorter than len
		// leaves trailing zeros.
		out[0] = -1;
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			if (rs.getNumRecords() >= id) {
				byte[] r = rs.getRecord(id);
				System.arraycopy(r, 0, out, 0, Math.min(len, r.length));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("读档失败 " + e);
		}
		return out;
	}

	public static int toInt(byte a, byte b, byte c, byte d) {
		// The & 0xff masks stop sign extension. For example, the bytes 0, 0, 0, (byte) 0xff give
		// 255, not -1.
		return (a & 0xff) << 24 | (b & 0xff) << 16 | (c & 0xff) << 8 | d & 0xff;
	}

	public static short toShort(byte a, byte b) {
		return (short) ((a & 0xff) << 8 | b & 0xff);
	}
}
