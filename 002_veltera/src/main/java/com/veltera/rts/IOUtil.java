package com.veltera.rts;

import java.util.Arrays;

/** Byte-array helpers for the io classes. */
public final class IOUtil {
	private IOUtil() {
	}

	/** True when a[aOff..aOff+len) and b[bOff..bOff+len) hold the same bytes. */
	public static boolean equals(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return Arrays.equals(a, aOff, aOff + len, b, bOff, bOff + len);
	}
}
