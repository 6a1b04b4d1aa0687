/*
 * Converts a 4-byte float between memory and the cached number. The raw bits are read and written
 * by PicNativeReal in the configured byte order.
 */
package com.veltera.types;

/** COMP-1 float: 4-byte IEEE 754 in the native byte order. */
public class PicNativeFloat extends PicNativeReal {
	private static final long serialVersionUID = 123L;

	public PicNativeFloat(byte[] mem, int offs, int len, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, len, dimSize, dim, name, pComma);
	}

	public PicNativeFloat(CobolVar par, int offs, int len, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, offs, len, dimSize, dim, name, pComma);
	}

	@Override
	void updateCache(byte[] mem, CobolNum cn) {
		// With len 4, getBits fills only the low 32 bits, so the int cast keeps exactly the
		// float's bit pattern.
		cn.set(Float.intBitsToFloat((int) getBits(mem)));
	}

	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		putBits(mem, Float.floatToIntBits(cn.floatValue()));
	}
}
