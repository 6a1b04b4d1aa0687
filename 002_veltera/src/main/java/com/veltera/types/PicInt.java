/*
 * Declares a signed binary integer of 4 bytes with no decimal places, with all storage handled by
 * PicBinary and the length counted in bytes.
 */
package com.veltera.types;

/** Signed 4-byte binary integer (big-endian). */
public class PicInt extends PicBinary {
	private static final long serialVersionUID = 123L;

	public PicInt(byte[] mem, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, 4, true, il, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public PicInt(CobolVar par, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, offs, 4, true, il, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
