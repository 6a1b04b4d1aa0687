package com.veltera.types;

/**
 * Ordered packed decimal: a leading sign nibble (1 positive, 0 negative) followed by the digits, the
 * digits of a negative value stored as nines' complement, so that byte order follows numeric order.
 */
public class Pic9Comp_9 extends NumericStorage {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_9(byte[] m, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(m, i, il, dl, s, (il + dl) / 2 + 1, dimSize, dim, name, pComma);
	}

	public Pic9Comp_9(CobolVar par, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(par, i, il, dl, s, (il + dl) / 2 + 1, dimSize, dim, name, pComma);
	}

	@Override
	void updateCache(byte[] mem, CobolNum cn) {
		boolean neg = ((mem[curOffset] >> 4) & 0x0F) == 0;
		byte[] digs = new byte[2 * (end - curOffset) - 1];
		for (int k = 0; k < digs.length; k++) {
			int b = mem[curOffset + (k + 1) / 2];
			int d = ((k % 2 == 0 ? b : b >> 4) & 0x0F) % 10;
			digs[k] = (byte) (neg ? 9 - d : d);
		}
		Pic9Comp_6.load(cn, digs, neg, decLen);
	}

	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		boolean neg = cn.signum() < 0;
		byte[] digs = new byte[2 * (end - curOffset) - 1];
		cn.toCobolByteArray(digs, digs.length, Pic9Comp_6.RAW_DIGITS);
		mem[curOffset] = (byte) (neg ? 0 : 0x10);
		for (int k = 0; k < digs.length; k++) {
			int d = neg ? 9 - digs[k] : digs[k], i = curOffset + (k + 1) / 2;
			mem[i] = (byte) (k % 2 == 0 ? (mem[i] & 0xF0) | d : d << 4);
		}
	}

}
