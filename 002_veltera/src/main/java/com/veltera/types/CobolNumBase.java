/*
 * Implements CobolNum's arithmetic, comparison, conversion and byte encoding for its subclasses on
 * top of two hooks: bigDecimalValue gives the exact value and put stores a new one. A binary
 * operation picks its path from the operand types. Two LONG_TYPE operands use CobolNum's long
 * helpers, a DOUBLE_TYPE or FLOAT_TYPE operand goes through double, and other mixes go through
 * BigCobolDec or BigDecimal. The in-place operations such as addToMe compute a new number with the
 * matching binary operation and copy it back with set, so the subclass's put decides how the
 * result is fitted.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Memory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Shared implementation of the CobolNum operations: mixed operands go through BigDecimal
 * (or double when a floating operand is involved); two LONG_TYPE operands use CobolNum's long paths.
 * A subclass supplies the exact value (bigDecimalValue) and how to store a new one (put).
 */
abstract class CobolNumBase extends CobolNum {
	private static final long serialVersionUID = 123L;

	/**
	 * t is the representation type code kept by CobolNum, which the operations below test to
	 * choose a path.
	 */
	CobolNumBase(byte t) {
		super(t);
	}

	/** Stores v in this number's own representation. */
	abstract void put(BigDecimal v, boolean rounding);

	/**
	 * True for the two floating types, which make arithmetic go through double instead of exact
	 * decimal.
	 */
	static boolean fp(CobolNum n) {
		return n.type == DOUBLE_TYPE || n.type == FLOAT_TYPE;
	}

	/**
	 * Only a floating number can be NaN or infinite, so fixed-point numbers are finite here. When
	 * this is false, set skips the store and isOverflow reports overflow.
	 */
	static boolean finite(CobolNum n) {
		return !fp(n) || !(Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue()));
	}

	/**
	 * The result stays single-precision only when both operands are FLOAT_TYPE. A float mixed with
	 * a double, or any floating operand mixed with a fixed one, gives a CobolDouble.
	 */
	static CobolNum fpResult(CobolNum a, CobolNum b, double r) {
		return a.type == FLOAT_TYPE && b.type == FLOAT_TYPE ? new CobolFloat((float) r) : new CobolDouble(r);
	}

	/** A new fixed-point number holding v: CobolVP18 when it fits in 18 digits, else CobolVP31. */
	static CobolNum of(BigDecimal v) {
		// Precision counts every digit of the unscaled value, so 123.45 (precision 5, scale 2)
		// becomes CobolVP18(12345, 2). A negative scale, as in 1E+20, always goes to CobolVP31
		// even when the number is short.
		if (v.precision() <= MAX_LN_DIGITS && v.scale() >= 0)
			return new CobolVP18(v.unscaledValue().longValue(), v.scale());
		return new CobolVP31(v);
	}

	/** DISPLAY form: no leading zero before the point ("-.5"), all scale decimals kept. */
	static String format(BigDecimal v) {
		// toPlainString never uses exponent notation, so 1E+3 gives "1000". Only a leading "0." is
		// replaced: "-0.50" becomes "-.50" and "0.5" becomes ".5", while "10.5" is left as it is.
		String s = v.toPlainString();
		if (s.startsWith("0.") || s.startsWith("-0."))
			s = s.replaceFirst("0\\.", ".");
		return s;
	}

	/**
	 * These are the digits without the decimal point: 1.50 gives 150, which the byte encoders
	 * below write out.
	 */
	BigInteger unscaled() {
		return bigDecimalValue().unscaledValue();
	}

	/**
	 * Stores nLong × 10^-nScale, so set(150, 2, ..) stores 1.50. The subclass's put applies the
	 * rounding flag.
	 */
	public CobolNum set(long nLong, int nScale, boolean rounding) {
		put(BigDecimal.valueOf(nLong, nScale), rounding);
		return this;
	}

	public CobolNum set(BigCobolDec val) {
		put(val.bigDecimalValue(), false);
		return this;
	}

	/**
	 * NaN and infinity are ignored and leave the value unchanged. Float.toString gives the
	 * shortest decimal that reads back as the same float, so 0.1f stores 0.1 and not its long
	 * binary expansion.
	 */
	public CobolNum set(float val) {
		if (!Float.isNaN(val) && !Float.isInfinite(val))
			put(new BigDecimal(Float.toString(val)), false);
		return this;
	}

	/**
	 * Same as the float case: Double.toString keeps 0.1 as 0.1 instead of its exact binary value.
	 */
	public CobolNum set(double val) {
		if (!Double.isNaN(val) && !Double.isInfinite(val))
			put(new BigDecimal(Double.toString(val)), false);
		return this;
	}

	public CobolNum set(CobolNum val, boolean rounding, boolean truncate) {
		// Setting a number from itself is skipped. A NaN or infinite floating source is also
		// skipped, which keeps the old value.
		if (val != this && finite(val))
			put(val.bigDecimalValue(), rounding);
		return this;
	}

	public CobolNum add(CobolNum val) {
		// addLn receives both unscaled longs with their scales. Otherwise a floating operand makes
		// the sum a double, and fixed operands are added exactly in BigCobolDec.
		if (type == LONG_TYPE && val.type == LONG_TYPE)
			return addLn(lnUnscValue, scale(), val.lnUnscValue, val.scale());
		if (fp(this) || fp(val))
			return fpResult(this, val, doubleValue() + val.doubleValue());
		return addBd(bigCobDecValue(), val.bigCobDecValue());
	}

	public CobolNum subtract(CobolNum val) {
		// Subtraction reuses the addition paths by negating the second operand: its unscaled long
		// on the long path, or its BigCobolDec multiplied by -1 on the exact path.
		if (type == LONG_TYPE && val.type == LONG_TYPE)
			return addLn(lnUnscValue, scale(), -val.lnUnscValue, val.scale());
		if (fp(this) || fp(val))
			return fpResult(this, val, doubleValue() - val.doubleValue());
		return addBd(bigCobDecValue(), val.bigCobDecValue().multiply(BigCobolDec.valueOf(-1, 0)));
	}

	/**
	 * noo(1, 0) is the integer 1, so this goes through the same type dispatch as add.
	 */
	public CobolNum add1() {
		return add(noo(1, 0));
	}

	public CobolNum subtract1() {
		return subtract(noo(1, 0));
	}

	public CobolNum multiply(CobolNum val) {
		// Two long operands use multiplyLn, and every other combination goes to multiply36.
		if (type == LONG_TYPE && val.type == LONG_TYPE)
			return multiplyLn(lnUnscValue, scale(), val.lnUnscValue, val.scale());
		return multiply36(val);
	}

	public CobolNum multiply36(CobolNum val) {
		// Skips the long path: a floating operand gives a double product, and otherwise
		// BigCobolDec multiplies exactly.
		if (fp(this) || fp(val))
			return fpResult(this, val, doubleValue() * val.doubleValue());
		return multiplyBd(bigCobDecValue(), val.bigCobDecValue());
	}

	public CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale, boolean rounding) {
		// There are four paths: both long, both float (divided in float), one floating (double),
		// or exact decimal. checkdivbyzero, scale and rounding are passed unchanged to the chosen
		// helper.
		if (type == LONG_TYPE && val.type == LONG_TYPE)
			return divideLn(checkdivbyzero, lnUnscValue, scale(), val.lnUnscValue, val.scale(), scale, rounding);
		if (type == FLOAT_TYPE && val.type == FLOAT_TYPE)
			return divideFloat(checkdivbyzero, floatValue(), val.floatValue(), scale, rounding);
		if (fp(this) || fp(val))
			return divideDouble(checkdivbyzero, doubleValue(), val.doubleValue(), scale, rounding);
		return divideBd(checkdivbyzero, bigCobDecValue(), val.bigCobDecValue(), scale, rounding);
	}

	/**
	 * The short and int overloads widen to long and share the long versions below.
	 */
	public void addToMe(short value) {
		addToMe((long) value);
	}

	public void subFromMe(short value) {
		subFromMe((long) value);
	}

	public void multiplyByMe(short value) {
		multiplyByMe((long) value);
	}

	public void divideIntoMe(boolean checkdivbyzero, short value) {
		divideIntoMe(checkdivbyzero, (long) value);
	}

	public void addToMe(int value) {
		addToMe((long) value);
	}

	public void subFromMe(int value) {
		subFromMe((long) value);
	}

	public void multiplyByMe(int value) {
		multiplyByMe((long) value);
	}

	public void divideIntoMe(boolean checkdivbyzero, int value) {
		divideIntoMe(checkdivbyzero, (long) value);
	}

	/**
	 * Each in-place operation builds the integer noo(value, 0), computes the result with the
	 * binary operation and copies it back with set, without rounding.
	 */
	public void addToMe(long value) {
		set(add(noo(value, 0)), false, false);
	}

	public void subFromMe(long value) {
		set(subtract(noo(value, 0)), false, false);
	}

	public void multiplyByMe(long value) {
		set(multiply(noo(value, 0)), false, false);
	}

	public void divideIntoMe(boolean checkdivbyzero, long value) {
		set(divide(checkdivbyzero, noo(value, 0)), false, false);
	}

	/**
	 * Delegates with a zero divisor, so the division helper's checkdivbyzero handling decides the
	 * outcome.
	 */
	public void divideIntoMeByZero(boolean checkdivbyzero) {
		divideIntoMe(checkdivbyzero, 0L);
	}

	public int compareTo(CobolNum val) {
		// Compares by value, not by representation. 1.50 and 1.5 compare equal because
		// BigDecimal.compareTo ignores scale. With a floating operand, Double.compare puts NaN
		// above every other value and -0.0 below 0.0.
		if (type == LONG_TYPE && val.type == LONG_TYPE)
			return compareLn(lnUnscValue, scale(), val.lnUnscValue, val.scale());
		if (fp(this) || fp(val))
			return Double.compare(doubleValue(), val.doubleValue());
		return bigDecimalValue().compareTo(val.bigDecimalValue());
	}

	/**
	 * unscaled and scale describe a value as in set, so compareTo(150, 2) compares with 1.50.
	 */
	public int compareTo(long unscaled, int scale) {
		return compareTo(noo(unscaled, scale));
	}

	/**
	 * Returns the unscaled digits as a long and ignores the scale. BigInteger.longValue keeps only
	 * the low 64 bits when the value does not fit.
	 */
	public long getUnscaledLong() {
		return unscaled().longValue();
	}

	public long getUnscaledLong(boolean[] err) {
		BigInteger u = unscaled();
		// A value needing more than 63 bits plus a sign is not a long: err[0] is set and the low
		// 64 bits are still returned. err is only set to true here and is never cleared.
		if (u.bitLength() > 63)
			err[0] = true;
		return u.longValue();
	}

	public void toBinaryByteArray(byte[] buf, int offset, int length) {
		// toByteArray gives the shortest two's-complement big-endian form. It is right-aligned in
		// length bytes, and the higher bytes get 0xFF for a negative value or 0 otherwise. For
		// example, -2 is {0xFE}, which becomes {0xFF, 0xFE} with length 2. A longer b keeps only
		// its low length bytes.
		byte[] b = unscaled().toByteArray();
		for (int i = 0; i < length; i++) {
			// j indexes b from its right end. While j is negative the position lies above b's
			// bytes and takes the sign fill.
			int j = b.length - length + i;
			buf[offset + i] = j >= 0 ? b[j] : (byte) (b[0] < 0 ? 0xFF : 0);
		}
	}

	public void toBinaryByteArray(Memory mem, int offset, int length) {
		// Encodes into a temporary array first, then copies the bytes into mem at offset with
		// Memory.set.
		byte[] tmp = new byte[length];
		toBinaryByteArray(tmp, 0, length);
		mem.set(offset, tmp, 0, length);
	}

	public void setSizeDigit(int size, int digits) {
		// Keeps only the integer digits below 10^size: 12345.67 with size 3 becomes 345.67.
		// BigDecimal.remainder keeps the sign, so -12345.67 becomes -345.67. A negative size
		// counts as 0.
		put(bigDecimalValue().remainder(BigDecimal.TEN.pow(Math.max(size, 0))), false);
	}

	public void setSizeByteUnsigned(int size) {
		// Wraps the unscaled value to size bytes, unsigned. mod always returns 0..2^(8*size)-1, so
		// with size 1 an unscaled -1 becomes 255 and 300 becomes 44. The scale is kept.
		put(new BigDecimal(unscaled().mod(BigInteger.ONE.shiftLeft(8 * size)), scale()), false);
	}

	public void setSizeByteSigned(int size) {
		// Does a signed wrap by adding half before the mod and subtracting it after, which maps
		// into -half..half-1. With size 1, 200 becomes -56 and -129 becomes 127.
		BigInteger half = BigInteger.ONE.shiftLeft(8 * size - 1);
		put(new BigDecimal(unscaled().add(half).mod(half.shiftLeft(1)).subtract(half), scale()), false);
	}

	public void setScale(int scale, boolean rounding, boolean truncate) {
		// With rounding, 2.345 at scale 2 gives 2.35 (HALF_UP) and -2.345 gives -2.35. Without it,
		// the extra digits are cut off, giving 2.34 and -2.34.
		put(bigDecimalValue().setScale(scale, rounding ? RoundingMode.HALF_UP : RoundingMode.DOWN), rounding);
	}

	public void roundUpIfNeeded(int scaleDiff) {
		// Rounds away the last scaleDiff digits HALF_UP and then restores the original scale with
		// zeros: 1.2350 with scaleDiff 2 becomes 1.24, then 1.2400. For a positive scaleDiff the
		// second setScale only adds zeros, so it needs no rounding mode.
		BigDecimal v = bigDecimalValue();
		put(v.setScale(v.scale() - scaleDiff, RoundingMode.HALF_UP).setScale(v.scale()), false);
	}

	public int precision() {
		// BigDecimal precision counts the unscaled digits, so 0.05 has precision 1 and 100 has 3.
		return bigDecimalValue().precision();
	}

	public int signum() {
		return bigDecimalValue().signum();
	}

	public void negateMe() {
		put(bigDecimalValue().negate(), false);
	}

	public CobolNum negate() {
		// Negates a copy made by noo(this), leaving this number unchanged.
		CobolNum r = noo(this);
		r.negateMe();
		return r;
	}

	/** Multiplies the value by 10^positions keeping the scale (digits moved below it are dropped). */
	public void shift(int positions) {
		// Example: 12.34 shifted by 1 becomes 123.40. Shifted by -1 it becomes 1.234, and DOWN
		// cuts it back to scale 2 as 1.23.
		BigDecimal v = bigDecimalValue();
		put(v.movePointRight(positions).setScale(v.scale(), RoundingMode.DOWN), false);
	}

	public String toString() {
		return format(bigDecimalValue());
	}

	public float floatValue() {
		return bigDecimalValue().floatValue();
	}

	public double doubleValue() {
		return bigDecimalValue().doubleValue();
	}

	/**
	 * The short, int and long conversions drop the fraction toward zero through
	 * BigDecimal.longValue. The casts then keep only the low bits, so 70000 as shortValue is 4464.
	 */
	public int shortValue() {
		return (short) longValue();
	}

	public int intValue() {
		return (int) longValue();
	}

	public long longValue() {
		return bigDecimalValue().longValue();
	}

	/**
	 * Unsigned here means the absolute value of the signed conversion, so -5 gives 5.
	 */
	public int shortValue(boolean signed) {
		return signed ? shortValue() : Math.abs(shortValue());
	}

	public int intValue(boolean signed) {
		return signed ? intValue() : Math.abs(intValue());
	}

	public long longValue(boolean signed) {
		return signed ? longValue() : Math.abs(longValue());
	}

	/**
	 * integerFunc rounds toward negative infinity, so -2.5 gives -3. integerPart below drops the
	 * fraction, so -2.5 gives -2. Both build a new scale-0 number with of.
	 */
	public CobolNum integerFunc() {
		return of(bigDecimalValue().setScale(0, RoundingMode.FLOOR));
	}

	public CobolNum integerPart() {
		return of(bigDecimalValue().setScale(0, RoundingMode.DOWN));
	}

	public BigCobolDec bigCobDecValue() {
		return new BigCobolDec(bigDecimalValue());
	}

	public void toCobolByteArray(byte[] buf, int len, byte[] encodedDigits) {
		// Writes the last len digits of the absolute unscaled value, each mapped through
		// encodedDigits, and drops the sign. Positions to the left of the digits get
		// encodedDigits[0]. For example, 1.23 with len 5 writes the codes for 0,0,1,2,3, and with
		// len 2 only 2,3.
		String d = unscaled().abs().toString();
		for (int i = 0, j = d.length() - len; i < len; i++, j++)
			buf[i] = encodedDigits[j < 0 ? 0 : d.charAt(j) - '0'];
	}

	public int toByteArray(byte[] buf) {
		// Writes the DISPLAY text into buf: '-' and '.' become C_MINUS and C_POINT, and each digit
		// goes through NumericVar.encoded_digits. Returns the number of bytes written, which buf
		// must have room for. -0.5 becomes three codes: minus, point, 5.
		String s = fp(this) && finite(this) ? format(bigDecimalValue()) : toString();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			buf[i] = c == '-' ? C_MINUS : c == '.' ? C_POINT : NumericVar.encoded_digits[c - '0'];
		}
		return s.length();
	}

	public boolean isOverflow(CobolNum dest, int intDigits) {
		// A NaN or infinite value always overflows, and a floating destination never does.
		// Otherwise the magnitude must stay below 10^intDigits: with intDigits 3, 999.99 fits and
		// 1000 does not. A negative intDigits counts as 0.
		if (!finite(this))
			return true;
		return !fp(dest) && bigDecimalValue().abs().compareTo(BigDecimal.TEN.pow(Math.max(intDigits, 0))) >= 0;
	}

	public boolean isOverflowByte(CobolNum dest, int nBytes, boolean signed) {
		// A floating destination never overflows here, and neither does an nBytes of at least
		// factBytesBigInt.length. The value is cut to the destination's scale, and its unscaled
		// digits must then fit nBytes bytes. Signed, the range is -2^(8n-1)..2^(8n-1)-1; unsigned,
		// the magnitude may reach 2^(8n)-1. With nBytes 2 and scale 0, 65535 fits unsigned but
		// 32768 overflows signed.
		if (!finite(this))
			return true;
		if (fp(dest) || nBytes >= factBytesBigInt.length)
			return false;
		BigInteger u = bigDecimalValue().setScale(dest.scale(), RoundingMode.DOWN).unscaledValue();
		BigInteger max = BigInteger.ONE.shiftLeft(signed ? 8 * nBytes - 1 : 8 * nBytes).subtract(BigInteger.ONE);
		return signed ? u.compareTo(max) > 0 || u.compareTo(max.negate().subtract(BigInteger.ONE)) < 0 : u.abs().compareTo(max) > 0;
	}
}
