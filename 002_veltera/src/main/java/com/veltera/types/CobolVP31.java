/*
 * Holds a fixed-point number in a BigCobolDec and leaves all arithmetic to CobolNumBase's
 * BigDecimal paths. put wraps each new result, with its own scale, in a new BigCobolDec.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;

import java.math.BigDecimal;

/** Fixed-point number beyond 18 digits (up to 31), backed by BigCobolDec. */
public class CobolVP31 extends CobolNumBase {
	private static final long serialVersionUID = 123L;
	private BigCobolDec value;

	public CobolVP31(BigCobolDec v) {
		super(BIGDECIMAL_TYPE);
		value = v;
	}

	public CobolVP31(BigDecimal v) {
		this(new BigCobolDec(v));
	}

	void put(BigDecimal v, boolean rounding) {
		value = new BigCobolDec(v);
	}

	public BigDecimal bigDecimalValue() {
		return value.bigDecimalValue();
	}

	public int scale() {
		return value.scale();
	}
}
