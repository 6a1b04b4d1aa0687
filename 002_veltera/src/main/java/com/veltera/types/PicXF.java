package com.veltera.types;

/** Alphanumeric item declared for fast access (Factory.getVarAlphaFast); behaves as PicX. */
public class PicXF extends PicX {
	private static final long serialVersionUID = 123L;

	public PicXF(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(m, offs, l, dimSize, dim, n, pComma, isJust);
	}

	public PicXF(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(p, offs, l, dimSize, dim, n, pComma, isJust);
	}
}
