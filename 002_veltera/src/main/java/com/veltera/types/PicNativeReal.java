package com.veltera.types;

import com.veltera.rts.Config;
import com.veltera.rts.Native;

/** Floating item (COMP-1/COMP-2): IEEE 754 bits of len bytes in the native byte order. */
abstract class PicNativeReal extends NumericStorage implements Native {
	private static final long serialVersionUID = 123L;
	final boolean bigEndian = !Config.getProperty("veltera.little_endian", Config.LITTLE_ENDIAN);

	PicNativeReal(byte[] mem, int offs, int len, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, 0, len == 4 ? -3 : -2, true, len, dimSize, dim, name, pComma);
	}

	PicNativeReal(CobolVar par, int offs, int len, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, offs, 0, len == 4 ? -3 : -2, true, len, dimSize, dim, name, pComma);
	}

	long getBits(byte[] mem) {
		long bits = 0;
		for (int i = 0; i < len; i++)
			bits |= (long) (mem[bigEndian ? end - 1 - i : curOffset + i] & 0xFF) << (8 * i);
		return bits;
	}

	void putBits(byte[] mem, long bits) {
		for (int i = 0; i < len; i++, bits >>>= 8)
			mem[bigEndian ? end - 1 - i : curOffset + i] = (byte) bits;
	}

	/** A floating item has no digits to round to or to overflow: the value is taken as it is. */
	@Override
	public boolean set(CobolNum nuovo, boolean round, boolean ovfc) {
		if (isFinal)
			return true;
		theValue.set(nuovo, round, false);
		memory.setUnsync(this);
		return false;
	}

	@Override
	public boolean set(long val, int dca, boolean rnd, boolean ovfc) {
		return set(CobolNum.noo(val, dca), rnd, ovfc);
	}
}
