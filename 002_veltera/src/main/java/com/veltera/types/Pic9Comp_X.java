/*
 * Declares a big-endian binary field whose storage and conversion come entirely from PicBinary;
 * each constructor only marks its length as counted in bytes.
 */
package com.veltera.types;

/** COMP-X: big-endian binary; the value may use the whole byte capacity. */
public class Pic9Comp_X extends PicBinary {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_X(byte[] mem, int offs, int pl, int il, int dl, int[] dimSize, int[] dim, boolean s,
			String name, boolean pComma) {
		super(mem, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public Pic9Comp_X(CobolVar par, int offs, int pl, int il, int dl, int[] dimSize, int[] dim, boolean s,
			String name, boolean pComma) {
		super(par, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
