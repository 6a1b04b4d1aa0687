package com.veltera.types;

/** Common part of the numeric items whose bytes are written from a CobolNum by updateMemory(byte[], CobolNum). */
abstract class NumericStorage extends NumericVar {
	private static final long serialVersionUID = 123L;

	NumericStorage(byte[] m, int ida, int il, int dl, boolean s, int len, int[] ro, int[] rc, String n, boolean pComma) {
		super(m, ida, il, dl, s, len, ro, rc, n, pComma);
	}

	NumericStorage(CobolVar p, int ida, int il, int dl, boolean s, int len, int[] ro, int[] rc, String n,
			boolean pComma) {
		super(p, ida, il, dl, s, len, ro, rc, n, pComma);
	}

	@Override
	void updateMemory(byte[] mem) {
		updateMemory(mem, num());
	}

	@Override
	public void defaultInitialize() {
		byte[] mem = getMemory();
		theValue.set(0L, decLen);
		updateMemory(mem, theValue);
	}
}
