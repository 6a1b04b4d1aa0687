package com.veltera.types;

import java.nio.charset.Charset;

/**
 * Builds numeric literals: final NumericVars whose value is fixed and whose own memory holds their digits.
 * Runs inside NumericVar's class init (NumericVar.ZERO): uses none of NumericVar's later statics.
 */
final class Literal {
	static final Literal get = new Literal();

	private Literal() {
	}

	/** The literal item: its value never changes, so its cache is never reloaded from memory. */
	private static final class Num extends NumericVar {
		private static final long serialVersionUID = 123L;

		Num(byte[] m, int il, int dl, CobolNum value, boolean pComma) {
			super(m, 0, il, dl, true, m.length, null, null, "$literal$", pComma);
			theValue = value;
			isFinal = true;
		}

		void updateCache(byte[] mem, CobolNum val) {
		}

		void updateMemory(byte[] mem, CobolNum val) {
		}

		void updateMemory(byte[] mem) {
		}

		public void defaultInitialize() {
		}
	}

	/** n is the unscaled value: num(12345, 3, 2, ..) is 123.45. */
	NumericVar num(long n, int il, int dl, boolean pComma) {
		return num(CobolNum.noo(n, dl), il, dl, pComma);
	}

	NumericVar num(CobolNum n, int il, int dl, boolean pComma) {
		byte[] m = new byte[Math.max(1, il + dl)];
		CobolNum v = CobolNum.noo(n);
		v.toCobolByteArray(m, m.length);
		return new Num(m, il, dl, v, pComma);
	}

	NumericVar num(double d, boolean pComma) {
		CobolNum v = CobolNum.noo(d);
		return new Num(v.toString().getBytes(Charset.forName(CobolVar.encoding)), -1, 0, v, pComma);
	}
}
