import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the fighters' common tables. All three are big-endian and start with the number of rows (u16),
 * one row per action, in the same order in the three files.
 * <ul>
 * <li>/CommondefIndex.bin, a short table: each row is a u8 count, then that many shorts: the action's
 * definition (see Fighter's DEF_ columns).</li>
 * <li>/Commontrigger.bin, a trigger table: each row is a u8 count of triggers, each trigger a u8 count, then
 * that many shorts: button, first tick, last tick, action (see Fighter.nextFromTriggers).</li>
 * <li>/Commondata.bin, a data table: each row is a u8 count of events, each event a u8 count, then that
 * many ints: tick, kind, then its values (see Fighter's EVENT_ kinds).</li>
 * </ul>
 */
public final class DataLoader {

	static final short[][] readShortTable(String path) {
		try {
			DataInputStream stream = new DataInputStream(DataLoader.class.getResourceAsStream(path));
			// Row count is a u16 (0 to 65535) and each row's length a u8, so one action's
			// definition holds at most 255 shorts.
			short[][] table = new short[stream.readUnsignedShort()][];
			for (int row = 0; row < table.length; row++) {
				table[row] = new short[stream.readUnsignedByte()];
				for (int i = 0; i < table[row].length; i++) {
					table[row][i] = stream.readShort();
				}
			}
			stream.close();
			return table;
		} catch (IOException error) {
			error.printStackTrace();
			// A read error returns null, never a partly filled table.
			return null;
		}
	}

	static final int[][][] readTriggerTable(String path) {
		return readTable(path, false);
	}

	static final int[][][] readDataTable(String path) {
		return readTable(path, true);
	}

	/** Reads a table of rows of entries of values, each value a short or, when wide, an int. */
	private static final int[][][] readTable(String path, boolean wide) {
		try {
			DataInputStream stream = new DataInputStream(DataLoader.class.getResourceAsStream(path));
			int[][][] table = new int[stream.readUnsignedShort()][][];
			for (int row = 0; row < table.length; row++) {
				table[row] = new int[stream.readUnsignedByte()][];
				for (int entry = 0; entry < table[row].length; entry++) {
					int[] values = new int[stream.readUnsignedByte()];
					for (int i = 0; i < values.length; i++) {
						// Narrow values are sign-extended shorts, so 0xffff is read as -1 and not
						// as 65535.
						values[i] = wide ? stream.readInt() : stream.readShort();
					}
					table[row][entry] = values;
				}
			}
			stream.close();
			return table;
		} catch (IOException error) {
			error.printStackTrace();
			return null;
		}
	}
}
