package com.veltera.types;

/** Zoned decimal of the WP builders: PicDisplay storage, plus the pNum the builders pass. */
public class PicDisplayWP extends PicDisplay {
	private static final long serialVersionUID = 123L;
	final int pNum;

	public PicDisplayWP(byte[] m, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name, int opt,
			boolean sepSign, boolean leadSign, boolean pComma, int pNum) {
		super(m, i, il, dl, s, dimSize, dim, name, opt, sepSign, leadSign, pComma);
		this.pNum = pNum;
	}

	public PicDisplayWP(CobolVar par, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name,
			int opt, boolean sepSign, boolean leadSign, boolean pComma, int pNum) {
		super(par, i, il, dl, s, dimSize, dim, name, opt, sepSign, leadSign, pComma);
		this.pNum = pNum;
	}
}
