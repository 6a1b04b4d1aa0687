package com.veltera.types;

import com.veltera.rts.Factory;

/** UTF-16 codec of PIC N items; byte order big endian, little endian when .utf16.little_endian is set. */
final class UTFEndian {
	private static final UTFEndian instance = new UTFEndian(Factory.UTF16LE);

	private final boolean little;

	private UTFEndian(boolean little) {
		this.little = little;
	}

	static UTFEndian noo() {
		return instance;
	}

	/** Writes the chars of c (at most len of them, as far as dst has room) into dst from off. */
	byte[] charToByte(char[] c, byte[] dst, int off, int len) {
		int n = Math.min(Math.min(len, c.length), (dst.length - off) / 2);
		for (int i = 0, j = off; i < n; i++, j += 2) {
			byte hi = (byte) (c[i] >> 8), lo = (byte) c[i];
			dst[j] = little ? lo : hi;
			dst[j + 1] = little ? hi : lo;
		}
		return dst;
	}

	/** The chars held in len bytes of b from off. */
	char[] byteToChar(byte[] b, int off, int len) {
		char[] c = new char[len / 2];
		for (int i = 0, j = off; i < c.length; i++, j += 2) {
			int hi = b[little ? j + 1 : j] & 0xff, lo = b[little ? j : j + 1] & 0xff;
			c[i] = (char) (hi << 8 | lo);
		}
		return c;
	}

	/** Turns big-endian UTF-16 bytes into this byte order, in place. */
	void swapByteArray(byte[] b) {
		if (!little)
			return;
		for (int j = 0; j + 1 < b.length; j += 2) {
			byte t = b[j];
			b[j] = b[j + 1];
			b[j + 1] = t;
		}
	}
}
