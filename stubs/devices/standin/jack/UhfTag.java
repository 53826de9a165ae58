// Stand-in for an EPC Gen2 UHF tag in the ru01 stand-in's field: its memory banks, passwords,
// lock states and kill.
package standin.jack;

/**
 * Banks as the ru01 numbers them: 0 EPC (word 0 CRC, word 1 PC, EPC from word 2), 1 USER,
 * 2 reserved (kill password words 0-1, access password words 2-3), 3 TID (read only). Lock
 * targets 0 EPC, 1 USER, 2 access password, 3 kill password; actions 0 unlock, 1 lock,
 * 2 permalock. A locked bank is written (a locked password read or written) only by a reader
 * holding the access password; with a zero access password every reader holds it. Failures throw
 * the Gen2 error code: 0x03 memory overrun, 0x04 memory locked, 0x0B kill refused.
 */
public class UhfTag {

	static final int OVERRUN = 0x03, LOCKED = 0x04, KILL_REFUSED = 0x0B;

	private final short[][] banks = new short[4][];
	private final int[] locks = new int[4];
	private boolean killed;

	/**
	 * @param epcBankWords EPC bank size in words, at least 2 + the EPC's words
	 */
	public UhfTag(String epc, String tid, int epcBankWords, int userWords) {
		short[] epcWords = words(epc);
		banks[0] = new short[epcBankWords];
		banks[0][1] = (short) (epcWords.length << 11);
		System.arraycopy(epcWords, 0, banks[0], 2, epcWords.length);
		banks[1] = new short[userWords];
		banks[2] = new short[4];
		banks[3] = words(tid);
	}

	/** Sets a word as the factory left it. */
	public UhfTag word(int bank, int address, int value) {
		banks[bank][address] = (short) value;
		return this;
	}

	/** The lock state of a target: 0 unlocked, 1 locked, 2 permalocked. */
	public int getLock(int target) {
		return locks[target];
	}

	public boolean isKilled() {
		return killed;
	}

	/** The EPC the PC word announces. */
	public byte[] epc() {
		int words = (banks[0][1] >> 11) & 0x1F;
		return bytes(banks[0], 2, Math.min(words, banks[0].length - 2));
	}

	/** The first 8 bytes of the TID. */
	public byte[] tid() {
		return bytes(banks[3], 0, 4);
	}

	public byte[] read(int bank, int address, int count, int password) throws TagException {
		short[] memory = bank(bank);
		if (count == 0) {
			count = memory.length - address;
		}
		if (address < 0 || count < 0 || address + count > memory.length) {
			throw new TagException(OVERRUN);
		}
		if (bank == 2 && !reservedAllowed(address, count, password)) {
			throw new TagException(LOCKED);
		}
		if (bank == 0) {
			memory[0] = crc(memory);
		}
		return bytes(memory, address, count);
	}

	public void write(int bank, int address, byte[] data, int password) throws TagException {
		short[] memory = bank(bank);
		short[] values = new short[data.length / 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = (short) (((data[2 * i] & 0xff) << 8) | (data[2 * i + 1] & 0xff));
		}
		if (address < 0 || address + values.length > memory.length) {
			throw new TagException(OVERRUN);
		}
		boolean allowed;
		if (bank == 3) {
			allowed = false;
		} else if (bank == 2) {
			allowed = reservedAllowed(address, values.length, password);
		} else {
			allowed = locks[bank] == 0 || locks[bank] == 1 && secured(password);
		}
		if (!allowed) {
			throw new TagException(LOCKED);
		}
		System.arraycopy(values, 0, memory, address, values.length);
	}

	public void lock(int target, int action, int password) throws TagException {
		if (target < 0 || target > 3 || action < 0 || action > 2) {
			throw new TagException(OVERRUN);
		}
		if (!secured(password) || locks[target] == 2) {
			throw new TagException(LOCKED);
		}
		locks[target] = action;
	}

	public void kill(int killPassword) throws TagException {
		int stored = (banks[2][0] & 0xffff) << 16 | (banks[2][1] & 0xffff);
		if (stored == 0 || killPassword != stored) {
			throw new TagException(KILL_REFUSED);
		}
		killed = true;
	}

	private boolean secured(int password) {
		int access = (banks[2][2] & 0xffff) << 16 | (banks[2][3] & 0xffff);
		return access == 0 || password == access;
	}

	/** Words 0-1 belong to lock target 3 (kill), words 2-3 to target 2 (access). */
	private boolean reservedAllowed(int address, int count, int password) {
		for (int word = address; word < address + count; word++) {
			int lock = locks[word < 2 ? 3 : 2];
			if (lock == 2 || lock == 1 && !secured(password)) {
				return false;
			}
		}
		return true;
	}

	private short[] bank(int bank) throws TagException {
		if (bank < 0 || bank > 3) {
			throw new TagException(OVERRUN);
		}
		return banks[bank];
	}

	/** Gen2 StoredCRC: CRC-16/GENIBUS over the PC and EPC words. */
	private static short crc(short[] epcBank) {
		int words = Math.min((epcBank[1] >> 11) & 0x1F, epcBank.length - 2) + 1;
		int crc = 0xFFFF;
		for (byte b : bytes(epcBank, 1, words)) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) ~crc;
	}

	private static short[] words(String hex) {
		short[] words = new short[hex.length() / 4];
		for (int i = 0; i < words.length; i++) {
			words[i] = (short) Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16);
		}
		return words;
	}

	private static byte[] bytes(short[] words, int from, int count) {
		byte[] bytes = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			bytes[2 * i] = (byte) (words[from + i] >> 8);
			bytes[2 * i + 1] = (byte) words[from + i];
		}
		return bytes;
	}

	/** A Gen2 error the tag backscatters. */
	public static class TagException extends Exception {
		public final int code;

		TagException(int code) {
			super("tag error " + code);
			this.code = code;
		}
	}
}
