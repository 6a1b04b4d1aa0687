package com.veltera.types;

/** Zoned decimal of the WP builders: PicDisplay storage; the pNum the builders pass is not used. */
public class PicDisplayWP extends PicDisplay {
	private static final long serialVersionUID = 123L;

	public PicDisplayWP(byte[] m, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name, int opt,
			boolean sepSign, boolean leadSign, boolean pComma, int pNum) {
		super(m, i, il, dl, s, dimSize, dim, name, opt, sepSign, leadSign, pComma);
	}

	public PicDisplayWP(CobolVar par, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name,
			int opt, boolean sepSign, boolean leadSign, boolean pComma, int pNum) {
		super(par, i, il, dl, s, dimSize, dim, name, opt, sepSign, leadSign, pComma);
	}
}
