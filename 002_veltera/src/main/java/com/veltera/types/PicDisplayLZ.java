package com.veltera.types;

/** Zoned decimal of the LZ builders; same storage as PicDisplay (leading spaces already read as zeros). */
public class PicDisplayLZ extends PicDisplay {
	private static final long serialVersionUID = 123L;

	public PicDisplayLZ(byte[] m, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name, int opt,
			boolean sepSign, boolean leadSign, boolean pComma) {
		super(m, i, il, dl, s, dimSize, dim, name, opt, sepSign, leadSign, pComma);
	}

	public PicDisplayLZ(CobolVar par, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name,
			int opt, boolean sepSign, boolean leadSign, boolean pComma) {
		super(par, i, il, dl, s, dimSize, dim, name, opt, sepSign, leadSign, pComma);
	}
}
