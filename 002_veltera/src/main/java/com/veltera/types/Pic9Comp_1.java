package com.veltera.types;

/** COMP-1 of the short-binary builders: big-endian binary of the given physical length. */
public class Pic9Comp_1 extends PicBinary {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_1(byte[] mem, int offs, int pl, int il, int dl, int[] dimSize, int[] dim, boolean s,
			String name, boolean pComma) {
		super(mem, offs, pl, s, il, dl, dimSize, dim, name, pComma);
	}

	public Pic9Comp_1(CobolVar par, int offs, int pl, int il, int dl, int[] dimSize, int[] dim, boolean s,
			String name, boolean pComma) {
		super(par, offs, pl, s, il, dl, dimSize, dim, name, pComma);
	}
}
