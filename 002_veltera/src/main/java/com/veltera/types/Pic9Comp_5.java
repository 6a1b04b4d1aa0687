package com.veltera.types;

/** COMP-5: binary in the native byte order. */
public class Pic9Comp_5 extends PicNativeBinary {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_5(byte[] mem, int offs, int pl, boolean s, int il, int dl, int[] dimSize, int[] dim,
			String name, boolean pComma, boolean lenInBytes) {
		super(mem, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		this.lenInBytes = lenInBytes;
	}

	public Pic9Comp_5(CobolVar par, int offs, int pl, boolean s, int il, int dl, int[] dimSize, int[] dim,
			String name, boolean pComma, boolean lenInBytes) {
		super(par, offs, pl, s, il, dl, dimSize, dim, name, pComma);
		this.lenInBytes = lenInBytes;
	}

	private Pic9Comp_5(long value) {
		super(value, 4, true, 10, 0, false);
		lenInBytes = true;
	}

	/** A memory-less 4-byte signed literal (results of intrinsic functions such as LENGTH). */
	public static Pic9Comp_5 literal(int value) {
		return new Pic9Comp_5(value);
	}
}
