package com.veltera.io;

/**
 * Moves record data between memory and the file through a CODE-SET: the table maps every byte of
 * memory to its byte in the file. Without a table the data passes unchanged.
 */
public class DataPickPut {
	private static final DataPickPut IDENTITY = new DataPickPut(null);

	private final byte[] toFile;
	private final byte[] fromFile;

	private DataPickPut(byte[] codeSet) {
		toFile = codeSet;
		if (codeSet != null) {
			fromFile = new byte[256];
			for (int i = 0; i < 256; i++)
				fromFile[i] = (byte) i;
			for (int i = codeSet.length - 1; i >= 0; i--)
				fromFile[codeSet[i] & 0xff] = (byte) i;
		} else
			fromFile = null;
	}

	public static DataPickPut get() {
		return IDENTITY;
	}

	public static DataPickPut get(byte[] codeSet, int maxLen) {
		return codeSet == null ? IDENTITY : new DataPickPut(codeSet);
	}

	public byte[] toCodeSet(byte[] b) {
		return translate(b, toFile);
	}

	public byte[] fromCodeSet(byte[] b) {
		return translate(b, fromFile);
	}

	private static byte[] translate(byte[] b, byte[] table) {
		if (table == null)
			return b;
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			r[i] = c < table.length ? table[c] : b[i];
		}
		return r;
	}
}
