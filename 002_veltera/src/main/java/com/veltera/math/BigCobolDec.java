package com.veltera.math;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/** Mutable fixed-point decimal (unscaled integer + scale) backed by java.math.BigDecimal. */
public class BigCobolDec implements Comparable<BigCobolDec>, Serializable {
	private static final long serialVersionUID = 123L;
	private BigDecimal value;

	public BigCobolDec() {
		value = BigDecimal.ZERO;
	}

	public BigCobolDec(BigDecimal v) {
		value = v;
	}

	public BigCobolDec(BigCobolDec v) {
		value = v.value;
	}

	public BigCobolDec(BigCobolInt unscaled, int scale) {
		value = new BigDecimal(unscaled.value, scale);
	}

	public BigCobolDec(String s) {
		value = new BigDecimal(s.trim());
	}

	public BigCobolDec(long unscaled, int scale) {
		value = BigDecimal.valueOf(unscaled, scale);
	}

	public static BigCobolDec valueOf(long unscaled, int scale) {
		return new BigCobolDec(unscaled, scale);
	}

	/** Parses an integer string into target. */
	public static void parseInt(BigCobolDec target, String s) throws NumberFormatException {
		target.value = new BigDecimal(new BigInteger(s.trim()));
	}

	public BigDecimal bigDecimalValue() {
		return value;
	}

	public BigCobolDec add(BigCobolDec v) {
		return new BigCobolDec(value.add(v.value));
	}

	public BigCobolDec multiply(BigCobolDec v) {
		return new BigCobolDec(value.multiply(v.value));
	}

	/** mode 0 truncates, 1 rounds half away from zero. */
	public BigCobolDec divide(BigCobolDec v, int scale, int mode) {
		return new BigCobolDec(value.divide(v.value, scale, mode == 1 ? RoundingMode.HALF_UP : RoundingMode.DOWN));
	}

	public int compareTo(BigCobolDec v) {
		return value.compareTo(v.value);
	}

	public boolean isZero() {
		return value.signum() == 0;
	}

	public boolean isNegative() {
		return value.signum() < 0;
	}

	/** Number of digits of the unscaled value. */
	public int precision() {
		return value.precision();
	}

	public int scale() {
		return value.scale();
	}

	/** Moves the digits of the unscaled value by positions (negative drops low-order digits); the scale stays. */
	public void shift(int positions) {
		BigInteger u = value.unscaledValue();
		u = positions >= 0 ? u.multiply(BigInteger.TEN.pow(positions)) : u.divide(BigInteger.TEN.pow(-positions));
		value = new BigDecimal(u, value.scale());
	}

	/** Digit at position pos (0 = lowest) of the absolute unscaled value. */
	public byte getDecDigit(int pos) {
		return (byte) value.unscaledValue().abs().divide(BigInteger.TEN.pow(pos)).mod(BigInteger.TEN).intValue();
	}

	/** Unscaled value at the given scale (truncated), keeping its 18 low-order digits. */
	public long unscaled18Digits(int scale) {
		return value.setScale(scale, RoundingMode.DOWN).unscaledValue().remainder(BigInteger.TEN.pow(18)).longValue();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BigCobolDec && compareTo((BigCobolDec) o) == 0;
	}

	@Override
	public int hashCode() {
		return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
