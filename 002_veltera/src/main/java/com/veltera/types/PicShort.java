/*
 * Declares a signed binary integer of 2 bytes with no decimal places, with all storage handled by
 * PicBinary and the length counted in bytes.
 */
package com.veltera.types;

/** Signed 2-byte binary integer (big-endian). */
public class PicShort extends PicBinary {
	private static final long serialVersionUID = 123L;

	public PicShort(byte[] mem, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, 2, true, il, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public PicShort(CobolVar par, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, offs, 2, true, il, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
