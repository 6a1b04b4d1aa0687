/*
 * Defines the abstract runtime number and its four representations (scaled long, BigCobolDec,
 * double and float), which are told apart by the type byte set at construction. Static factories
 * choose a representation from a picture precision and scale, from literal or edited text, or from
 * another value. The text parsers accept leading or trailing signs, trailing CR or DB, either
 * decimal separator and, for floating input, an exponent. Static helpers do scaled-long
 * arithmetic, digit counting, rescaling with half-away-from-zero rounding, overflow checks and
 * character encoding, and switch to BigCobolDec once 18 digits would be exceeded. Division by zero
 * follows the veltera.checkdiv setting, but only when the caller passes checkdivbyzero as true.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.math.BigCobolInt;
import com.veltera.rts.Config;
import com.veltera.rts.DivideByZeroException;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.Memory;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Subclasses hold the value and do the arithmetic; static code such as noo(CobolNum), divide36 and
 * remainder branches on the type byte instead of on the concrete class.
 */
public abstract class CobolNum implements Cloneable, Serializable, EncBytes, RuntimeErrorsNumbers {

	/**
	 * Codes stored in type; UNDEFINED_TYPE is used only as the initial state in get(String,
	 * boolean, boolean[]), where DOUBLE_TYPE marks that an exponent was parsed.
	 */
	public static final byte UNDEFINED_TYPE = -1;
	public static final byte LONG_TYPE = 0;
	public static final byte BIGDECIMAL_TYPE = 1;
	public static final byte DOUBLE_TYPE = 2;
	public static final byte FLOAT_TYPE = 3;

	/**
	 * Digit ceilings: up to 18 digits fit a scaled long, up to 31 go to BigCobolDec, and the text
	 * parsers fall back to double above 31.
	 */
	public static final int MAX_LN_DIGITS = 18;
	public static final int MAX_BD_DIGITS = 31;

	private static final long serialVersionUID = 123;
	static final protected long OVERFLOW_LN = Long.MAX_VALUE;
	/**
	 * Divide-by-zero policy read once from the veltera.checkdiv setting, default 0: 1 throws, 2
	 * and -2 give zero, 3 and -3 keep the dividend, -1 and any other value give INFINITY, and the
	 * negative values also log.
	 */
	static final protected int CHECKDIV_PROPERTY = Config.getProperty("veltera.checkdiv", 0);
	static final protected BigCobolDec OVERFLOW_BD = new BigCobolDec(
			"10000000000000000000000000000000");

	/**
	 * One shared instance is returned by every divide-by-zero path that yields an undefined
	 * result, so callers get the same object each time.
	 */
	public static final CobolNum INFINITY = new CobolDouble(Double.POSITIVE_INFINITY);

	/**
	 * When set, get(int, int) puts scaled fields of 18 digits or fewer in CobolVP31 instead of
	 * CobolVP18.
	 */
	static final boolean fpp36 = Config.getProperty(".math.fpp36", false);

	/**
	 * Negative precision selects a floating type, with scale -3 for float and anything else for
	 * double; above 18 digits the value is a zero BigCobolDec at the given scale. Example: PIC
	 * 9(5)V99 gives precision 7 and scale 2, so the result is CobolVP18(0, 2), or CobolVP31 when
	 * fpp36 is set.
	 */
	public static CobolNum get(int precision, int scale) {
		if (precision < 0) {
			if (scale == -3) // -3 selects a single-precision float
				return new CobolFloat(0.0F);
			else
				return new CobolDouble(0.0);
		} else if (precision > MAX_LN_DIGITS) {
			return new CobolVP31(new BigCobolDec(0L, scale));
		} else {
			// pic 9(nn)v9(mm) --> precision=nn+mm, scale=mm
			if (scale == 0) {
				return new CobolInt(0L);
			} else {
				return fpp36 ? (CobolNum) new CobolVP31(new BigCobolDec(0L, scale)) : (CobolNum) new CobolVP18(0L,
	               scale);
			}
		}
	}

	/**
	 * Each noo overload only wraps its argument in the matching subclass, with no digit or range
	 * check.
	 */
	public static CobolNum noo(long val, int scale) {
		return new CobolVP18(val, scale);
	}

	public static CobolNum noo(BigCobolDec val) {
		return new CobolVP31(val);
	}

	public static CobolNum noo(BigDecimal val) {
		return new CobolVP31(val);
	}

	public static CobolNum noo(double val) {
		return new CobolDouble(val);
	}

	public static CobolNum noo(float val) {
		return new CobolFloat(val);
	}

	/**
	 * Length is measured on the untrimmed string, and only the short path trims. Text that fails
	 * to parse leaves the value at zero instead of raising an error.
	 */
	public static CobolNum noo(String intVal) {
		CobolNum Return;
		int len = intVal.length();

		if (len > MAX_LN_DIGITS) {
			BigCobolDec num = new BigCobolDec();
			try {
				BigCobolDec.parseInt(num, intVal);
			} catch (NumberFormatException ignored) {
			}
			Return = noo(num);
		} else {
			long num = 0;
			try {
				num = Long.parseLong(intVal.trim());
			} catch (NumberFormatException ignored) {
			}
			Return = noo(num, 0);
		}
		return Return;
	}

	/**
	 * Copies val into a new object of the same representation; a type code outside the four known
	 * ones raises runtime error 3.
	 */
	public static CobolNum noo(CobolNum val) {
		switch (val.type) {
		case LONG_TYPE:
			return noo(val.lnUnscValue, val.scale());
		case BIGDECIMAL_TYPE:
			return noo(val.bigCobDecValue());
		case DOUBLE_TYPE:
			return noo(val.doubleValue());
		case FLOAT_TYPE:
			return noo(val.floatValue());
		default:
			throw new VelteraRuntimeException(3, "Unhandled type: " + val.type);
		}
	}

	/**
	 * Row n holds limits for an n-byte binary field; isLongOverflowByte reads column 0 for
	 * unsigned and column 1 for signed, and it always uses column 1 for 8 bytes.
	 */
	public static final long[][] factBytes = { { 0, 0, -1, 0 },
			{ 0xFFL, 0x7FL, -0x80L, 0x80 },
			{ 0xFFFFL, 0x7FFFL, -0x8000L, 0x8000 },
			{ 0xFFFFFFL, 0x7FFFFFL, -0x800000L, 0x800000 },
			{ 0xFFFFFFFFL, 0x7FFFFFFFL, -0x80000000L, 0x80000000L },
			{ 0xFFFFFFFFFFL, 0x7FFFFFFFFFL, -0x8000000000L, 0x8000000000L },
			{ 0xFFFFFFFFFFFFL, 0x7FFFFFFFFFFFL, -0x800000000000L, 0x800000000000L },
			{ 0xFFFFFFFFFFFFFFL, 0x7FFFFFFFFFFFFFL, -0x80000000000000L,
					0x80000000000000L },
			{ 0xFFFFFFFFFFFFFFFFL, 0x7FFFFFFFFFFFFFFFL, 0x8000000000000000L,
					0x8000000000000000L }

	};
	public static final BigCobolInt[][] factBytesBigInt = { // unsigned,signed
			{ new BigCobolInt("0"), new BigCobolInt("0") },
			{ new BigCobolInt("255"), new BigCobolInt("127") },
			{ new BigCobolInt("65535"), new BigCobolInt("32767") },
			{ new BigCobolInt("16777215"), new BigCobolInt("8388607") },
			{ new BigCobolInt("4294967295"), new BigCobolInt("2147483647") },
			{ new BigCobolInt("1099511627775"), new BigCobolInt("549755813887") },
			{ new BigCobolInt("281474976710655"), new BigCobolInt("140737488355327") },
			{ new BigCobolInt("4503599627370495"), new BigCobolInt("36028797018963967") },
			{ new BigCobolInt("18446744073709551615"),
					new BigCobolInt("9223372036854775807") },
			{ new BigCobolInt("4722366482869645213695"),
					new BigCobolInt("2361183241434822606847") },
			{ new BigCobolInt("1208925819614629174706175"),
					new BigCobolInt("604462909807314587353087") },
			{ new BigCobolInt("309485009821345068724781055"),
					new BigCobolInt("154742504910672534362390527") },
			{ new BigCobolInt("79228162514264337593543950335"),
					new BigCobolInt("39614081257132168796771975167") },
			{ new BigCobolInt("20282409603651670423947251286015"),
					new BigCobolInt("10141204801825835211973625643007") },
			{ new BigCobolInt("5192296858534827628530496329220095"),
					new BigCobolInt("2596148429267413814265248164610047") },
			{ new BigCobolInt("664613997892457936451903530140172287"),
					new BigCobolInt("664613997892457936451903530140172287") },
			{ new BigCobolInt("664613997892457936451903530140172287"),
					new BigCobolInt("664613997892457936451903530140172287") } };

	/**
	 * Powers of ten from 10^0 to 10^18, used to rescale unscaled longs and to count digits; an
	 * index above 18 goes out of bounds.
	 */
	public static final long[] fact = { 1L, 10L, 100L, 1000L, 10000L, 100000L,
			1000000L, 10000000L, 100000000L, 1000000000L, 10000000000L,
			100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
			1000000000000000L, 10000000000000000L, 100000000000000000L,
			1000000000000000000L };

	/**
	 * factMax[n] is the largest n-digit value and factMin[n] its negative, used by isLongOverflow
	 * and by the 18-digit guard in divideLn.
	 */
	public static final long[] factMax = { 0L, 9L, 99L, 999L, 9999L, 99999L,
			999999L, 9999999L, 99999999L, 999999999L, 9999999999L,
			99999999999L, 999999999999L, 9999999999999L, 99999999999999L,
			999999999999999L, 9999999999999999L, 99999999999999999L,
			999999999999999999L };
	public static final long[] factMin = { 0L, -9L, -99L, -999L, -9999L,
			-99999L, -999999L, -9999999L, -99999999L, -999999999L,
			-9999999999L, -99999999999L, -999999999999L, -9999999999999L,
			-99999999999999L, -999999999999999L, -9999999999999999L,
			-99999999999999999L, -999999999999999999L };

	/**
	 * Powers of ten up to 10^32 as doubles, used by doubleValue, floatValue and getNumIntDigits.
	 */
	public static final double[] factDouble = { 1D, 10D, 100D, 1000D, 10000D,
			100000D, 1000000D, 10000000D, 100000000D, 1000000000D, 10E9D,
			100E9D, 1000E9D, 10000E9D, 100000E9D, 1000000E9D, 1E16D, 1E17D,
			1E18D, 1E19D, 1E20D, 1E21D, 1E22D, 1E23D, 1E24D, 1E25D, 1E26D,
			1E27D, 1E28D, 1E29D, 1E30D, 1E31D, 1E32D };

	// numero di cifre max (base 10) rappresentabili con n bytes unsigned,
	// signed.
	public static final int[][] maxDigits = { { 0, 0 }, { 3, 3 }, { 5, 5 },
			{ 7, 8 }, { 10, 10 }, { 12, 13 }, { 15, 15 }, { 17, 17 }, { 18, 18 },
			{ 22, 22 }, { 24, 25 }, { 27, 27 }, { 29, 29 }, { 31, 31 } };

	/**
	 * Representation code fixed at construction; noo(CobolNum), divide36 and remainder branch on
	 * it.
	 */
	protected final byte type;

	/**
	 * Unscaled digits for representations that keep the value as a long; noo(CobolNum) reads it
	 * directly for LONG_TYPE.
	 */
	public long lnUnscValue; // -9223372036854775808 to +9223372036854775807

	/**
	 * One tenth of Long.MAX_VALUE, truncated: a remainder inside this range can be multiplied by
	 * 10 without overflowing a long.
	 */
	private static final long max = 922337203685477580L;
	private static final long min = -922337203685477580L;

	private static final long max18 = factMax[18]; // 999999999999999999
	private static final long min18 = factMin[18]; // -999999999999999999

	/**
	 * Subclasses must pass one of the type codes, because the static branches have no fallback for
	 * other values.
	 */
	protected CobolNum(byte t) {
		type = t;
	}

	/**
	 * All callers that do not ask for errors share this array, so error flags written through it
	 * are discarded.
	 */
	private static boolean dummyErr[] = { false };

	public static CobolNum get(String s, boolean decPointIsComma) {
		return get(s, decPointIsComma, dummyErr);
	}

	public static CobolNum valueOf(String s, boolean decPointIsComma, boolean[] error) {
		return get(s, decPointIsComma, error);
	}

	/**
	 * Scans the trimmed text one character at a time, building the value both as a long and as a
	 * character copy in cNum. Index 0 of cNum holds a minus sign, so a negative number is read
	 * from offset 0 and a positive one from offset 1. A sign after digits sets end, and any digit
	 * or separator after end is flagged. Example: "12.50-" gives num 1250, nDec 2 and minus, so
	 * the result is CobolVP18(-1250, 2).
	 */
	public static CobolNum get(String s, boolean decPointIsComma, boolean[] err) {
		boolean minus = false;
		boolean foundDecPoint = false;
		boolean foundDigit = false;
		boolean foundSign = false;
		boolean end = false;

		long num = 0;
		int nDec = 0;
		char[] src = s.trim().toCharArray();
		int nDigits = 0;
		char[] cNum = new char[src.length + 1];
		int cnIdx = 1;
		int tmpType = UNDEFINED_TYPE;
		double expDouble = 0;

		cNum[0] = '-';
		for (int idx = 0; idx < src.length; idx++) {
			switch (src[idx]) {
			// Only the configured decimal separator is recorded; the other one is skipped as a
			// grouping mark unless it comes after a trailing sign.
			case '.':
				if (!decPointIsComma) {
					if (foundDecPoint) {
						err[0] = true;
					} else {
						foundDecPoint = true;
						cNum[cnIdx++] = '.';
					}
				} else if (end) {
					err[0] = true;
				}
				break;
			case ',':
				if (decPointIsComma) {
					if (foundDecPoint) {
						err[0] = true;
					} else {
						foundDecPoint = true;
						cNum[cnIdx++] = '.';
					}
				} else if (end) {
					err[0] = true;
				}
				break;
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '0':
				// Digits after a trailing sign are flagged but still accumulated, so the result
				// still includes them when err[0] is set.
				if (end)
					err[0] = true;
				num = (num * 10) + (src[idx] - '0');
				cNum[cnIdx++] = src[idx];
				nDigits++;
				foundDigit = true;
				if (foundDecPoint)
					nDec++;
				break;
			case '+':
				if (!foundSign && !end) {
					foundSign = true;
					if (foundDigit)
						end = true;
				} else
					err[0] = true;
				break;
			case '-':
				if (!foundSign && !end) {
					minus = true;
					foundSign = true;
					if (foundDigit)
						end = true;
				} else
					err[0] = true;
				break;
			//
			// both DB and CR signs are supported
			//
			case 'D':
			case 'd':
				// "DB" or "CR" counts as a minus sign that ends the number; the pair is consumed
				// by advancing idx an extra step, while a lone D or C is an error.
				if (idx + 1 < src.length && (src[idx + 1] == 'B' || src[idx + 1] == 'b')) {
					if (foundSign)
						err[0] = true;
					else {
						minus = true;
						foundSign = true;
					}
					idx++;
					end = true;
				} else {
					err[0] = true;
				}
				break;
			case 'C':
			case 'c':
				if (idx + 1 < src.length && (src[idx + 1] == 'R' || src[idx + 1] == 'r')) {
					if (foundSign)
						err[0] = true;
					else {
						minus = true;
						foundSign = true;
					}
					idx++;
					end = true;
				} else {
					err[0] = true;
				}
				break;
			// Currency, check-protect and slash characters are skipped, so edited text still
			// parses.
			case '$':
			case '*':
			case '/':
				if (end) {
					err[0] = true;
				}
				break;
			// An exponent makes the whole original string go to Double.parseDouble. This clears
			// any earlier error flag, and setting idx to the array length stops the scan.
			case 'E':
			case 'e':
				if (decPointIsComma) {
					s = s.replace(',', '.');
				}
				try {
					expDouble = Double.parseDouble(s);
					tmpType = DOUBLE_TYPE;
					err[0] = false;
				} catch (NumberFormatException numberformatexception) {
					expDouble = 0;
					err[0] = true;
				}
				idx = src.length;
				break;
			default:
				// Falls through into the blank case, so an unknown character is flagged and then
				// skipped like a space.
				err[0] = true;
			case ' ':
				break;
			}
		}

		CobolNum Return;
		if (tmpType == DOUBLE_TYPE) {
			Return = new CobolDouble(expDouble);

		} else if (nDigits > MAX_BD_DIGITS) {
			// cNum holds digits and at most one point but no sign, so the positive copy starts at
			// offset 1 and its length is cnIdx - 1, which is what the pre-decrement gives.
			if (minus)
				Return = new CobolDouble(Double.parseDouble(new String(cNum, 0, cnIdx)));
			else
				Return = new CobolDouble(Double.parseDouble(new String(cNum, 1, --cnIdx)));

		} else if (nDigits > MAX_LN_DIGITS) {
			if (minus)
				Return = new CobolVP31(new BigCobolDec(new String(cNum, 0, cnIdx)));
			else
				Return = new CobolVP31(new BigCobolDec(new String(cNum, 1, --cnIdx)));
		} else {
			// Up to 18 digits fit the long accumulator, and nDec becomes the scale.
			if (minus)
				num = -num;
			Return = new CobolVP18(num, nDec);
		}

		return Return;
	}

	/*
	 * test format : [space]*,sign,digits
	 * [,sep][,dpoint][,sep][,digits][,sign] sign : +, -, C.R. , D.B. (with space
	 * char) currency sign non e prevista
	 */
	/**
	 * @param s
	 * @param decPointIsComma
	 * @param type
	 *            'N', 'F', 'C' (Numeric, Floating, Edited)
	 * 
	 * @param cc
	 *            char : char to verify on 'C' type
	 * 
	 * @return index error
	 */
	public static int test(String s, boolean decPointIsComma, char type, char cc) {
		// Returns 0 for valid text, the 1-based position of the first bad character otherwise, and
		// the full length for blank text. Type 'C' allows the non-decimal separator and the extra
		// character cc, and type 'F' allows one exponent with an explicit sign and at most four
		// digits.
		int Return = 0;
		boolean foundDecPoint = false;
		boolean foundDigit = false;
		boolean foundSign = false;
		boolean end = false;
		int expIdx = -1;
		int expDigits = 0;
		boolean foundExpSign = false;

		char[] src = s.toCharArray();
		int startIdx = 0;
		// Leading and trailing blanks are skipped by moving the scan bounds, so the positions
		// returned still refer to the untrimmed string.
		int endIdx = src.length - 1;
		for (; startIdx < src.length && src[startIdx] == ' '; startIdx++)
			;
		for (; endIdx > startIdx && src[endIdx] == ' '; endIdx--)
			;
		if (startIdx > endIdx)
			return src.length;
		for (int idx = startIdx; idx <= endIdx; idx++) {
			switch (src[idx]) {
			case '.':
				if (expIdx >= 0)
					return idx + 1;
				if (!decPointIsComma) {
					if (foundDecPoint)
						return idx + 1;
					else {
						foundDecPoint = true;
					}
				} else if (end || type != 'C')
					return idx + 1;
				break;
			case ',':
				if (expIdx >= 0)
					return idx + 1;
				if (decPointIsComma) {
					if (foundDecPoint)
						return idx + 1;
					else {
						foundDecPoint = true;
					}
				} else if (end || type != 'C')
					return idx + 1;
				break;
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '0':
				// Example: "1 2" is rejected at position 3, because the backward scan from '2'
				// meets a blank and then a digit. Blanks between digits are therefore refused,
				// while blanks between a sign and a digit are allowed.
				if (end || (type == 'F' && expDigits >= 4))
					return idx + 1;
				// Inside an exponent a digit is accepted only after the exponent sign, so "1E+5"
				// passes and "1E5" fails at the '5'.
				if (expIdx < 0 || foundExpSign) {
					int spaces = 0;
					for (int idx0 = idx - 1; idx0 >= startIdx; idx0--) {
						switch (src[idx0]) {
						case ' ':
							spaces++;
							break;
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
						case '0':
							if (spaces > 0)
								return idx + 1;
							break;
						}
					}
					foundDigit = true;
					if (expIdx >= 0)
						expDigits++;
				} else {
					return idx + 1;
				}
				break;
			case '+':
				if (expIdx >= 0) {
					if (foundExpSign || expDigits > 0)
						return idx + 1;
					foundExpSign = true;
				} else if (!foundSign && !end) {
					foundSign = true;
					if (foundDigit) {
						end = true;
						// Floating input may not carry a trailing sign.
						if (type == 'F')
							return idx + 1;
					}
				} else
					return idx + 1;
				break;
			case '-':
				if (expIdx >= 0) {
					if (foundExpSign || expDigits > 0)
						return idx + 1;
					foundExpSign = true;
				} else if (!foundSign && !end) {
					foundSign = true;
					if (foundDigit) {
						end = true;
						if (type == 'F')
							return idx + 1;
					}
				} else
					return idx + 1;
				break;
			//
			// both DB and CR signs are supported
			//
			case 'D':
			case 'd':
				// CR and DB are accepted only for edited input, and idx < endIdx keeps the
				// look-ahead inside the trimmed range.
				if (type == 'C' && idx < endIdx && (src[idx + 1] == 'B' || src[idx + 1] == 'b')) {
					if (foundSign)
						return idx + 1;
					else
						foundSign = true;
					idx++;
					end = true;
				} else {
					return idx + 1;
				}
				break;
			case 'C':
			case 'c':
				if (type == 'C' && idx < endIdx && (src[idx + 1] == 'R' || src[idx + 1] == 'r')) {
					if (foundSign)
						return idx + 1;
					else
						foundSign = true;
					idx++;
					end = true;
				} else {
					return idx + 1;
				}
				break;
			case 'E':
			case 'e':
				if (type == 'F' && expIdx < 0) {
					expIdx = idx;
				} else
					return idx + 1;
				break;
			case ' ':
				break;
			default:
				// Any other character passes only in edited input, before a trailing sign, and
				// when it equals cc.
				if (end || type != 'C' || src[idx] != cc)
					return idx + 1;
			}
		}
		// An exponent marker with no digits after it is reported at the marker itself.
		if (expIdx >= 0 && expDigits == 0)
			return expIdx + 1;
		return Return;
	}

	/**
	 * Lenient parse with a scale supplied by the caller: points, letters and extra signs are
	 * ignored instead of being flagged. Example: "12.5" with scale 2 collects the digits 125 and
	 * yields CobolVP18(125, 2), which is 1.25.
	 */
	public static CobolNum get(String s, int scale) {
		boolean minus = false;
		boolean foundDigit = false;
		boolean foundSign = false;
		boolean end = false;

		long num = 0;
		char[] src = s.trim().toCharArray();
		int nDigits = 0;
		char[] cNum = new char[src.length + 1];
		int cnIdx = 1;

		cNum[0] = '-';
		for (int idx = 0; idx < src.length; idx++) {
			switch (src[idx]) {
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '0':
				num = (num * 10) + (src[idx] - '0');
				cNum[cnIdx++] = src[idx];
				nDigits++;
				foundDigit = true;
				break;
			case '+':
				if (foundSign || end) {
				} else {
					foundSign = true;
					if (foundDigit)
						end = true;
				}
				break;
			case '-':
				if (foundSign || end) {
				} else {
					minus = true;
					foundSign = true;
					if (foundDigit)
						end = true;
				}
				break;
			//
			// both DB and CR signs are supported
			//
			case 'D':
			case 'd':
				if (idx + 1 < src.length && (src[idx + 1] == 'B' || src[idx + 1] == 'b')) {
					if (foundSign) {
					} else {
						minus = true;
						foundSign = true;
					}
					idx++;
					end = true;
				}
				break;
			case 'C':
			case 'c':
				if (idx + 1 < src.length && (src[idx + 1] == 'R' || src[idx + 1] == 'r')) {
					if (foundSign) {
					} else {
						minus = true;
						foundSign = true;
					}
					idx++;
					end = true;
				}
				break;
			}
		}

		CobolNum Return;

		// Above 18 digits the copied text in cNum goes through BigCobolInt at the requested scale;
		// unlike the other parser, there is no switch to double above 31 digits.
		if (nDigits > MAX_LN_DIGITS) {
			if (minus)
				Return = new CobolVP31(new BigCobolDec(new BigCobolInt(new String(cNum, 0, cnIdx)), scale));
			else
				Return = new CobolVP31(
						new BigCobolDec(new BigCobolInt(new String(cNum, 1, --cnIdx)), scale));
		} else {
			if (minus)
				num = -num;
			Return = new CobolVP18(num, scale);
		}

		return Return;
	}

	/**
	 * Divides by 10^scale as a float or double; a scale of zero or below returns the unscaled
	 * value as it is.
	 */
	public static final float floatValue(long val, int scale) {
		if (scale > 0)
			return (float) (val / factDouble[scale]);
		else
			return val;
	}

	public static final double doubleValue(long val, int scale) {
		if (scale > 0)
			return val / factDouble[scale];
		else
			return val;
	}

	/**
	 * Maps a difference to -1, 0 or 1; a NaN difference fails both tests and yields -1.
	 */
	public static final int evalCompare(float diff) {
		return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
	}

	public static final int evalCompare(double diff) {
		return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
	}

	public CobolNum set(long nLong, int nScale) {
		return set(nLong, nScale, false);
	}

	public abstract CobolNum set(long nLong, int nScale, boolean rounding);

	public abstract CobolNum set(BigCobolDec val);

	public abstract CobolNum set(float val);

	public abstract CobolNum set(double val);

	public abstract CobolNum set(CobolNum val, boolean rounding, boolean truncate);

	public int getType() {
		return type;
	}

	public abstract CobolNum add(CobolNum val);

	public abstract void addToMe(short value);

	public abstract void subFromMe(short value);

	public abstract void multiplyByMe(short value);

	public abstract void divideIntoMe(boolean checkdivbyzero, short value);

	public void divideIntoMe(short i) {
		divideIntoMe(false, i);
	}

	public abstract void addToMe(int value);

	public abstract void subFromMe(int value);

	public abstract void multiplyByMe(int value);

	public abstract void divideIntoMe(boolean checkdivbyzero, int value);

	public void divideIntoMe(int i) {
		divideIntoMe(false, i);
	}

	public abstract void addToMe(long value);

	public abstract void subFromMe(long value);

	public abstract void multiplyByMe(long value);

	public abstract void divideIntoMe(boolean checkdivbyzero, long value);

	public void divideIntoMe(long i) {
		divideIntoMe(false, i);
	}

	public abstract CobolNum add1();

	public abstract CobolNum subtract(CobolNum val);

	public abstract CobolNum subtract1();

	/**
	 * A non-integral exponent goes through Math.pow on doubles. An integral one uses exp - 1
	 * repeated multiplications and, when negative, a final division of 1 by the product. Example:
	 * 2 to the power -3 gives 8, then 1 divided by 8 at run-time scale.
	 */
	public CobolNum pow(CobolNum val) {
		boolean inv = false;
		CobolNum Return;

		if (val.scale() != 0)
			return new CobolDouble(Math.pow(this.doubleValue(), val.doubleValue()));
		int exp = val.intValue();
		if (exp == 0)
			return new CobolVP18(1L, 0);
		if (exp < 0) {
			inv = true;
			exp = -exp;
		}
		Return = this;
		for (int i = 1; i < exp; i++) {
			Return = Return.multiply(this);
		}
		if (inv) {
			Return = new CobolVP18(1L, 0).divide(Return);
		}
		return Return;
	}

	public abstract CobolNum multiply(CobolNum val);

	public abstract CobolNum multiply36(CobolNum val);

	/**
	 * Scale -1 asks for run-time digits, and checkdivbyzero false makes a zero divisor fall to the
	 * default INFINITY case.
	 */
	public CobolNum divide(CobolNum val) {
		return divide(false, val, -1, false);
	}

	public CobolNum divide(CobolNum val, int scale) {
		return divide(false, val, scale, false);
	}

	public CobolNum divide(CobolNum val, int scale, boolean rounding) {
		return divide(false, val, scale, rounding);
	}

	public CobolNum divide(boolean checkdivbyzero, CobolNum val) {
		return divide(checkdivbyzero, val, -1, false);
	}

	public CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale) {
		return divide(checkdivbyzero, val, scale, false);
	}

	public abstract CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale,
			boolean rounding);

	public CobolNum divide36(boolean checkdivbyzero, CobolNum val) {
		return divide36(checkdivbyzero, val, -1, false);
	}

	/**
	 * Exact division through BigCobolDec, at 31 digits when scale is -1, unless either operand is
	 * float or double, in which case it uses the subclass divide.
	 */
	public final CobolNum divide36(boolean checkdivbyzero, CobolNum val, int scale,
			boolean rounding) {
		if (type == DOUBLE_TYPE || val.type == DOUBLE_TYPE || type == FLOAT_TYPE
				|| val.type == FLOAT_TYPE)
			return divide(checkdivbyzero, val, scale, rounding);
		else
			return divideBd(checkdivbyzero, bigCobDecValue(), val.bigCobDecValue(), scale,
					rounding);
	}

	public CobolNum divide36(boolean checkdivbyzero, CobolNum val, int scale) {
		return divide36(checkdivbyzero, val, scale, false);
	}

	/**
	 * Long division digit by digit: the integer quotient comes first, then each step multiplies
	 * the remainder by 10 and appends one quotient digit. The number of digits appended becomes
	 * the scale. Example: 2 / 3 with scale 2 builds 6 and then 66; the next digit is 6, so
	 * rounding gives CobolVP18(67, 2).
	 */
	protected static CobolNum divideLn(boolean checkdivbyzero, long n1, int s1, long n2,
			int s2, int scale, boolean rounding) {
		int diff = s1 - s2;
		CobolNum cn;

		// With a null policy result, which is case 3 or -3, the dividend is returned unchanged.
		if (n2 == 0) {
			cn = divideByZeroLn(checkdivbyzero);
			if (cn == null)
				cn = new CobolVP18(n1, s1); // dividend unchanged
			return cn;
		}

		long result = n1 / n2;
		n1 %= n2; // Resto della divisione.

		// When the remainder is too large to multiply by 10 safely, the divisor is divided by 10
		// instead; this keeps the next digit the same apart from the dropped low digit of the
		// divisor.
		if (n1 <= max && n1 >= min)
			n1 *= 10L;
		else
			n2 /= 10L;

		int i;
		// Run-time digits go on until the remainder is zero or the quotient nears 18 digits.
		// Setting scale to Integer.MAX_VALUE here keeps the final setScale from ever triggering.
		if (scale == -1) { // Run-time digits.
			scale = Integer.MAX_VALUE; // To be set on return
			for (i = 0; result < max18 && result > min18 && n1 != 0; i++) {
				final long tmpRes = (result * 10) + (n1 / n2);
				//
				// Break when there's no room for new result
				//
				if (tmpRes >= max18 || tmpRes <= min18) {
					break;
				}
				result = tmpRes;
				n1 %= n2; // Resto della divisione.
				if (n1 <= max && n1 >= min)
					n1 *= 10L;
				else
					n2 /= 10L;
			}
		} else {
			// The integer quotient already carries scale s1 - s2, so only the remaining digits up
			// to the requested scale are generated.
			int sc = scale - diff; // Scala richiesta (dovuta al giro).

			for (i = 0; i < sc && result < max18 && result > min18; i++) {
				final long tmpRes = (result * 10) + (n1 / n2);
				//
				// Break when there's no room for new result
				//
				if (tmpRes >= max18 || tmpRes <= min18) {
					break;
				}
				result = tmpRes;
				n1 %= n2; // Resto della divisione.
				if (n1 <= max && n1 >= min)
					n1 *= 10L;
				else
					n2 /= 10L;
			}
		}
		// Applies the 10^(s2 - s1) factor. A positive diff simply adds to the scale, and a
		// negative diff multiplies the result by 10 per step, or lowers the scale instead when the
		// result is too large or already past the requested scale.
		if (diff != 0) {
			if (diff < 0) {
				for (int j = -diff; j > 0; j--) {
					if (i <= scale && result <= max && result >= min) {
						result *= 10L;
					} else {
						i--;
					}
				}
			} else {
				i += diff;
			}
		}
		// The remainder has already been multiplied by 10, so n1 / n2 is the next digit. A digit
		// of magnitude 5 or more moves the result one unit away from zero.
		if (rounding) {
			if ((n1 / n2) >= 5)
				result++;
			else if ((n1 / n2) <= -5)
				result--;
		}

		cn = new CobolVP18(result, i);
		// Extra digits beyond the requested scale, produced by the diff adjustment, are cut by
		// setScale without rounding.
		if (scale < i)
			cn.setScale(scale);
		return cn;
	}

	private static CobolNum divideByZeroBd(boolean checkdivbyzero)
			throws DivideByZeroException {
		// The configured policy applies only when the caller asks for the check; otherwise the
		// value is 0 and the default case returns INFINITY.
		final int v = checkdivbyzero ? CHECKDIV_PROPERTY : 0;
		switch (v) {
		case 1:
			throw new DivideByZeroException();
		case 2:
			return new CobolVP31(new BigCobolDec()); // 0
		case 3:
			// Null tells divideBd to keep the dividend; divideByZeroLn follows the same protocol
			// for divideLn.
			return null;
		case -1:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
			return CobolNum.INFINITY;
		case -2:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
			return new CobolVP31(new BigCobolDec());
		case -3:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
			return null;
		default:
			return CobolNum.INFINITY;
		}
	}

	private static CobolNum divideByZeroLn(boolean checkdivbyzero)
			throws DivideByZeroException {
		final int v = checkdivbyzero ? CHECKDIV_PROPERTY : 0;
		switch (v) {
		case 1:
			throw new DivideByZeroException();
		case 2:
			return new CobolVP18(0L, 0);
		case 3:
			return null; // Resto invariato.
		case -1:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
			return CobolNum.INFINITY;
		case -2:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
			return new CobolVP18(0L, 0);
		case -3:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
			return null; // Resto invariato.
		default:
			return CobolNum.INFINITY;
		}
	}

	public abstract void divideIntoMeByZero(boolean checkdivbyzero)
			throws DivideByZeroException;

	/**
	 * The int passed to BigCobolDec.divide is 1 when rounding is requested and 0 when it is not.
	 */
	protected static CobolNum divideBd(boolean checkdivbyzero, BigCobolDec n1, BigCobolDec n2,
			int scale, boolean rounding) {
		CobolNum cn;

		if (n2.isZero()) {
			cn = divideByZeroBd(checkdivbyzero);
			if (cn == null)
				cn = new CobolVP31(n1); // dividend unchanged
			return cn;
		}

		if (scale == -1)
			return new CobolVP31(n1.divide(n2, MAX_BD_DIGITS, rounding ? 1 : 0));
		else
			return new CobolVP31(n1.divide(n2, scale, rounding ? 1 : 0));
	}

	/**
	 * Unlike the long and BigCobolDec paths, the float and double variants return the dividend
	 * themselves for cases 3 and -3 instead of null.
	 */
	static CobolNum divideFloat(boolean checkdivbyzero, float n1, float n2, int scale, boolean rounding) {
		if (n2 == 0) {
			final int v = checkdivbyzero ? CHECKDIV_PROPERTY : 0;
			switch (v) {
			case 1:
				throw new DivideByZeroException();
			case 2:
				return new CobolFloat(0.0F);
			case 3:
				return new CobolFloat(n1); // Resto immutato.
			case -1:
				Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
				return CobolNum.INFINITY;
			case -2:
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
				return new CobolFloat(0.0F);
			case -3:
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
				return new CobolFloat(n1); // Resto immutato.
			default:
				return CobolNum.INFINITY;
			}
		}
		return new CobolFloat(n1 / n2);
	}

	static CobolNum divideDouble(boolean checkdivbyzero, double n1, double n2, int scale,
			boolean rounding) {
		if (n2 == 0) {
			final int v = checkdivbyzero ? CHECKDIV_PROPERTY : 0;
			switch (v) {
			case 1:
				throw new DivideByZeroException();
			case 2:
				return new CobolDouble(0.0);
			case 3:
				return new CobolDouble(n1); // Resto immutato.
			case -1:
				Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
				return CobolNum.INFINITY;
			case -2:
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
				return new CobolDouble(0.0);
			case -3:
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
				return new CobolDouble(n1); // Resto immutato.
			default:
				return CobolNum.INFINITY;
			}
		}
		return new CobolDouble(n1 / n2);
	}

	/**
	 * Binary search over powers of ten for the count of integer digits of the absolute value.
	 * Values below 10, fractions and zero included, count as 1, and the result is capped at 32.
	 * Example: 12345.6 is at least 10^4 and below 10^5, so the result is 5.
	 */
	public static int getNumIntDigits(double n1) {
		if (n1 < 0)
			n1 = -n1;
		if (n1 < factDouble[16]) {
			if (n1 < factDouble[8]) {
				if (n1 < factDouble[4]) {
					if (n1 < factDouble[2]) {
						if (n1 < factDouble[1])
							return 1;
						return 2;
					}
					if (n1 < factDouble[3])
						return 3;
					return 4;
				}
				if (n1 < factDouble[6]) {
					if (n1 < factDouble[5])
						return 5;
					return 6;
				}
				if (n1 < factDouble[7])
					return 7;
				return 8;
			}
			if (n1 < factDouble[12]) {
				if (n1 < factDouble[10]) {
					if (n1 < factDouble[9])
						return 9;
					return 10;
				}
				if (n1 < factDouble[11])
					return 11;
				return 12;
			}
			if (n1 < factDouble[14]) {
				if (n1 < factDouble[13])
					return 13;
				return 14;
			}
			if (n1 < factDouble[15])
				return 15;
			return 16;
		}
		if (n1 < factDouble[24]) {
			if (n1 < factDouble[20]) {
				if (n1 < factDouble[18]) {
					if (n1 < factDouble[17])
						return 17;
					return 18;
				}
				if (n1 < factDouble[19])
					return 19;
				return 20;
			}
			if (n1 < factDouble[22]) {
				if (n1 < factDouble[21])
					return 21;
				return 22;
			}
			if (n1 < factDouble[23])
				return 23;
			return 24;
		}
		if (n1 < factDouble[28]) {
			if (n1 < factDouble[26]) {
				if (n1 < factDouble[25])
					return 25;
				return 26;
			}
			if (n1 < factDouble[27])
				return 27;
			return 28;
		}
		if (n1 < factDouble[30]) {
			if (n1 < factDouble[29])
				return 29;
			return 30;
		}
		if (n1 < factDouble[31])
			return 31;
		return 32;
	}

	public static int getNumIntDigits(BigCobolDec n1) {
		return n1.precision();
	}

	/**
	 * Same search over the long powers; the answer ranges from 1 to 19.
	 */
	public static int getNumDigits(long n1) {
		if (n1 < 0)
			n1 = -n1;

		if (n1 < fact[16]) {
			if (n1 < fact[8]) {
				if (n1 < fact[4]) {
					if (n1 < fact[2]) {
						if (n1 < fact[1])
							return 1;
						return 2;
					}
					if (n1 < fact[3])
						return 3;
					return 4;
				}
				if (n1 < fact[6]) {
					if (n1 < fact[5])
						return 5;
					return 6;
				}
				if (n1 < fact[7])
					return 7;
				return 8;
			}
			if (n1 < fact[12]) {
				if (n1 < fact[10]) {
					if (n1 < fact[9])
						return 9;
					return 10;
				}
				if (n1 < fact[11])
					return 11;
				return 12;
			}
			if (n1 < fact[14]) {
				if (n1 < fact[13])
					return 13;
				return 14;
			}
			if (n1 < fact[15])
				return 15;
			return 16;
		}
		if (n1 < fact[17])
			return 17;
		if (n1 < fact[18])
			return 18;
		return 19;

	}

	/**
	 * A product of an a-digit and a b-digit number has at most a + b digits, so a total of 18 or
	 * less multiplies safely in a long. Example: 123456789 times 1000000000 has 19 digits in
	 * total, so it goes through BigCobolInt; the 18-digit product still fits, so the result is
	 * CobolVP18.
	 */
	protected static CobolNum multiplyLn(long n1, int s1, long n2, int s2) {
		CobolNum Return;

		int excDigits = (getNumDigits(n2) + getNumDigits(n1)) - MAX_LN_DIGITS;
		if (excDigits <= 0)
			Return = new CobolVP18((n1 * n2), s1 + s2);
		else {
			BigCobolInt r = new BigCobolInt(n1).multiplyInt(new BigCobolInt(n2));
			if (r.precision() > MAX_LN_DIGITS)
				Return = new CobolVP31(new BigCobolDec(r, s1 + s2));
			else
				Return = new CobolVP18(r.longValue(), s1 + s2);
		}

		return Return;
	}

	protected CobolNum multiplyBd(BigCobolDec n1, BigCobolDec n2) {
		return new CobolVP31(n1.multiply(n2));
	}

	public CobolNum remainder(CobolNum val) {
		return remainder(false, val, -1);
	}

	public CobolNum remainder(boolean checkdivbyzero, CobolNum val) {
		return remainder(checkdivbyzero, val, -1);
	}

	public CobolNum remainder(CobolNum val, int scale) {
		return remainder(false, val, scale);
	}

	/**
	 * Computes this minus q times val, where q is the quotient at scale s, and s is 0 when
	 * run-time scale is requested. A quotient that passes CobolNumBase.fp and CobolNumBase.finite
	 * is cut to s places toward zero first. Example: 7 remainder 2 gives q = 3 and the result 1.
	 */
	public CobolNum remainder(boolean checkdivbyzero, CobolNum val, int scale) {
		int s = scale == -1 ? 0 : scale;
		CobolNum q = divide(checkdivbyzero, val, s, false);
		if (CobolNumBase.fp(q) && CobolNumBase.finite(q))
			q = CobolNumBase.of(q.bigDecimalValue().setScale(s, RoundingMode.DOWN));
		return subtract(q.multiply(val));
	}

	/**
	 * These overloads swap the operands and negate the result, so they depend on the argument's
	 * own compareTo not delegating back here.
	 */
	public int compareTo(ICobolVar val) {
		return -val.compareTo(this);
	}

	public int compareTo(CobolVar val) {
		return -val.compareTo(this);
	}

	public int compareTo(NumericVar val) {
		return -val.compareTo(this);
	}

	public abstract int compareTo(CobolNum val);

	public abstract int compareTo(long unscaled, int scale);

	/**
	 * On a tie both max and min return this.
	 */
	public CobolNum max(CobolNum val) {
		return compareTo(val) < 0 ? val : this;

	}

	public CobolNum min(CobolNum val) {
		return compareTo(val) > 0 ? val : this;
	}

	public abstract long getUnscaledLong(boolean[] err);

	public abstract void toBinaryByteArray(Memory mem, int offset, int length);

	public abstract void toBinaryByteArray(byte[] buf, int offset, int length);

	public abstract long getUnscaledLong();

	public abstract void setSizeDigit(int size, int digits);

	public abstract void setSizeByteUnsigned(int size);

	public abstract void setSizeByteSigned(int size);

	public abstract void setScale(int scale, boolean rounding, boolean truncate);

	public void setScale(int scale) {
		setScale(scale, false, false);
	}

	public abstract void roundUpIfNeeded(int scaleDiff);

	// scaleDiff positivo (ridurre scala)
	public static final long roundUpIfNeeded(long unscaled, int scaleDiff) {
		long remainder;
		if (unscaled < 0) {
			if ((remainder = (-unscaled % fact[scaleDiff])) >= (fact[scaleDiff] >> 1)) {
				unscaled += remainder;
				unscaled -= fact[scaleDiff];
			}
		} else {
			if ((remainder = (unscaled % fact[scaleDiff])) >= (fact[scaleDiff] >> 1)) {
				unscaled -= remainder;
				unscaled += fact[scaleDiff];
			}
		}
		return unscaled;
	}

	/**
	 * Converts an unscaled value from oldScale to newScale. Raising the scale first keeps only the
	 * low 18 - (newScale - oldScale) digits, unless lenInBytes is set, so that the multiply stays
	 * within 18 digits. Example: 123 from scale 0 to 2 gives 12300. Lowering the scale by more
	 * than 18 gives 0.
	 */
	static long computeUnscValue(long unscaled, int oldScale, int newScale, boolean rounding,
			boolean lenInBytes) {
		if (unscaled == 0)
			return 0;
		else if (newScale != oldScale) {
			if (newScale > oldScale) {
				if (!lenInBytes) {
					unscaled %= fact[MAX_LN_DIGITS - newScale + oldScale];
				}
				unscaled *= fact[newScale - oldScale];
			} else {
				int diff = oldScale - newScale;
				if (diff >= fact.length) { // diff > 18
					unscaled = 0;
				} else {
					// Half away from zero. Example: -125 at scale 1 going to scale 0 has an excess
					// of 5, so -12 becomes -13. Without rounding, Java long division truncates
					// toward zero.
					if (rounding) {
						int inc = 0;
						if (unscaled < 0) {
							if ((-unscaled % fact[diff]) >= (fact[diff] >> 1))
								inc = -1; // (-x % y = excess)
						} else {
							if ((unscaled % fact[diff]) >= (fact[diff] >> 1))
								inc = 1; // (+x % y = excess)
						}
						unscaled /= fact[diff];
						unscaled += inc;
					} else {
						unscaled /= fact[oldScale - newScale];
					}
				}
			}
		}
		return unscaled;
	}

	public abstract int scale();

	public abstract int precision();

	public CobolNum abs() {
		return signum() >= 0 ? this : negate();
	}

	public abstract int signum();

	public abstract void negateMe();

	public abstract CobolNum negate();

	/**
	 * Brings both values to the larger scale before subtracting. When that would push the rescaled
	 * operand past 18 digits, the comparison moves to BigCobolDec. Example: 1.5 against 2 compares
	 * 15 with 20 and returns -1.
	 */
	protected static int compareLn(long n1, int s1, long n2, int s2) {
		long c = 0;
		int diff = s1 - s2;
		if (diff == 0) {
			c = n1 - n2;
		} else if (diff > 0) {
			if (diff + getNumDigits(n2) - MAX_LN_DIGITS > 0)
				return BigCobolDec.valueOf(n1, s1).compareTo(BigCobolDec.valueOf(n2, s2));
			c = (n1) - (n2 * fact[diff]);
		} else {
			diff = -diff;
			if (diff + getNumDigits(n1) - MAX_LN_DIGITS > 0)
				return BigCobolDec.valueOf(n1, s1).compareTo(BigCobolDec.valueOf(n2, s2));
			c = (n1 * fact[diff]) - (n2);
		}
		if (c > 0)
			return 1;
		else if (c < 0)
			return -1;
		else
			return 0;
	}

	protected int compareBd(BigCobolDec n1, BigCobolDec n2) {
		return n1.compareTo(n2);
	}

	/**
	 * Aligns both operands to the larger scale. When rescaling would overflow 18 digits, the
	 * operand with more decimals loses its low decimals instead, so the sum is truncated. Example:
	 * 0.005 (5, scale 3) plus an 18-digit integer drops the 5 and returns the integer at scale 0.
	 */
	protected static CobolNum addLn(long n1, int s1, long n2, int s2) {
		int diff = s1 - s2;
		int nScale;
		if (diff > 0) {
			int excDigits = diff + getNumDigits(n2) - MAX_LN_DIGITS;
			if (excDigits > 0) {
				if (diff < excDigits) {
					n1 /= fact[diff];
					nScale = s1 - diff;
				} else {
					n1 /= fact[excDigits];
					n2 *= fact[diff - excDigits];
					nScale = s1 - excDigits;
				}
			} else {
				nScale = s1;
				n2 *= fact[diff];
			}
		} else if (diff < 0) {
			diff = -diff;
			int excDigits = diff + getNumDigits(n1) - MAX_LN_DIGITS;
			if (excDigits > 0) {
				if (diff < excDigits) {
					n2 /= fact[diff];
					nScale = s2 - diff;
				} else {
					n2 /= fact[excDigits];
					n1 *= fact[diff - excDigits];
					nScale = s2 - excDigits;
				}
			} else {
				nScale = s2;
				n1 *= fact[diff];
			}
		} else
			nScale = s1;
		return new CobolVP18(n1 + n2, nScale);
	}

	protected CobolNum addBd(BigCobolDec n1, BigCobolDec n2) {
		return new CobolVP31(n1.add(n2));
	}

	public abstract void shift(int positions);

	@Override
	public abstract String toString(); // serve per DISPLAY...per esempio.

	public abstract float floatValue();

	public abstract double doubleValue();

	public abstract int shortValue();

	public abstract int intValue();

	public abstract long longValue();

	public abstract int shortValue(boolean signed);

	public abstract int intValue(boolean signed);

	public abstract long longValue(boolean signed);

	public abstract CobolNum integerFunc();

	public abstract CobolNum integerPart(); // Returns only the Integer part.

	public abstract BigDecimal bigDecimalValue();

	public abstract BigCobolDec bigCobDecValue();

	public boolean isPositive() {
		return signum() == 1;
	};

	public boolean isNegative() {
		return signum() == -1;
	};

	/**
	 * Uses the default digit encoding table from NumericVar.
	 */
	public final void toCobolByteArray(byte[] Return, int len) {
		toCobolByteArray(Return, len, NumericVar.encoded_digits);
	}

	public abstract void toCobolByteArray(byte[] buf, int len, byte[] encodedDigits);

	public abstract int toByteArray(byte[] buf);

	/**
	 * Writes the sign, the digits and the decimal point from EncBytes and
	 * NumericVar.encoded_digits into Return, and returns the count written; values below 1 get no
	 * leading zero. Example: 1234 at scale 2 writes "12.34" for a count of 5, and -5 at scale 3
	 * writes "-.005" for a count of 5.
	 */
	public static int toByteArray(long unscaled, int scale, byte[] Return) {

		int idx = 0;
		int len = 0;
		if (unscaled < 0) {
			len++;
			unscaled = -unscaled;
			Return[idx++] = C_MINUS;
		}
		if (scale > 0)
			len++;

		int digits = getNumDigits(unscaled);
		len += digits;

		int intLen = digits - scale;
		if (intLen <= 0)
			len += -intLen;

		if (intLen <= 0) { // .0000012, 0.000012
			Return[idx++] = C_POINT;
			for (int i = -intLen - 1; i >= 0; i--)
				Return[idx++] = C_0;
		}
		// Digits are emitted from the most significant one down, by dividing by the matching power
		// of ten and keeping the remainder; the point follows the last integer digit.
		for (int i = digits, j = 1; i > 0; i--, j++) {
			Return[idx++] = NumericVar.encoded_digits[(int) (unscaled / fact[i - 1])];
			unscaled = unscaled % fact[i - 1];

			if (j == intLen && scale > 0)
				Return[idx++] = C_POINT;
		}
		return len;
	}

	/**
	 * Checks whether a value fits a binary field of nBytes bytes. Negative values get a limit one
	 * larger to match two's-complement range, and field widths past the table never report
	 * overflow. Example: signed 1 byte allows -128 but not -129.
	 */
	public static boolean isLongOverflowByte(long unscaled, int nBytes, boolean signed,
			int scaleDiff) {
		long myFact;
		if (nBytes == 8) { // caso particolare: limite del long con segno
			myFact = factBytes[nBytes][1];
		} else if (nBytes < factBytes.length) {
			myFact = factBytes[nBytes][signed ? 1 : 0];
		} else {
			// comunque in questo modo non ottengo overflow
			return false;
		}
		if (unscaled < 0) {
			myFact += 1;
		}
		// A positive scaleDiff drops fractional digits from the value, while a negative one
		// shrinks the limit by the same power of ten.
		if (scaleDiff > 0) {
			unscaled /= fact[scaleDiff];
		} else if (scaleDiff < 0) {
			myFact /= fact[-scaleDiff];
		}
		if (unscaled < 0) {
			return unscaled < -myFact;
		}
		return unscaled > myFact;

	}

	/**
	 * The destination holds destIntPart + scale digits. Example: 123.45 as unscaled 12345 at scale
	 * 2 into two integer digits gives a total of 4, and 12345 exceeds 9999, so it overflows.
	 * Totals above 18 are never reported.
	 */
	public static boolean isLongOverflow(long unscaled, int scale, int destIntPart) {

		int tot;
		if ((tot = (destIntPart + scale)) > MAX_LN_DIGITS) { // unscaled di base con scale 0 è
			// sempre corretto
			//
			// oppure destIntPart >=19
			//
			return false;
		}
		if (unscaled < 0) {
			return unscaled < factMin[tot];
		}
		return unscaled > factMax[tot];
	}

	//
	// overflow checks used by display
	//
	public abstract boolean isOverflow(CobolNum digits, int digits2);

	public abstract boolean isOverflowByte(CobolNum digits, int signDigits, boolean signed);

	/**
	 * Prints each entry of factBytesBigInt in hexadecimal, unsigned then signed, by way of
	 * BigInteger.
	 */
	public static void main(String args[]) {
		for (int i = 0; i < factBytesBigInt.length; i++) {
			System.out.println(new BigInteger(factBytesBigInt[i][0].toString()).toString(16));
			System.out.println(new BigInteger(factBytesBigInt[i][1].toString()).toString(16));
		}

	}

}
