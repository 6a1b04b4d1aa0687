package com.veltera.math;

import java.io.Serializable;
import java.math.BigInteger;

/** Arbitrary-size integer used by the COBOL decimal arithmetic (backed by java.math.BigInteger). */
public class BigCobolInt implements Serializable {
	private static final long serialVersionUID = 123L;
	final BigInteger value;

	BigCobolInt(BigInteger v) {
		value = v;
	}

	public BigCobolInt(String s) {
		this(new BigInteger(s));
	}

	public BigCobolInt(long l) {
		this(BigInteger.valueOf(l));
	}

	public BigCobolInt multiplyInt(BigCobolInt v) {
		return new BigCobolInt(value.multiply(v.value));
	}

	public long longValue() {
		return value.longValue();
	}

	/** Number of decimal digits of the absolute value (1 for zero). */
	public int precision() {
		return value.signum() == 0 ? 1 : value.abs().toString().length();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
