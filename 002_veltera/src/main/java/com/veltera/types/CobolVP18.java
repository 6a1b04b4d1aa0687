/*
 * Stores a fixed-point number as a long unscaled value and an int scale, so value = lnUnscValue ×
 * 10^-scale. Most operations read these two fields through CobolNum's long helpers. When the scale
 * or size is outside those helpers' range, they fall back to the BigDecimal versions in
 * CobolNumBase. put is the path by which BigDecimal results come back into the long form.
 */
package com.veltera.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/** Fixed-point number of up to 18 digits: unscaled value in lnUnscValue, plus a scale. */
public class CobolVP18 extends CobolNumBase {
	private static final long serialVersionUID = 123L;
	/**
	 * 10^18, the modulus put uses to keep the low 18 digits.
	 */
	private static final BigInteger TEN18 = BigInteger.TEN.pow(MAX_LN_DIGITS);
	/**
	 * put never leaves a negative scale, but both set methods store the scale as given, so several
	 * methods check for scale < 0.
	 */
	private int scale;

	public CobolVP18(long unscaled, int scale) {
		super(LONG_TYPE);
		lnUnscValue = unscaled;
		this.scale = scale;
	}

	/**
	 * A value that does not fit a long keeps its 18 low-order digits at a scale that still holds
	 * the current scale's decimals (the caller then rescales and truncates to the item's size).
	 */
	void put(BigDecimal v, boolean rounding) {
		// A negative scale such as 1E+3 is expanded exactly to scale 0 (1000), since only zeros
		// are added.
		if (v.scale() < 0)
			v = v.setScale(0);
		// Example: 12345678901234567890.12 has 20 integer digits, so with a current scale of 2, s
		// = min(2, max(2, 18 - 20)) = 2. The unscaled 1234567890123456789012 then keeps its low 18
		// digits, giving 5678901234567890.12. A long fraction with no integer digits keeps up to
		// max(scale, 18) decimals.
		if (v.unscaledValue().bitLength() > 63) {
			int s = Math.min(v.scale(), Math.max(scale, MAX_LN_DIGITS - (v.precision() - v.scale())));
			v = v.setScale(s, rounding ? RoundingMode.HALF_UP : RoundingMode.DOWN);
			v = new BigDecimal(v.unscaledValue().remainder(TEN18), s);
		}
		lnUnscValue = v.unscaledValue().longValue();
		scale = v.scale();
	}

	/**
	 * Stores both parts directly, skipping the BigDecimal round trip of the base class.
	 */
	public CobolNum set(long nLong, int nScale, boolean rounding) {
		lnUnscValue = nLong;
		scale = nScale;
		return this;
	}

	/**
	 * A long-backed source is copied field by field, and any other type goes through put by way of
	 * the base class.
	 */
	public CobolNum set(CobolNum val, boolean rounding, boolean truncate) {
		if (val.type != LONG_TYPE)
			return super.set(val, rounding, truncate);
		lnUnscValue = val.lnUnscValue;
		scale = val.scale();
		return this;
	}

	public void toCobolByteArray(byte[] buf, int len, byte[] encodedDigits) {
		// Fills buf from right to left with len digits of the absolute value, writing
		// encodedDigits[0] once u reaches 0. Digits beyond len are dropped, so 12345 with len 3
		// writes the codes for 3,4,5.
		long u = Math.abs(lnUnscValue);
		for (int i = len - 1; i >= 0; i--, u /= 10)
			buf[i] = encodedDigits[(int) (u % 10)];
	}

	public BigDecimal bigDecimalValue() {
		return BigDecimal.valueOf(lnUnscValue, scale);
	}

	public int scale() {
		return scale;
	}

	public int precision() {
		return getNumDigits(lnUnscValue);
	}

	public int signum() {
		return Long.signum(lnUnscValue);
	}

	public void negateMe() {
		lnUnscValue = -lnUnscValue;
	}

	public void setScale(int newScale, boolean rounding, boolean truncate) {
		lnUnscValue = computeUnscValue(lnUnscValue, scale, newScale, rounding, truncate);
		scale = newScale;
	}

	public void roundUpIfNeeded(int scaleDiff) {
		lnUnscValue = roundUpIfNeeded(lnUnscValue, scaleDiff);
	}

	public void setSizeDigit(int size, int digits) {
		// The long remainder is used only while size + scale stays within MAX_LN_DIGITS. Otherwise
		// the base class's BigDecimal remainder does the work.
		if (size >= 0 && size + scale <= MAX_LN_DIGITS)
			lnUnscValue %= fact[size + scale];
		else
			super.setSizeDigit(size, digits);
	}

	public long getUnscaledLong() {
		return lnUnscValue;
	}

	public long getUnscaledLong(boolean[] err) {
		return lnUnscValue;
	}

	public double doubleValue() {
		return doubleValue(lnUnscValue, scale);
	}

	public float floatValue() {
		return floatValue(lnUnscValue, scale);
	}

	public long longValue() {
		// A positive scale drops the fraction by dividing by fact[scale], and a scale of
		// fact.length or more yields 0. A negative scale uses the BigDecimal conversion of the
		// base class.
		return scale == 0 ? lnUnscValue : scale > 0 ? (scale < fact.length ? lnUnscValue / fact[scale] : 0) : super.longValue();
	}

	/** The long check CobolNum.isLongOverflow, where the item's digits and this scale are not negative. */
	public boolean isOverflow(CobolNum dest, int intDigits) {
		if (intDigits < 0 || scale < 0)
			return super.isOverflow(dest, intDigits);
		return !fp(dest) && isLongOverflow(lnUnscValue, scale, intDigits);
	}

	public int compareTo(long unscaled, int scale) {
		return compareLn(lnUnscValue, this.scale, unscaled, scale);
	}

	public int toByteArray(byte[] buf) {
		// A negative scale uses the base class's text encoding, and other scales use CobolNum's
		// long encoder.
		return scale >= 0 ? toByteArray(lnUnscValue, scale, buf) : super.toByteArray(buf);
	}
}
