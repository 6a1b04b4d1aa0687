/*
 * Declares a signed binary integer of 8 bytes with no decimal places, with all storage handled by
 * PicBinary and the length counted in bytes.
 */
package com.veltera.types;

/** Signed 8-byte binary integer (big-endian). */
public class PicLong extends PicBinary {
	private static final long serialVersionUID = 123L;

	public PicLong(byte[] mem, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, 8, true, il, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public PicLong(CobolVar par, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, offs, 8, true, il, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
