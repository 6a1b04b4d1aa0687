/*
 * Converts an 8-byte double between memory and the cached number. The raw bits are read and
 * written by PicNativeReal in the configured byte order.
 */
package com.veltera.types;

/** COMP-2 double: 8-byte IEEE 754 in the native byte order. */
public class PicNativeDouble extends PicNativeReal {
	private static final long serialVersionUID = 123L;

	public PicNativeDouble(byte[] mem, int offs, int len, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, len, dimSize, dim, name, pComma);
	}

	public PicNativeDouble(CobolVar par, int offs, int len, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, offs, len, dimSize, dim, name, pComma);
	}

	@Override
	void updateCache(byte[] mem, CobolNum cn) {
		// getBits assembles the stored bytes into a long with the low byte first, and that long is
		// the raw double bit pattern.
		cn.set(Double.longBitsToDouble(getBits(mem)));
	}

	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		putBits(mem, Double.doubleToLongBits(cn.doubleValue()));
	}
}
