/*
 * Adds nothing to PicBinary but the lenInBytes setting, which each constructor takes as a
 * parameter, so every item chooses its own capacity rule.
 */
package com.veltera.types;

/** BINARY / COMP-4: big-endian binary; lenInBytes lets the value use the whole byte capacity. */
public class Pic9Comp_4 extends PicBinary {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_4(byte[] mem, int offs, int pl, boolean s, int il, int dl, int[] dimSize, int[] dim,
			String name, boolean pComma, boolean lenInBytes) {
		super(mem, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		// This is assigned only after super returns, so PicBinary's constructor runs before
		// lenInBytes is set.
		this.lenInBytes = lenInBytes;
	}

	public Pic9Comp_4(CobolVar par, int offs, int pl, boolean s, int il, int dl, int[] dimSize, int[] dim,
			String name, boolean pComma, boolean lenInBytes) {
		super(par, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		this.lenInBytes = lenInBytes;
	}
}
