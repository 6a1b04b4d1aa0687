/*
 * Builds national-edited text by walking the expanded picture. B becomes a space, 0 and / stay as
 * themselves, and other symbols take the next source character. The result is re-encoded at two
 * bytes per character and stored through PicN.
 */
package com.veltera.types;

/** National-edited item: the picture's B, 0 and / are inserted, N takes the value's characters. */
public class PicAlphaEditN extends PicN {
	private static final long serialVersionUID = 123L;

	private final char[] pic;

	public PicAlphaEditN(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma) {
		super(m, offs, l, dimSize, dim, n, pComma, false);
		pic = PicNumEdit.expand(picture, '\0');
	}

	public PicAlphaEditN(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma) {
		super(p, offs, l, dimSize, dim, n, pComma, false);
		pic = PicNumEdit.expand(picture, '\0');
	}

	int category() {
		return ALPHANUMERIC_EDITED;
	}

	public boolean set(byte[] src, int srcStart, int srcLen, boolean filling) {
		// Decoding the source to chars first lets each picture symbol consume one whole character
		// rather than one byte.
		char[] s = byteToChar(src, srcStart, srcLen), e = new char[pic.length];
		for (int i = 0, j = 0; i < pic.length; i++) {
			char c = pic[i];
			// Once the source runs out, the remaining character positions become spaces.
			e[i] = c == 'B' ? ' ' : c == '0' || c == '/' ? c : j < s.length ? s[j++] : ' ';
		}
		// The chars are encoded at two bytes each, so the buffer is sized e.length * 2.
		byte[] b = charToByte(e, new byte[e.length * 2], 0, e.length);
		return super.set(b, 0, b.length, filling);
	}

	public void setSpace() {
		set("", true);
	}
}
