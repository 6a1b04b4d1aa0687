package com.veltera.types;

/** COMP-N: binary in the native byte order; the value may use the whole byte capacity. */
public class Pic9Comp_N extends PicNativeBinary {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_N(byte[] mem, int offs, int pl, int il, int dl, int[] dimSize, int[] dim, boolean s,
			String name, boolean pComma) {
		super(mem, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public Pic9Comp_N(CobolVar par, int offs, int pl, int il, int dl, int[] dimSize, int[] dim, boolean s,
			String name, boolean pComma) {
		super(par, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
