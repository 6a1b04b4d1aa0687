package com.veltera.types;

/** Value of an item without decimals (a CobolVP18 created at scale 0). */
public class CobolInt extends CobolVP18 {
	private static final long serialVersionUID = 123L;

	public CobolInt(long value) {
		super(value, 0);
	}
}
