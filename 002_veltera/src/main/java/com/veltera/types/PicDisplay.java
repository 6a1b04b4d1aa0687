package com.veltera.types;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Zoned decimal (USAGE DISPLAY): one digit per byte; the sign is embedded in the first or last digit
 * through the table chosen by opt (0 dca, 1 dci, 2 dcm, 3 dcb, 4 dcr), or kept in a separate byte.
 */
public class PicDisplay extends NumericStorage {
	private static final long serialVersionUID = 123L;
	static final byte C_PLUS = getEncByte("+");
	private static final byte[][][] SIGN_TABLES = { dca_encoded_sign, dci_encoded_sign, dcm_encoded_sign,
			dcb_encoded_sign, dcr_encoded_sign };
	final byte[][] signTable;
	final boolean signSeparated, signLeading;

	public PicDisplay(byte[] m, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name, int opt,
			boolean sepSign, boolean leadSign, boolean pComma) {
		super(m, i, il, dl, s, il + dl + (s && sepSign ? 1 : 0), dimSize, dim, name, pComma);
		signTable = SIGN_TABLES[opt >= 0 && opt < SIGN_TABLES.length ? opt : 0];
		signSeparated = s && sepSign;
		signLeading = leadSign;
	}

	public PicDisplay(CobolVar par, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name,
			int opt, boolean sepSign, boolean leadSign, boolean pComma) {
		super(par, i, il, dl, s, il + dl + (s && sepSign ? 1 : 0), dimSize, dim, name, pComma);
		signTable = SIGN_TABLES[opt >= 0 && opt < SIGN_TABLES.length ? opt : 0];
		signSeparated = s && sepSign;
		signLeading = leadSign;
	}

	public boolean isSignLeading() {
		return signLeading;
	}

	public boolean isSignSeparated() {
		return signSeparated;
	}

	/** Index of the byte carrying the sign, -1 when unsigned. */
	private int signPos() {
		return !signed ? -1 : signLeading ? curOffset : end - 1;
	}

	/** First and last+1 digit positions. */
	private int digStart() {
		return signSeparated && signLeading ? curOffset + 1 : curOffset;
	}

	private int digEnd() {
		return signSeparated && !signLeading ? end - 1 : end;
	}

	/** Digit value of b, 10 + digit when b is a negative sign overpunch, -1 when b is no digit. */
	private int decode(byte b) {
		if (b >= C_0 && b <= C_9)
			return b - C_0;
		for (int d = 0; d < 10; d++) {
			if (signTable[d][1] == b)
				return 10 + d;
			if (signTable[d][0] == b)
				return d;
		}
		return -1;
	}

	@Override
	void updateCache(byte[] mem, CobolNum cn) {
		boolean neg = signSeparated && mem[signPos()] == C_MINUS;
		int sp = signSeparated ? -1 : signPos(), from = digStart(), to = digEnd();
		long l = 0;
		StringBuilder big = to - from > CobolNum.MAX_LN_DIGITS ? new StringBuilder() : null;
		for (int i = from; i < to; i++) {
			int d = decode(mem[i]);
			if (d < 0)
				d = (mem[i] & 0x0F) % 10; // spaces and other bytes count by their low nibble
			else if (d >= 10) {
				d -= 10;
				neg |= i == sp;
			}
			if (big != null)
				big.append((char) ('0' + d));
			else
				l = l * 10 + d;
		}
		if (big != null) {
			BigDecimal v = new BigDecimal(new BigInteger(big.toString()), decLen);
			cn.set(new com.veltera.math.BigCobolDec(neg ? v.negate() : v));
		} else
			cn.set(neg ? -l : l, decLen);
	}

	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		int from = digStart(), n = digEnd() - from;
		byte[] tmp = new byte[n];
		cn.toCobolByteArray(tmp, n, encoded_digits);
		System.arraycopy(tmp, 0, mem, from, n);
		if (signed) {
			boolean neg = cn.signum() < 0;
			int sp = signPos();
			if (signSeparated)
				mem[sp] = neg ? C_MINUS : C_PLUS;
			else
				mem[sp] = signTable[mem[sp] - C_0][neg ? 1 : 0];
		}
	}

	@Override
	public boolean isNumeric() {
		byte[] mem = getMemory();
		int sp = signPos();
		if (signSeparated && mem[sp] != C_MINUS && mem[sp] != C_PLUS)
			return false;
		for (int i = digStart(); i < digEnd(); i++)
			if (mem[i] < C_0 || mem[i] > C_9)
				if (i != sp || decode(mem[i]) < 0)
					return false;
		return true;
	}
}
