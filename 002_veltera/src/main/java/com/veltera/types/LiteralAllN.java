/*
 * National counterpart of LiteralAll: a move or comparison first repeats this literal's characters
 * with LiteralAll.rep to the other operand's length in characters. It then uses PicN's ordinary
 * set or compareTo.
 */
package com.veltera.types;

import com.veltera.rts.ICobolVar;

/** National ALL literal: its characters repeated over the whole length of the other operand. */
public class LiteralAllN extends PicN {
	private static final long serialVersionUID = 123L;

	public LiteralAllN(String value) {
		super(value);
	}

	public LiteralAllN(byte[] value) {
		super(value);
	}

	public boolean isAll() {
		return true;
	}

	public CobolVar moveTo(PicN dest) {
		dest.set(LiteralAll.rep(toString(), dest.getLength()), true);
		return this;
	}

	public CobolVar moveTo(PicX dest) {
		if (dest instanceof PicN)
			return moveTo((PicN) dest);
		dest.set(LiteralAll.rep(toString(), dest.getLen()), true);
		return this;
	}

	public int compareTo(CobolVar val) {
		// The repeated text is as long as val's text, so "AB" against a 3-character item compares
		// "ABA" with it.
		return new PicN(LiteralAll.rep(toString(), val.toString().length())).compareTo(val);
	}

	public int compareTo(PicN val) {
		return compareTo((CobolVar) val);
	}

	public int compareTo(CobolVar val, int[] collSeq) {
		return compareTo(val);
	}

	int internalCompare(ICobolVar cv) {
		return compareTo((CobolVar) cv);
	}
}
