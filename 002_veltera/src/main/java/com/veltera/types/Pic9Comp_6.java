/*
 * Holds an unsigned packed-decimal field that stores two digits per byte with no sign nibble.
 * updateCache unpacks the nibbles into digit values and builds the cached number through load,
 * which Pic9Comp_9 also uses. updateMemory renders the cached number into digit values and packs
 * them back in pairs.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;

import java.math.BigDecimal;
import java.math.BigInteger;

/** COMP-6: unsigned packed decimal, two digits a byte, no sign nibble. */
public class Pic9Comp_6 extends NumericStorage {
	private static final long serialVersionUID = 123L;
	static final byte[] RAW_DIGITS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	public Pic9Comp_6(byte[] m, int i, int il, int dl, int[] dimSize, int[] dim, String name, boolean pComma) {
		// The byte length rounds the digit count up, so il=3, dl=2 gives (5+1)/2 = 3 bytes and 6
		// stored digits.
		super(m, i, il, dl, false, (il + dl + 1) / 2, dimSize, dim, name, pComma);
	}

	public Pic9Comp_6(CobolVar par, int i, int il, int dl, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, i, il, dl, false, (il + dl + 1) / 2, dimSize, dim, name, pComma);
	}

	/** Sets cn to the number made of the digit values digs (most significant first) at scale decLen. */
	static void load(CobolNum cn, byte[] digs, boolean neg, int decLen) {
		// Up to MAX_LN_DIGITS digits accumulate in a long; longer runs go through BigInteger text
		// so they cannot overflow. For example, digits {1,2,3} with decLen 2 become 1.23.
		if (digs.length <= CobolNum.MAX_LN_DIGITS) {
			long l = 0;
			for (byte d : digs)
				l = l * 10 + d;
			cn.set(neg ? -l : l, decLen);
		} else {
			StringBuilder sb = new StringBuilder(neg ? "-" : "");
			for (byte d : digs)
				sb.append((char) ('0' + d));
			cn.set(new BigCobolDec(new BigDecimal(new BigInteger(sb.toString()), decLen)));
		}
	}

	@Override
	void updateCache(byte[] mem, CobolNum cn) {
		byte[] digs = new byte[2 * (end - curOffset)];
		for (int i = curOffset, k = 0; i < end; i++) {
			// The % 10 makes every nibble yield a digit, so 0xC reads as 2.
			digs[k++] = (byte) (((mem[i] >> 4) & 0x0F) % 10);
			digs[k++] = (byte) ((mem[i] & 0x0F) % 10);
		}
		load(cn, digs, false, decLen);
	}

	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		byte[] digs = new byte[2 * (end - curOffset)];
		// The identity table RAW_DIGITS is passed so that digs holds values 0 to 9 ready for
		// nibble packing.
		cn.toCobolByteArray(digs, digs.length, RAW_DIGITS);
		for (int i = curOffset, k = 0; i < end; i++, k += 2)
			mem[i] = (byte) (digs[k] << 4 | digs[k + 1]);
	}

}
