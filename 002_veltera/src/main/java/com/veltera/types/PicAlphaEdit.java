package com.veltera.types;

/** Alphanumeric-edited item: the picture's B, 0 and / are inserted, X, A and 9 take the value's characters. */
public class PicAlphaEdit extends PicX {
	private static final long serialVersionUID = 123L;
	private static final byte SLASH = CobolVar.getEncByte("/");

	/** The picture with repetitions written out: "X(3)B9" is "XXXB9". */
	final char[] pic;

	public PicAlphaEdit(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma) {
		super(m, offs, l, dimSize, dim, n, pComma, false);
		pic = PicNumEdit.expand(picture, '\0');
	}

	public PicAlphaEdit(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma) {
		super(p, offs, l, dimSize, dim, n, pComma, false);
		pic = PicNumEdit.expand(picture, '\0');
	}

	int category() {
		return ALPHANUMERIC_EDITED;
	}

	public boolean set(byte[] src, int srcStart, int srcLen, int destLen, boolean filling) {
		byte[] e = new byte[pic.length];
		for (int i = 0, j = srcStart, end = srcStart + srcLen; i < pic.length; i++) {
			char c = pic[i];
			e[i] = c == 'B' ? fill : c == '0' ? EncBytes.C_0 : c == '/' ? SLASH : j < end ? src[j++] : fill;
		}
		return super.set(e, 0, e.length, destLen, filling);
	}

	public void setSpace() {
		set("", true);
	}
}
