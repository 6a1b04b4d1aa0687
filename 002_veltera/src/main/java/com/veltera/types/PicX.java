/*
 * Represents alphanumeric data items, groups and literals on the CobolVar byte storage. The set
 * overloads turn every Java and COBOL source type into bytes or text, and the moveTo overloads
 * dispatch a MOVE according to the destination's class. Numeric sources go through digits, which
 * yields unsigned digit bytes, except for groups, which take the raw bytes. The conversions parse
 * the item's text as a number, and the table and copy helpers narrow CobolVar results back to
 * PicX.
 */
package com.veltera.types;

import com.veltera.rts.ICobolVar;

import java.nio.charset.Charset;

/** Alphanumeric item (PIC X, groups) and alphanumeric literal. */
public class PicX extends CobolVar {
	private static final long serialVersionUID = 123L;

	public PicX(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(m, offs, l, dimSize, dim, n, pComma, isJust);
	}

	public PicX(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(p, offs, l, dimSize, dim, n, pComma, isJust);
	}

	/** A literal of the given bytes. */
	public PicX(byte[] value) {
		super(value);
		// Literals are marked final.
		isFinal = true;
	}

	/** A literal of the given text. */
	public PicX(String value) {
		super(value);
		isFinal = true;
	}

	/** A literal of one character (ALL literals). */
	PicX(int ch) {
		super(ch);
		isFinal = true;
	}

	/** A view on part of another item's memory (reference modification). */
	PicX(MemMan m, int start, int len, boolean dComma) {
		super(m, start, len, dComma);
	}

	public static PicX literal(String str) {
		return new PicX(str);
	}

	/** Category for INITIALIZE ... REPLACING. */
	int category() {
		return ALPHANUMERIC;
	}

	// ---------------------------------------------------------------- set

	public boolean set(String value) {
		return set(value, true);
	}

	public boolean set(Object obj) {
		// Sources are checked in order CobolVar, byte[], CobolNum, then any other object's
		// toString. A null source changes nothing, and the result is always false.
		if (obj instanceof CobolVar)
			internalSet((CobolVar) obj);
		else if (obj instanceof byte[])
			set((byte[]) obj);
		else if (obj instanceof CobolNum)
			set((CobolNum) obj);
		else if (obj != null)
			set(obj.toString());
		return false;
	}

	public boolean set(boolean b) {
		// A boolean is stored as the digit text 1 or 0.
		return set(b ? 1L : 0L);
	}

	public boolean set(byte b) {
		return set((long) b);
	}

	public boolean set(char c) {
		return set(String.valueOf(c), true);
	}

	public boolean set(short s) {
		return set((long) s);
	}

	public boolean set(int i) {
		return set((long) i);
	}

	public boolean set(long l) {
		// The value becomes its decimal text, so -12 is stored as "-12".
		return set(String.valueOf(l), true);
	}

	public boolean set(float f) {
		return set(CobolNum.noo(f));
	}

	public boolean set(double d) {
		return set(CobolNum.noo(d));
	}

	/** MOVE numeric TO alphanumeric: the unsigned digits of the value; a group takes the bytes as they are. */
	protected void set(NumericVar nv) {
		// A group receives the numeric item's stored bytes unchanged instead of its digits.
		if (hasChildren()) {
			set(nv.getMemory(), nv.getOffset(), nv.getLen(), true);
			return;
		}
		byte[] b = digits(nv);
		set(b, 0, b.length, true);
	}

	protected void set(PicX px) {
		set(px.getMemory(), px.getOffset(), px.getLen(), true);
	}

	public void set(PicNumEdit pe) {
		set(pe.getMemory(), pe.getOffset(), pe.getLen(), true);
	}

	/** The digits (integer and decimal, no sign, no point) of a numeric item as alphanumeric bytes. */
	static byte[] digits(NumericVar nv) {
		int n = nv.intLength() + nv.scale();
		// n counts integer plus decimal digits, so PIC 9(3)V99 gives 5. Items without digit
		// positions and floating types fall back to their text in the item encoding.
		if (n <= 0 || nv.num().getType() >= CobolNum.DOUBLE_TYPE) {
			String s = nv.toString();
			return s.getBytes(Charset.forName(encoding));
		}
		byte[] b = new byte[n];
		nv.num().toCobolByteArray(b, n);
		return b;
	}

	void internalSet(CobolVar cv) {
		// SPACE and ZERO are filled directly; any other source decides the move through its own
		// moveTo.
		switch (cv.getFigurativeType()) {
		case FIG_SPACE:
			setSpace();
			break;
		case FIG_ZERO:
			setAllZero();
			break;
		default:
			cv.moveTo(this);
		}
	}

	void updateMemory(byte[] mem) {
	}

	public void defaultInitialize() {
		setSpace();
	}

	protected void initialize(int[] categories, CobolVar[] src) {
		// The comparison with ALL_TO_VALUE is by reference. With a source list, only the first
		// entry whose category matches is moved; with no source, the item becomes spaces through
		// defaultInitialize.
		if (categories == ALL_TO_VALUE && dynValue != null)
			setValue(dynValue);
		else if (src != null) {
			for (int i = 0; i < categories.length; i++) {
				if (categories[i] == category()) {
					src[i].moveTo(this);
					break;
				}
			}
		} else
			defaultInitialize();
	}

	// ---------------------------------------------------------------- move

	public CobolVar moveTo(PicX dest) {
		dest.set(this);
		return this;
	}

	/** MOVE alphanumeric TO numeric: the content is read as a number (NumericVar.setBytes). */
	public CobolVar moveTo(NumericVar dest) {
		dest.setBytes(getMemory(), getOffset(), getLen());
		return this;
	}

	public CobolVar moveTo(PicN dest) {
		dest.set(this);
		return this;
	}

	public CobolVar moveTo(PicNumEdit dest) {
		dest.set(this);
		return this;
	}

	// ---------------------------------------------------------------- compare

	/** Alphanumeric comparison with a numeric item: its digits, shorter operand padded with spaces. */
	public int compareTo(NumericVar num) {
		// A group compares against the numeric item's raw bytes, and an elementary item against
		// its digits.
		if (hasChildren())
			return compareTo(num.getMemory(), num.getOffset(), num.getLen());
		byte[] b = digits(num);
		return compareTo(b, 0, b.length);
	}

	public int compareTo(NumericVar num, int[] collSeq) {
		if (hasChildren())
			return compareTo(num.getMemory(), num.getOffset(), num.getLen(), collSeq);
		byte[] b = digits(num);
		return compareTo(b, 0, b.length, collSeq);
	}

	int internalCompare(ICobolVar cv) {
		// The operands are swapped, so the result is negated to keep this item on the left.
		return -((CobolVar) cv).compareTo(this);
	}

	// ---------------------------------------------------------------- conversions

	public boolean toboolean() {
		return tolong() != 0;
	}

	public byte tobyte() {
		// Returns the first raw byte, or 0 for an empty item.
		return getLen() > 0 ? getMemory()[getOffset()] : 0;
	}

	public char tochar() {
		String s = toString();
		return s.length() > 0 ? s.charAt(0) : 0;
	}

	public short toshort() {
		// The cast keeps the low 16 bits, so "70000" becomes 4464.
		return (short) tolong();
	}

	public int toint() {
		return (int) tolong();
	}

	public long tolong() {
		// The text is parsed with the item's decimal-point setting.
		return CobolNum.get(toString(), isDecPointComma).longValue();
	}

	public float tofloat() {
		return (float) todouble();
	}

	public double todouble() {
		return CobolNum.get(toString(), isDecPointComma).doubleValue();
	}

	// ---------------------------------------------------------------- tables, copies

	public PicX at(int idx) {
		return (PicX) intAt(idx);
	}

	public PicX at(int[] idxs) {
		return (PicX) intAt(idxs);
	}

	public PicX atNC(int idx) {
		return (PicX) intAtNC(idx);
	}

	public PicX atNC(int[] idxs) {
		return (PicX) intAtNC(idxs);
	}

	public PicX setDepending(CobolVar by) {
		return (PicX) intSetDepending(by);
	}

	public PicX byVal() {
		// Only a flag is set, and the same object is returned so calls can chain.
		byValue = true;
		return this;
	}

	public PicX byRef() {
		byValue = false;
		return this;
	}

	public PicX copy() {
		return (PicX) intCopy();
	}

	public PicX offs(int offs) {
		return (PicX) intOffs(offs);
	}

	public PicX offsNC(int offs) {
		return (PicX) intOffsNC(offs);
	}
}
