/*
 * Stores an integer's unscaled value in a fixed number of bytes, most significant byte first.
 * getLongFromMem and internalSet convert between the bytes and a long, and updateCache and
 * updateMemory use them to sync the cached number. A literal built without memory answers reads
 * from value instead.
 */
package com.veltera.types;

/**
 * Binary integer of len bytes holding the unscaled value, big-endian two's complement
 * (subclasses change the byte order). A literal built without memory keeps its value in value.
 */
public abstract class PicBinary extends NumericStorage {
	private static final long serialVersionUID = 123L;
	protected final long u_max;
	protected CobolNum value;

	public PicBinary(byte[] mem, int offs, int pl, boolean s, int il, int dl, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(mem, offs, il, dl, s, pl, dimSize, dim, name, pComma);
		// u_max is 2^(8*pl) for fewer than 8 bytes (pl=2 gives 65536). For 8 bytes it is 0,
		// because 1L << 64 wraps to 1 in Java.
		u_max = pl < 8 ? 1L << (8 * pl) : 0;
	}

	public PicBinary(CobolVar par, int offs, int pl, boolean s, int il, int dl, int[] dimSize, int[] dim,
			String name, boolean pComma) {
		super(par, offs, il, dl, s, pl, dimSize, dim, name, pComma);
		u_max = pl < 8 ? 1L << (8 * pl) : 0;
	}

	public PicBinary(long initValue, int pl, boolean s, int il, int dl, boolean pComma) {
		super((byte[]) null, 0, il, dl, s, pl, null, null, null, pComma);
		u_max = pl < 8 ? 1L << (8 * pl) : 0;
		// A literal has no memory, so value backs reads through getLongFromMem(null).
		value = CobolNum.noo(initValue, dl);
		theValue.set(initValue, dl);
		isFinal = true;
	}

	protected long getLongFromMem(byte[] buf) {
		if (buf == null)
			return value.getUnscaledLong();
		// The first byte sets the sign: bytes FF FE read as -2 when signed and as 65534 when
		// unsigned.
		long u = signed ? buf[curOffset] : buf[curOffset] & 0xFF;
		for (int i = curOffset + 1; i < end; i++)
			u = (u << 8) | (buf[i] & 0xFF);
		return u;
	}

	protected void internalSet(byte[] buf, long unscaled) {
		// An unsigned field stores the magnitude, so -5 is written as 5.
		if (!signed && unscaled < 0)
			unscaled = -unscaled;
		// Bytes are written from the last one backwards, low byte first, and bits beyond len bytes
		// are discarded.
		if (buf != null)
			for (int i = end - 1; i >= curOffset; i--, unscaled >>= 8)
				buf[i] = (byte) unscaled;
	}

	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		internalSet(mem, cn.getUnscaledLong());
	}

	@Override
	void updateCache(byte[] mem, CobolNum cn) {
		cn.set(getLongFromMem(mem), decLen);
	}
}
