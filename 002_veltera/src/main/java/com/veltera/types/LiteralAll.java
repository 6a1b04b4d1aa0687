/*
 * Treats a figurative or ALL literal as a PicX whose bytes are repeated to the other operand's
 * length. A move or comparison first builds that repeated form: rep over bytes for alphanumeric
 * and numeric operands, rep over text for national (PicN) ones. It then uses the ordinary set,
 * byte copy or byte comparison. Comparisons handed to the other operand negate its result, so the
 * sign stays relative to this literal.
 */
package com.veltera.types;

import com.veltera.rts.ICobolVar;

/** ALL literal (and QUOTE, ALL SPACE, HIGH/LOW-VALUE): the value repeated over the whole length of the other operand. */
public class LiteralAll extends PicX {
	private static final long serialVersionUID = 123L;

	public LiteralAll(String value) {
		super(value);
	}

	public LiteralAll(byte[] value) {
		super(value);
	}

	/** The literal's bytes repeated over len bytes. */
	byte[] rep(int len) {
		// Example: the literal "AB" with len 5 gives A B A B A. An empty literal leaves all len
		// bytes zero.
		byte[] m = getMemory(), b = new byte[len];
		int o = getOffset(), l = getLen();
		for (int i = 0; i < len && l > 0; i++)
			b[i] = m[o + i % l];
		return b;
	}

	/** The text s repeated over n characters. */
	static String rep(String s, int n) {
		// Builds one copy more than needed and cuts the result to n, so "AB" with n 5 gives
		// "ABABA". An empty s or an n of 0 or less gives "".
		return s.isEmpty() || n <= 0 ? "" : s.repeat(n / s.length() + 1).substring(0, n);
	}

	public boolean isAll() {
		return true;
	}

	public CobolVar moveTo(PicX dest) {
		// A PicN needs characters instead of bytes, so it goes to the text version.
		if (dest instanceof PicN)
			return moveTo((PicN) dest);
		byte[] b = rep(dest.getLen());
		dest.set(b, 0, b.length, true);
		return this;
	}

	public CobolVar moveTo(PicN dest) {
		dest.set(rep(toString(), dest.getLength()), true);
		return this;
	}

	public CobolVar moveTo(NumericVar dest) {
		byte[] b = rep(dest.getLen());
		dest.setBytes(b, 0, b.length);
		return this;
	}

	public CobolVar moveTo(CobolVar dest) {
		// A final destination, such as another literal, is not written.
		if (dest.isFinal())
			return dest;
		byte[] b = rep(dest.getLen());
		System.arraycopy(b, 0, dest.getMemory(), dest.getOffset(), b.length);
		return this;
	}

	public int compareTo(CobolVar val) {
		// val.compareTo(x) orders val against x, and the minus sign turns that into this literal
		// against val.
		if (val instanceof PicN)
			return -val.compareTo((CobolVar) new PicX(rep(toString(), val.getLength())));
		if (val instanceof PicG)
			return compareTo((PicG) val);
		int n = val.getLen();
		return compareTo(rep(n), 0, n, val.getMemory(), val.getOffset(), n);
	}

	public int compareTo(PicG val) {
		// With a figurative type set, the PicG item compares against the literal itself and not a
		// repeated copy.
		if (getFigurativeType() != FIG_NONE)
			return -val.compareTo((CobolVar) this);
		return -val.compareTo((CobolVar) new PicX(rep(val.getLen())));
	}

	public int compareTo(CobolVar val, int[] collSeq) {
		int n = val.getLen();
		return -val.compareTo(rep(n), 0, n, collSeq);
	}

	public int compareTo(NumericVar num) {
		// The numeric item is compared through the bytes that digits(num) returns, against the
		// literal repeated to the same length.
		byte[] d = digits(num);
		return compareTo(rep(d.length), 0, d.length, d, 0, d.length);
	}

	public int compareTo(NumericVar num, int[] collSeq) {
		byte[] d = digits(num);
		return -new PicX(d).compareTo(rep(d.length), 0, d.length, collSeq);
	}

	int internalCompare(ICobolVar cv) {
		return cv instanceof NumericVar ? compareTo((NumericVar) cv) : compareTo((CobolVar) cv);
	}
}
