/*
 * Builds DBCS-edited text from a picture, two bytes per symbol. B, 0 and / insert fixed
 * double-byte characters, and every other symbol takes the next pair of source bytes. The edited
 * buffer is then stored through PicG.
 */
package com.veltera.types;

/** DBCS-edited item: the picture's B, 0 and / insert double-byte space, zero and slash, G takes the value's characters. */
public class PicAlphaEditG extends PicG {
	private static final long serialVersionUID = 123L;
	private static final byte[] SLASH = Dbcs.toBytes('\uff0f');

	private final char[] pic;

	public PicAlphaEditG(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma) {
		super(m, offs, l, dimSize, dim, n, pComma, false);
		pic = PicNumEdit.expand(picture, '\0');
	}

	public PicAlphaEditG(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma) {
		super(p, offs, l, dimSize, dim, n, pComma, false);
		pic = PicNumEdit.expand(picture, '\0');
	}

	int category() {
		return ALPHANUMERIC_EDITED;
	}

	public boolean set(byte[] src, int srcStart, int srcLen, boolean filling) {
		// Each expanded picture symbol occupies two bytes in the edited result.
		byte[] e = new byte[pic.length * 2];
		for (int i = 0, j = srcStart, end = srcStart + srcLen; i < pic.length; i++) {
			char c = pic[i];
			// A source character is taken only while two bytes remain, so a lone trailing byte is
			// dropped and the position is filled instead.
			byte[] d = c == 'B' ? Dbcs.fillBA : c == '0' ? Dbcs.zeroBA : c == '/' ? SLASH
					: j + 1 < end ? new byte[] { src[j++], src[j++] } : Dbcs.fillBA;
			e[2 * i] = d[0];
			e[2 * i + 1] = d[1];
		}
		// The edited buffer already has the full picture width, so the parent only applies its own
		// fitting to it.
		return super.set(e, 0, e.length, filling);
	}

	public void setSpace() {
		set("", true);
	}
}
