/*
 * Narrows the double to single precision; stores round through float, and bigDecimalValue uses
 * Float.toString so 0.1f reads as 0.1, not 0.100000001.
 */
package com.veltera.types;

import java.math.BigDecimal;

/** Single-precision floating-point value (COMP-1). scale() is -3. */
public class CobolFloat extends CobolDouble {
	private static final long serialVersionUID = 123L;

	public CobolFloat(float v) {
		super(FLOAT_TYPE, v);
	}

	void put(BigDecimal v, boolean rounding) {
		value = v.floatValue();
	}

	public BigDecimal bigDecimalValue() {
		return new BigDecimal(Float.toString((float) value));
	}

	public int scale() {
		return -3;
	}
}
