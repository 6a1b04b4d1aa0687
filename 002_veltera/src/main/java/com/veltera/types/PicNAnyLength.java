/*
 * Gives a national item an ANY LENGTH form by routing length, assignment and linking through the
 * PicXAnyLength.Any helper made at construction. When the helper does not handle an assignment,
 * the fixed-length PicN behaviour applies.
 */
package com.veltera.types;

import com.veltera.rts.IPicAnyLength;

/** PIC N ANY LENGTH: see PicXAnyLength. */
public class PicNAnyLength extends PicN implements IPicAnyLength {
	private static final long serialVersionUID = 123L;

	PicXAnyLength.Any any;

	public PicNAnyLength(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(m, offs, l, dimSize, dim, n, pComma, isJust);
		any = PicXAnyLength.Any.init(this);
	}

	public PicNAnyLength(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(p, offs, l, dimSize, dim, n, pComma, isJust);
		any = PicXAnyLength.Any.init(this);
	}

	int getLen() {
		return any.len(this);
	}

	public boolean set(byte[] src, int srcStart, int srcLen, boolean filling) {
		// If the helper takes the assignment it returns true, and this method then returns false;
		// otherwise the ordinary PicN set runs.
		return any.set(this, src, srcStart, srcLen) ? false : super.set(src, srcStart, srcLen, filling);
	}

	public CobolVar link(CobolVar src) {
		// Linking to null uses the inherited behaviour; any real source is linked through the
		// helper.
		return src == null ? super.link(src) : any.link(this, src);
	}

	/**
	 * The method is left empty so linking does not descend into children.
	 */
	protected void linkRecur(CobolVar src) {
	}

	protected boolean dynGroupLink(CobolVar src, int[] srcCurIdxs) {
		return any.dynLink(this, src);
	}
}
