/*
 * Turns a number into edited display text by walking the expanded picture once. init expands the
 * picture, finds any floating insertion string and counts digit and decimal positions. edit
 * truncates the number to those positions and emits each symbol with zero suppression, replacing
 * the last suppressed blank with the floating symbol. The result is stored as alphanumeric text
 * through PicX, and moveTo reads that text back as a number.
 */
package com.veltera.types;

import com.veltera.rts.IPicNumEdit;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric-edited item. A number moved in is edited by the picture: 9, Z and * digit positions,
 * a floating +, - or currency string, fixed +, -, CR, DB and currency signs, the decimal point (or V),
 * insertion of comma, B, 0 and /, and BLANK WHEN ZERO. Moved to a numeric item it is de-edited.
 */
public class PicNumEdit extends PicX implements IPicNumEdit {
	private static final long serialVersionUID = 123L;
	private char[] pic;
	private boolean blankWhenZero;
	/**
	 * point and comma swap roles when the decimal point is a comma; floating holds the floating
	 * symbol, or 0 if there is none.
	 */
	private char currency, point, comma, floating;
	/**
	 * digits counts every digit position and decimals those after the point or V.
	 */
	private int floatStart, digits, decimals;
	private boolean hasNine, hasStar;

	public PicNumEdit(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma) {
		this(m, offs, l, dimSize, dim, n, picture, pComma, false, '$');
	}

	public PicNumEdit(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, String picture,
			boolean pComma) {
		this(p, offs, l, dimSize, dim, n, picture, pComma, false, '$');
	}

	public PicNumEdit(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, String picture, boolean pComma,
			boolean blankWhenZero, char currChar) {
		super(m, offs, l, dimSize, dim, n, pComma, false);
		init(picture, pComma, blankWhenZero, currChar);
	}

	public PicNumEdit(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, String picture,
			boolean pComma, boolean blankWhenZero, char currChar) {
		super(p, offs, l, dimSize, dim, n, pComma, false);
		init(picture, pComma, blankWhenZero, currChar);
	}

	private void init(String picture, boolean pComma, boolean blankWhenZero, char currChar) {
		this.blankWhenZero = blankWhenZero;
		currency = currChar;
		// With DECIMAL-POINT IS COMMA, ',' marks decimals and '.' becomes the insertion character.
		point = pComma ? ',' : '.';
		comma = pComma ? '.' : ',';
		pic = expand(picture, currChar);
		floatStart = floatingStart();
		floating = floatStart < 0 ? 0 : pic[floatStart];
		count();
	}

	/** Expands repetitions such as Z(4) and upper-cases the picture symbols but the currency symbol curr ('\0': none). */
	static char[] expand(String picture, char curr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < picture.length(); i++) {
			char c = picture.charAt(i);
			// A count in parentheses repeats the preceding symbol, so "Z(3)9" becomes "ZZZ9"; a
			// '(' at the very start is kept as it is.
			if (c == '(' && sb.length() > 0) {
				int close = picture.indexOf(')', i);
				int times = Integer.parseInt(picture.substring(i + 1, close).trim());
				char r = sb.charAt(sb.length() - 1);
				for (int t = 1; t < times; t++)
					sb.append(r);
				i = close;
			} else
				sb.append(c == curr ? c : Character.toUpperCase(c));
		}
		return sb.toString().toCharArray();
	}

	/** Index of the first symbol of a floating string (+, - or currency written twice or more), or -1. */
	private int floatingStart() {
		for (int i = 0; i < pic.length; i++) {
			char c = pic[i];
			// A floating string is +, - or currency followed by the same symbol, possibly after
			// commas, B, 0 or /. "$$,$$9" gives 0, while "+9" gives none.
			if ((c == '+' || c == '-' || c == currency) && i + 1 < pic.length) {
				for (int j = i + 1; j < pic.length && (pic[j] == c || pic[j] == comma || pic[j] == 'B'
						|| pic[j] == '0' || pic[j] == '/'); j++)
					if (pic[j] == c)
						return i;
			}
		}
		return -1;
	}

	private boolean isDigit(int i) {
		char c = pic[i];
		// The first symbol of a floating string is the sign or currency position and the rest are
		// digit positions, so "--9" has 2 digits.
		return c == '9' || c == 'Z' || c == '*' || (floating != 0 && c == floating && i > floatStart);
	}

	/**
	 * For "ZZ9.99", digits is 5 and decimals is 2; P, commas and signs are not counted.
	 */
	private void count() {
		boolean after = false;
		for (int i = 0; i < pic.length; i++) {
			if (pic[i] == point || pic[i] == 'V')
				after = true;
			else if (isDigit(i)) {
				digits++;
				if (after)
					decimals++;
			}
			hasNine |= pic[i] == '9';
			hasStar |= pic[i] == '*';
		}
	}

	private boolean nineAfter(int i) {
		for (; i < pic.length; i++)
			if (pic[i] == '9')
				return true;
		return false;
	}

	/** The edited form of n. */
	String edit(CobolNum n) {
		// Excess decimals are dropped, not rounded: 12.345 at 2 decimals becomes 12.34, so ds is
		// "1234".
		BigDecimal v = n.bigDecimalValue().setScale(decimals, RoundingMode.DOWN);
		String ds = v.unscaledValue().abs().toString();
		char[] dig = new char[digits];
		// Digits are right-aligned into the picture's positions; with 3 positions, "1234" keeps
		// "234" and short values gain leading zeros.
		for (int i = digits - 1, j = ds.length() - 1; i >= 0; i--, j--)
			dig[i] = j >= 0 ? ds.charAt(j) : '0';
		// zero looks only at the digits that fit, so a value that is all truncated away counts as
		// zero.
		boolean zero = new String(dig).replace('0', ' ').trim().isEmpty();
		// A value that edits to zero shows no minus sign, so -0.001 at 2 decimals prints unsigned.
		boolean neg = v.signum() < 0 && !zero;
		char fill = hasStar ? '*' : ' ';
		char floatSym = floating == currency ? currency : neg ? '-' : floating == '+' ? '+' : ' ';
		StringBuilder out = new StringBuilder();
		boolean supp = true;
		for (int i = 0, k = 0; i < pic.length; i++) {
			char c = pic[i];
			if (isDigit(i)) {
				char d = dig[k++];
				// While suppressing, a zero in a Z, * or floating position prints as a blank, or
				// as a star for *.
				if (supp && c != '9' && d == '0')
					out.append(c == '*' ? '*' : ' ');
				else {
					// At the first significant digit, the last blank becomes the floating symbol:
					// "$$$9" with 5 gives "  $5".
					if (supp && floating != 0 && out.length() > floatStart)
						out.setCharAt(out.length() - 1, floatSym);
					supp = false;
					out.append(d);
				}
			} else if (c == point) {
				// The point ends suppression if the value is nonzero or a 9 follows, so "ZZ.99"
				// with 0.05 prints "  .05".
				if (supp && (!zero || nineAfter(i))) {
					if (floating != 0 && out.length() > floatStart)
						out.setCharAt(out.length() - 1, floatSym);
					supp = false;
				}
				// A point still being suppressed is blanked unless the picture uses stars.
				out.append(supp && !hasStar ? fill : point);
			} else if (c == 'V' || c == 'P') {
				continue;
			} else if (c == comma || c == 'B' || c == '0' || c == '/') {
				// Insertion characters inside the suppressed area take the fill character; B
				// always prints as a space.
				out.append(supp ? fill : c == 'B' ? ' ' : c);
			} else if (i == floatStart) {
				out.append(' ');
			} else if (c == '+') {
				out.append(neg ? '-' : '+');
			} else if (c == '-') {
				out.append(neg ? '-' : ' ');
			} else if ((c == 'C' || c == 'D') && i + 1 < pic.length && pic[i + 1] == (c == 'C' ? 'R' : 'B')) {
				out.append(neg ? (c == 'C' ? "CR" : "DB") : "  ");
				// CR and DB occupy two picture symbols, so the second one is skipped.
				i++;
			} else
				out.append(c);
		}
		// A zero value is blanked completely when BLANK WHEN ZERO is set or there is no 9; with
		// stars, all but the point become '*', so "**.**" stays "**.**".
		if (zero && (blankWhenZero || !hasNine)) {
			for (int i = 0; i < out.length(); i++)
				if (blankWhenZero || !hasStar || out.charAt(i) != point)
					out.setCharAt(i, blankWhenZero || !hasStar ? ' ' : '*');
		}
		return out.toString();
	}

	@Override
	protected void set(NumericVar nv) {
		set(nv.num());
	}

	@Override
	public boolean set(CobolNum c) {
		set(edit(c), true);
		return false;
	}

	/** MOVE numeric-edited TO numeric: the edited text is read back as a number. */
	@Override
	public CobolVar moveTo(NumericVar dest) {
		// The stored edited text is handed to CobolNum.get with the item's decimal-point setting
		// to obtain the number.
		dest.set(CobolNum.get(toString(), isDecPointComma), false, false);
		return this;
	}

	@Override
	int category() {
		return NUMERIC_EDITED;
	}

	@Override
	public void defaultInitialize() {
		set(CobolNum.noo(0L, 0));
	}

	/** VALUE clause: the value is moved to every occurrence. */
	public void valueToTable(CobolVar value, int[] idxs, int[] nDim, int dim) {
		value.moveToTable(this, idxs, nDim, dim);
	}
}
