/*
 * Decodes the item's bytes into a CobolNum with Pic9Comp_6.load and encodes with toCobolByteArray
 * over Pic9Comp_6.RAW_DIGITS. The digits occupy curOffset up to digEnd, and a signed item's sign
 * byte is at end - 1.
 */
package com.veltera.types;

/**
 * COMP-2 (decimal storage): one digit value (0-9) a byte; a signed item adds a trailing sign byte,
 * 0x0D negative, positive 0x0B (opt 0) or 0x0C (opt 10).
 */
public class Pic9Comp_2 extends NumericStorage {
	private static final long serialVersionUID = 123L;
	private static final byte NEGATIVE = 0x0D;
	/**
	 * This code is chosen from opt, and isNumeric accepts only it or NEGATIVE, so an item rejects
	 * the other option's positive code.
	 */
	private final byte positive;

	public Pic9Comp_2(byte[] m, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name, int opt,
			boolean pComma) {
		super(m, i, il, dl, s, il + dl + (s ? 1 : 0), dimSize, dim, name, pComma);
		positive = opt == 0 ? (byte) 0x0B : (byte) 0x0C;
	}

	public Pic9Comp_2(CobolVar par, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name,
			int opt, boolean pComma) {
		super(par, i, il, dl, s, il + dl + (s ? 1 : 0), dimSize, dim, name, pComma);
		positive = opt == 0 ? (byte) 0x0B : (byte) 0x0C;
	}

	private int digEnd() {
		return signed ? end - 1 : end;
	}

	@Override
	void updateCache(byte[] mem, CobolNum cn) {
		byte[] digs = new byte[digEnd() - curOffset];
		for (int k = 0; k < digs.length; k++)
			digs[k] = (byte) ((mem[curOffset + k] & 0x0F) % 10);
		Pic9Comp_6.load(cn, digs, signed && mem[end - 1] == NEGATIVE, decLen);
	}

	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		byte[] digs = new byte[digEnd() - curOffset];
		cn.toCobolByteArray(digs, digs.length, Pic9Comp_6.RAW_DIGITS);
		System.arraycopy(digs, 0, mem, curOffset, digs.length);
		// Zero gets the positive code, since its signum is 0.
		if (signed)
			mem[end - 1] = cn.signum() < 0 ? NEGATIVE : positive;
	}

	@Override
	public boolean isNumeric() {
		byte[] mem = getMemory();
		for (int i = curOffset; i < digEnd(); i++)
			if (mem[i] < 0 || mem[i] > 9)
				return false;
		return !signed || mem[end - 1] == NEGATIVE || mem[end - 1] == positive;
	}
}
