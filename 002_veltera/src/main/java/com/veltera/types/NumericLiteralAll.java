/*
 * Makes an ALL numeric literal a final NumericVar whose memory holds its digits and whose cached
 * value is set once, in the constructor. Its cache and memory updates do nothing, so numeric use
 * always reads that stored value. Moves to and comparisons with alphanumeric items walk the byte
 * array lit, indexed modulo its length, across the other item. National items get the same
 * repetition as text.
 */
package com.veltera.types;

/**
 * ALL numeric literal (and the figurative ZERO): numerically it is its value; moved to or compared
 * with a non-numeric item its digits repeat over the whole length of that item.
 */
public class NumericLiteralAll extends NumericVar {
	private static final long serialVersionUID = 123L;
	/**
	 * Holds the literal's digit bytes, il + dl of them but at least one, built the same way as the
	 * item's own memory.
	 */
	private final byte[] lit;

	public NumericLiteralAll(long value, int il, int dl, boolean pComma) {
		// The item is signed only when value is negative. Its length is the digit count, and at
		// least 1 even when il + dl is 0.
		super(digits(value, Math.max(1, il + dl)), 0, il, dl, value < 0, Math.max(1, il + dl), null, null,
				"$all$", pComma);
		lit = digits(value, Math.max(1, il + dl));
		// value is the unscaled number, so value 5 with dl 1 is 0.5.
		theValue.set(value, dl);
		isFinal = true;
	}

	private static byte[] digits(long value, int n) {
		byte[] b = new byte[n];
		// Writes the digits of value right-aligned in n bytes through the two-argument
		// toCobolByteArray.
		CobolNum.noo(value, 0).toCobolByteArray(b, n);
		return b;
	}

	void updateCache(byte[] mem, CobolNum val) {
	}

	void updateMemory(byte[] mem, CobolNum val) {
	}

	void updateMemory(byte[] mem) {
	}

	public void defaultInitialize() {
	}

	private String repeated(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++)
			sb.append((char) lit[i % lit.length]);
		return sb.toString();
	}

	@Override
	public CobolVar moveTo(PicX dest) {
		if (dest instanceof PicN)
			return moveTo((PicN) dest);
		// A final destination is left unchanged.
		if (!dest.isFinal) {
			byte[] m = dest.getMemory();
			for (int i = 0, o = dest.getOffset(), n = dest.getLen(); i < n; i++)
				m[o + i] = lit[i % lit.length];
		}
		return this;
	}

	@Override
	public CobolVar moveTo(PicN dest) {
		dest.set(repeated(dest.getLength()), true);
		return this;
	}

	@Override
	public CobolVar moveTo(CobolVar dest) {
		if (dest instanceof NumericVar)
			return moveTo((NumericVar) dest);
		if (dest instanceof PicN)
			return moveTo((PicN) dest);
		return moveTo((PicX) dest);
	}

	@Override
	public int compareTo(CobolVar val) {
		return compareTo(val, null);
	}

	@Override
	public int compareTo(CobolVar val, int[] collSeq) {
		if (val instanceof NumericVar)
			return compareTo((NumericVar) val);
		if (val instanceof PicN)
			return compareTo((PicN) val);
		byte[] m = val.getMemory();
		for (int i = 0, o = val.getOffset(), n = val.getLen(); i < n; i++) {
			int a = lit[i % lit.length] & 0xFF, b = m[o + i] & 0xFF;
			// Bytes compare unsigned, or by their collating-sequence weights when collSeq is
			// given. The first difference is returned as it is, so only its sign carries meaning.
			int d = collSeq == null ? a - b : collSeq[a] - collSeq[b];
			if (d != 0)
				return d;
		}
		return 0;
	}

	@Override
	public int compareTo(PicN val) {
		String s = val.toString();
		// String.compareTo orders the two texts by char values, and the repeated text matches
		// val's length.
		return repeated(s.length()).compareTo(s);
	}

	@Override
	public int compareTo(PicN val, int[] collSeq) {
		return compareTo(val);
	}
}
