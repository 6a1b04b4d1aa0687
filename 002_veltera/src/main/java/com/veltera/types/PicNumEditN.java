/*
 * Stores numeric-edited text as UTF-16. PicNumEdit produces the edited string, and set(String,
 * boolean) here encodes it at two bytes per character, so the character capacity is half the byte
 * length. toString decodes those bytes back.
 */
package com.veltera.types;

/** National numeric-edited item: the edited text is stored as UTF-16, two bytes a character. */
public class PicNumEditN extends PicNumEdit {
	private static final long serialVersionUID = 123L;

	public PicNumEditN(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, String picture,
			boolean pComma) {
		super(m, offs, l, dimSize, dim, n, picture, pComma);
	}

	public PicNumEditN(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, String picture,
			boolean pComma) {
		super(p, offs, l, dimSize, dim, n, picture, pComma);
	}

	public PicNumEditN(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, String picture,
			boolean pComma, boolean blankWhenZero, char currChar) {
		super(m, offs, l, dimSize, dim, n, picture, pComma, blankWhenZero, currChar);
	}

	public PicNumEditN(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, String picture,
			boolean pComma, boolean blankWhenZero, char currChar) {
		super(p, offs, l, dimSize, dim, n, picture, pComma, blankWhenZero, currChar);
	}

	@Override
	public boolean set(String value, boolean filling) {
		StringBuilder sb = new StringBuilder(value);
		// getLen() counts bytes, so a 10-byte item holds 5 characters, and filling pads up to that
		// count.
		while (filling && sb.length() < getLen() / 2)
			sb.append(' ');
		// Text longer than the capacity is cut at the right.
		int n = Math.min(sb.length(), getLen() / 2);
		byte[] b = UTFEndian.noo().charToByte(sb.toString().toCharArray(), new byte[2 * n], 0, n);
		// Filling is passed as false because the padding to full width was already done here.
		return set(b, 0, b.length, false);
	}

	@Override
	public String toString() {
		// Decoding must use the same UTF-16 order as set so the edited text round-trips.
		return new String(UTFEndian.noo().byteToChar(getMemory(), getOffset(), getLen()));
	}
}
