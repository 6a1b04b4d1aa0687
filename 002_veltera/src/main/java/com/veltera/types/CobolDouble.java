/*
 * Holds a binary double as a numeric value; stores from BigDecimal convert to double, and reads
 * convert back through the shortest decimal string.
 */
package com.veltera.types;

import java.math.BigDecimal;

/** Floating-point value (COMP-2, exponent literals, non-integer powers). scale() is -2, precision() -1. */
public class CobolDouble extends CobolNumBase {
	private static final long serialVersionUID = 123L;
	double value;

	public CobolDouble(double v) {
		this(DOUBLE_TYPE, v);
	}

	CobolDouble(byte type, double v) {
		super(type);
		value = v;
	}

	void put(BigDecimal v, boolean rounding) {
		value = v.doubleValue();
	}

	/**
	 * Going through Double.toString gives the shortest decimal that round-trips, so 0.1 becomes
	 * 0.1, not its exact binary expansion.
	 */
	public BigDecimal bigDecimalValue() {
		return new BigDecimal(Double.toString(value));
	}

	public double doubleValue() {
		return value;
	}

	public float floatValue() {
		return (float) value;
	}

	public long longValue() {
		return (long) value;
	}

	public int scale() {
		return -2;
	}

	public int precision() {
		return -1;
	}

	public int signum() {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	public void negateMe() {
		value = -value;
	}

	public long getUnscaledLong() {
		return (long) value;
	}

	public long getUnscaledLong(boolean[] err) {
		// The negated test also flags NaN, since any comparison with NaN is false; magnitudes from
		// 2^63 up set err[0] too.
		if (!(Math.abs(value) < 0x1p63))
			err[0] = true;
		return (long) value;
	}

	public void setScale(int scale, boolean rounding, boolean truncate) {
	}

	public void setSizeDigit(int size, int digits) {
	}

	public void setSizeByteUnsigned(int size) {
	}

	public void setSizeByteSigned(int size) {
	}

	public String toString() {
		double a = Math.abs(value);
		// NaN, infinities and nonzero magnitudes below 1E-9 or from 1E18 up keep Java's notation,
		// e.g. 1.0E20.
		return Double.isNaN(value) || Double.isInfinite(value) || (a != 0 && (a < 1E-9 || a >= 1E18))
				? Double.toString(value) : format(bigDecimalValue().stripTrailingZeros());
	}
}
