/*
 * Abstract base for fixed-decimal numeric variables. Each instance pairs its bytes in shared
 * memory with a cached CobolNum, theValue, and subclasses convert between the two through
 * updateCache and updateMemory. Reads go through num(), which reloads the cache from memory only
 * when the memory object reports this variable was not last used. Writes funnel into
 * set(long,int,boolean,boolean) or set(CobolNum,boolean,boolean), which rescale, check overflow by
 * digits or by bytes, cut the value to size and then mark memory as unsynced. A static block reads
 * configuration for numeric-content checking and zero-padded display.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.VelteraRuntimeException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A general class for numbers with fixed decimals.
 * @see CobolNum
 */
public abstract class NumericVar extends CobolVar
    implements com.veltera.rts.INumericVar, EncBytes 
{
	/**
	 * Read once from the ".gui.show_zeroes" property; when true, toString pads the integer part
	 * with leading zeros and gives signed values an explicit sign.
	 */
	public final static boolean showZeroes; // flag for showZeroes

	/**
	 * checkNumericContent throws runtime error 31 when this is 1, logs when it is -1 and does
	 * nothing when it is 0; other values can come from a numeric property setting.
	 */
	public static int checkNC; // flag for CHECK NUMERIC CONTENT

	/**
	 * toString takes a prefix of these 32 zeros as leading padding, so the padding width must not
	 * exceed 32.
	 */
	public final static String zeroFill = "00000000000000000000000000000000";

	/**
	 * Ten rows indexed by digit value 0 to 9, each pairing the digit character with another
	 * character constant; the tables below share this shape.
	 */
	final static byte[][] dca_encoded_sign = {
			{ C_0, C_BC }, { C_1, C_J }, { C_2, C_K }, { C_3, C_L },
			{ C_4, C_M }, { C_5, C_N }, { C_6, C_O }, { C_7, C_P },
			{ C_8, C_Q }, { C_9, C_R } };

	final static byte[][] dci_encoded_sign = {
			{ C_BO, C_BC }, { C_A, C_J }, { C_B, C_K }, { C_C, C_L },
			{ C_D, C_M }, { C_E, C_N }, { C_F, C_O }, { C_G, C_P },
			{ C_H, C_Q }, { C_I, C_R } };

	final static byte[][] dcm_encoded_sign = {
			{ C_0, C_p }, { C_1, C_q }, { C_2, C_r }, { C_3, C_s },
			{ C_4, C_t }, { C_5, C_u }, { C_6, C_v }, { C_7, C_w },
			{ C_8, C_x }, { C_9, C_y } };

	final static byte[][] dcb_encoded_sign = {
			{ C_0, C_BB }, { C_1, C_A }, { C_2, C_B }, { C_3, C_C }, { C_4,
					C_D }, { C_5, C_E }, { C_6, C_F }, { C_7, C_G }, { C_8,
					C_H }, { C_9, C_I } };

	final static byte[][] dcr_encoded_sign = {
			{ C_0, C_SPACE }, { C_1, C_EXCL_MK }, { C_2, C_QUOT_MK },
			{ C_3, C_NUM_SN }, { C_4, C_DOLLAR }, { C_5, C_PERCENT },
			{ C_6, C_AMP }, { C_7, C_APOST }, { C_8, C_L_PAR },
			{ C_9, C_R_PAR } };

	/**
	 * Digits sit at the index equal to their value, followed by minus at index 10 and point at
	 * index 11.
	 */
	final static byte[] encoded_digits = { C_0, C_1, C_2, C_3, C_4, C_5, C_6,
			C_7, C_8, C_9, C_MINUS, C_POINT };

	/**
	 * Shared literal zero with one integer digit, no decimals and no sign.
	 */
	public final static NumericVar
		ZERO = Literal.get.num(0L,1,0,false);

	/**
	 * The digit count intLen + decLen sizes theValue, and decLen is the scale every stored value
	 * is brought to.
	 */
	final  short intLen,   // numberof integer digits.
		decLen;                      // number of decimal digits.

	final boolean signed;

	/**
	 * Cached value; it can lag behind memory, so read it through num() rather than directly.
	 */
	public CobolNum theValue;

	/**
	 * When true, overflow is judged against the byte length len and the signed or unsigned range,
	 * not against intLen digits.
	 */
	protected boolean lenInBytes;

	protected int len,          // byte length
		end;                    // end position of variable.

	private static final long serialVersionUID = 123L;

	/**
	 * Subclasses decode the raw bytes in mem into val; num() and the byte setters call this to
	 * bring the cache in line with memory.
	 */
	abstract void updateCache(byte[] mem, CobolNum val);

	abstract void updateMemory(byte[] mem, CobolNum val);

	public void setZero()
	{
		defaultInitialize();
	}
	
	public void setAllZero()
	{
		defaultInitialize();
	}
	
	static final CobolNum zero = CobolNum.noo(0L, 0);

	/**
	 * Indexed by physical length 0 to 18 and giving a digit count; bDigits reads it, so larger
	 * lengths would go out of bounds.
	 */
	public static final int[] XLEN;

	/**
	 * Number of digits; when none are declared, derived from the physical length.
	 */
	protected static int bDigits(int phisLen, int il, int dl)
	{
		// Declared digits win; only with none, for example bDigits(4, 0, 0), is the table used,
		// giving XLEN[4] = 9.
		int result = il + dl;
		if (result == 0)
			result = XLEN[phisLen];

		return result;
	}

	NumericVar(byte[] m, int ida, int il, int dl, boolean s,
			int b4, int[] ro, int[] rc, String n,boolean decPointComma)
	{
		super(m, ida, b4, ro, rc, n, decPointComma);
		intLen = (short) il;
		decLen = (short) dl;
		signed = s;
		// The cache is built with the declared precision and scale; len and end are then read once
		// so set() can check byte overflow without recomputing them.
		theValue = CobolNum.get(intLen + decLen, decLen);
		len = getLen();
		end = getEnd();
	}

	NumericVar(CobolVar p, int ida, int il, int dl, boolean s,
			int b4, int[] ro, int[] rc, String n,boolean decPointComma)
	{
		super(p, ida, b4, ro, rc, n, decPointComma);
		intLen = (short) il;
		decLen = (short) dl;
		signed = s;
		theValue = CobolNum.get(intLen + decLen, decLen);
		len = getLen();
		end = getEnd();
	}

	int getAlphaBuffSize()
	{
		// Room for the integer digits plus one, a sign when signed, and the point plus decimals;
		// for example 5 integer digits, 2 decimals, signed gives 6 + 1 + 3 = 10.
		int result = intLen + 1;

		if (signed)
			result++;

		if (decLen > 0)
			result += decLen + 1;

		return result;
	}

	protected Object clone()
	{
		NumericVar result;
		try
		{
			result = (NumericVar) super.clone();
			// The cache gets its own copy so the clone and the original do not share one mutable
			// CobolNum.
			result.theValue = CobolNum.noo(theValue);
		}
		catch (CloneNotSupportedException e)
		{
			result = null;
		}
		return result;
	}

	protected void updateEnd()
	{
		end = getEnd();
	}

	public boolean isSigned()
	{
		return signed;
	}

	public NumericVar set(CobolVar value)
	{
		value.moveTo(this);
		return this;
	}

	void internalSet(CobolVar src)
	{
		src.moveTo(this);
	}

	/**
	 * parse a byte range containing digit characters, with an optional
	 * leading minus, as a long signed decimal integer.
	 *
	 *
	 * @exception  NumberFormatException  if a non digit character is found
	 *
	 * @see java.lang.Long#parseLong
	 */
	long parseLong(byte[] ds, int di, int df)
		throws NumberFormatException
	{
		long result = 0;
		boolean negative = false;
		// A single leading minus is allowed; the range di..df is inclusive, and if only the minus
		// is present the loop does not run and 0 is returned.
		if (ds[di] == C_MINUS)
		{
			negative = true;
			di++;
		}

		for (int i = di; i <= df; i++)
		{
			if (ds[i] >= C_0 && ds[i] <= C_9)
				result = result * 10 + ds[i] - C_0;
			else
				throw new NumberFormatException("" + ds[i]);
		}

		return negative ? -result : result;
	}

	void setBytes(byte[] src, int ps, int lnt)
	{
		if (src == null)
			return;

		// fd is the inclusive index of the last byte of the range.
		final int fd = ps + lnt - 1;

		// get rid of leading blanks
		while (ps <= fd && src[ps] == C_SPACE)
			ps++;

		// get rid of trailing blanks
		int ls = fd;
		while (ls >= ps && src[ls] == C_SPACE)
			ls--;

		// All-blank input leaves lnt at zero and falls to the final branch, which stores zero.
		lnt = ls + 1 - ps;

		// call set(long unscaled,int scale,boolean rounded,boolean checkOverflow)
		if (lnt > 0)
		{
			// Only '.' is treated as the point here, whatever the variable's decimal-point-comma
			// setting is.
			byte dot_char = C_POINT;

			int dot;
			for (dot = ps; dot <= ls && src[dot] != dot_char; dot++)
				;

			if (dot <= ls) // we have a decimal point
			{
				// Fraction digits past decLen are never parsed, so they are truncated; "12.345"
				// with decLen 2 gives ip = 12 * 100 = 1200, then 1200 + 34 = 1234 at scale 2,
				// which is 12.34.
				int nDec = ls - dot;
				if (nDec > decLen)
					nDec = decLen;

				try
				{
					if (nDec > 0)
					{
						long ip = parseLong(src, ps, dot - 1)
								* CobolNum.fact[nDec];
						// The leading-minus test covers a zero integer part: "-0.5" with decLen 1
						// gives ip = 0, then 0 - 5 = -5 at scale 1, which is -0.5.
						if (ip < 0 || src[ps] == C_MINUS)
						{
							set(ip - parseLong(src, dot + 1, dot + nDec),
									nDec, false, false);
						}
						else
						{
							set(ip + parseLong(src, dot + 1, dot + nDec),
									nDec, false, false);
						}
					}
					else
					{

						set(parseLong(src, ps, dot - 1), nDec, false, false);

					}
				}
				catch (NumberFormatException ex)
				{
					// src is not numeric, set value to 0
					set(0, 0, false, false);
				}
			}
			else
			// non decimal point numbers
			{
				try
				{
					set(parseLong(src, ps, ls), 0, false, false);
				}
				catch (NumberFormatException ex)
				{
					// src is not numeric, set value to 0
					set(0, 0, false, false);
				}
			}
		}
		else
			// empty string, set to 0
			set(0, 0, false, false);
	}

	public boolean set(String val)
	{
		return set(CobolNum.get(val, false));
	}

    public boolean set(byte[] src, int start, int len, boolean adjust)
    {
        // After the raw bytes are copied, the cache is reloaded so theValue matches the new
        // memory.
        boolean result= super.set(src, start, len, getLen(), adjust);
        updateCache(memory.getMemory(this), theValue);
        return result;
    }
	
    public final boolean set(byte[] src, int start, int len, 
			int totLen,boolean adjust)
   {
       boolean result= super.set(src, start, len, totLen, adjust);
       updateCache(memory.getMemory(this), theValue);
       return result;
	}

	public boolean set(CobolNum cn)
	{
		return set(cn, false, false);
	}

	public boolean set(Object n)
	{
		// Null leaves the variable unchanged and returns true; NumericVar goes through its current
		// num(), and unknown types are parsed from their toString().
		if (n != null)
		{
			if (n instanceof CobolNum)
				return set((CobolNum) n, false, false);
			if (n instanceof NumericVar)
				return set(((NumericVar) n).num(), false, false);

			if (n instanceof BigDecimal)
				return set((BigDecimal) n);
			if (n instanceof Double)
				return set(((Double) n).doubleValue());
			if (n instanceof Float)
				return set(((Float) n).doubleValue());

			return set(n.toString());
		}
		else
			return true;

	}

	public boolean set(boolean n)
	{
		// true stores 1 and false stores 0.
		return set(n ? 1L : 0L, 0, false, false);
	}

	public boolean set(byte n)
	{
		return set(n, 0, false, false);
	}

	public boolean set(char n)
	{
		return set(n, 0, false, false);
	}

	public boolean set(short n)
	{
		return set(n, 0, false, false);
	}

	public boolean set(int n)
	{
		return set(n, 0, false, false);
	}

	public boolean set(long n)
	{
		return set(n, 0, false, false);
	}

	public boolean set(float val)
	{
		return set(CobolNum.noo(val), false, false);
	}

	public boolean set(double val)
	{
		return set(CobolNum.noo(val), false, false);
	}

	public boolean set(BigCobolDec bd)
	{
		// Values with more digits than fit the long path go through the big-number form; otherwise
		// an unscaled long with the same scale is used.
		if (bd.precision() > CobolNum.MAX_LN_DIGITS)
			return set(CobolNum.noo(bd), false, false);

		return set(CobolNum.noo(bd.unscaled18Digits(bd.scale()), bd.scale()),
				false, false);
	}

	public boolean set(BigDecimal jbd)
	{
		BigInteger uv = jbd.unscaledValue();
		// More than 63 bits cannot be held in a signed long, so those values take the big-number
		// path.
		if (uv.bitLength() > 63)
			return set(CobolNum.noo(jbd), false, false);

		return set(CobolNum.noo(uv.longValue(), jbd.scale()), false, false);
	}
	
	public boolean set(byte[] src)
	{
		return set(src, 0, src.length, true);
	}

	// ////////////////////////////////////////////////////////////////////////

	public boolean toboolean()
	{
		// Any nonzero value, including a fraction such as 0.01, maps to true.
		return num().signum() != 0;
	}

	public byte tobyte()
	{
		// The value is first taken as an int and then narrowed, so high bits are dropped.
		return (byte) num().intValue();
	}

	public char tochar()
	{
		return (char) num().intValue();
	}

	public short toshort()
	{
		return (short) num().intValue();
	}

	public int toint()
	{
		return num().intValue();
	}

	public long tolong()
	{
		return num().longValue();
	}

	public float tofloat()
	{
		return num().floatValue();
	}

	public double todouble()
	{
		return num().doubleValue();
	}

	// ////////////////////////////////////////////////////////////////////////

	public boolean set(long val, int dca, boolean rnd, boolean ovfc)
	{
		// Returns true when nothing was stored, either because the variable is final or because
		// overflow was found with ovfc set; returns false after a store.
		if (isFinal)
			return true;

		boolean ovf = false;

		// A positive scaleDiff means the input has more decimals than the field; rounding, when
		// asked for, is applied to the unscaled long before the value is stored.
		int scaleDiff = dca - decLen;
		if (rnd && scaleDiff > 0)
			val = CobolNum.roundUpIfNeeded(val, scaleDiff);

		if (lenInBytes)
		{
			ovf = CobolNum.isLongOverflowByte(val, len, signed, scaleDiff);
			if (ovf && ovfc)
				return true;
		}
		else
		{
			ovf = CobolNum.isLongOverflow(val, dca, intLen);
			if (ovf && ovfc)
				return true;
		}

		// Unsigned fields store the magnitude, so -5 becomes 5.
		if (signed == false && val < 0)
			val = -val;
		theValue.set(val, dca);
		// When scales differ, the cache is brought to decLen with rounding off.
		if (decLen != dca)
			theValue.setScale(decLen, false, lenInBytes);

		// On overflow without ovfc the value is still stored, then cut to the field's byte range
		// or to intLen and decLen digits.
		if (ovf)
		{
			if (lenInBytes)
			{
				if (signed)
					theValue.setSizeByteSigned(len);
				else
					theValue.setSizeByteUnsigned(len);
			}
			else
				theValue.setSizeDigit(intLen, decLen);
		}

		// Memory is only flagged out of date here; for variables in a dynamic table the bytes are
		// written at once.
		memory.setUnsync(this);
		if (inDynamicTable)
		{
			updateMemory(getMemory());
		}
		
		return false;
	}

	public void addToMe(long rhs)
	{
		// num() returns the cache object itself, so the arithmetic changes theValue in place and
		// set(cn) then rescales, truncates and marks memory unsynced.
		CobolNum cn = num();
		cn.addToMe(rhs);
		set(cn);
	}

	public void subFromMe(long rhs)
	{
		CobolNum tmpNum = num();
		tmpNum.subFromMe(rhs);
		set(tmpNum);
	}

	public void multiplyByMe(long rhs)
	{
		CobolNum cn = num();
		cn.multiplyByMe(rhs);
		set(cn);
	}

	public void divideIntoMe(long rhs)
	{
		divideIntoMe(false, rhs);
	}

	public void divideIntoMe(boolean checkdivbyzero, long rhs)
	{
		// With the check on and a zero divisor, CobolNum handles the case and memory is written
		// directly, bypassing set().
		if (checkdivbyzero && rhs == 0)
		{
			theValue.divideIntoMeByZero(checkdivbyzero);
			updateMemory(memory.getMemory(), theValue);
		}
		else
		{
			CobolNum cn = num();
			cn.divideIntoMe(rhs);
			set(cn);
		}
	}

	public boolean set(CobolNum nuovo, boolean round, boolean ovfc)
	{
		if (isFinal)
			return true;

		CobolNum d = nuovo;

		// Rounding works on a copy so the caller's CobolNum is left unchanged.
		if (round && decLen < d.scale())
		{
			d = CobolNum.noo(d);
			d.setScale(decLen, round, lenInBytes);
		}

		boolean ovf = false;

		if (lenInBytes)
		{
			ovf = d.isOverflowByte(theValue, len, signed);
			if (ovf && ovfc)
				return true;
		}
		else
		{
			ovf = d.isOverflow(theValue, intLen);
			if (ovf && ovfc)
				return true;
		}

		theValue.set(d, round, lenInBytes);
		// Unsigned fields keep the magnitude of a negative input.
		if (!signed && theValue.signum() < 0)
			theValue.negateMe();
		if (decLen != d.scale())
			theValue.setScale(decLen, round, lenInBytes);
		if (ovf)
		{
			if (lenInBytes)
			{
				if (signed)
					theValue.setSizeByteSigned(len);
				else
					theValue.setSizeByteUnsigned(len);
			}
			else
				theValue.setSizeDigit(intLen, decLen);
		}
		memory.setUnsync(this);
		return false;
	}

	public CobolNum num()
	{
		// Memory is decoded only when another variable used it last; otherwise the cache is taken
		// as current.
		if (!memory.isLastUsed(this))
			updateCache(memory.getMemory(this), theValue);
		return theValue;
	}

	public void updateCache()
	{
		updateCache(memory.getMemory(this), theValue);
	}

	long getLong()
	{
		return num().getUnscaledLong();
	}

	int internalCompare(ICobolVar cfrt)
	{
		// The comparison is reversed and negated so the argument's own type chooses the compareTo
		// overload.
		return -((CobolVar) cfrt).compareTo(this);
	}

	public int compareTo(NumericVar cfrt)
	{
		return num().compareTo(cfrt.num());
	}

	public int compareTo(CobolNum cfrt)
	{
		return num().compareTo(cfrt);
	}

	public int compareTo(CobolVar cfrt)
	{
		return -cfrt.compareTo(this);
	}

	public int compareTo(NumericLiteralAll cfrt)
	{
		return -cfrt.compareTo(this);
	}

	/**
	 * The alphabet table is ignored for numeric-to-numeric comparison.
	 */
	public int compareTo(NumericVar cfrt, int[] alph)
	{
		return num().compareTo(cfrt.num());
	}

	public int compareTo(CobolVar cfrt, int[] alph)
	{
		return -cfrt.compareTo(this, alph);
	}

	public int compareTo(NumericLiteralAll cfrt, int[] alph)
	{
		return -cfrt.compareTo(this, alph);
	}

	public int integer()
	{
		return num().intValue();
	}

	public int scale()
	{
		return decLen;
	}

	public int intLength()
	{
		return intLen;
	}

	public static NumericVar literal(String n, boolean decPointComma)
	{
		CobolNum num = CobolNum.get(n, decPointComma);
		int scale=num.scale();
		int precision=num.precision();

		NumericVar result;
		// A negative precision sends the value down the floating-point literal path.
		if (precision < 0)
		{
			result = Literal.get.num(num.doubleValue(),decPointComma);
		}
		else
		{
			result = Literal.get.num(num, precision - scale, scale,decPointComma);
		}
		
		return result;
	}

	public static NumericVar literal(double n, boolean decPointComma)
	{
		return Literal.get.num(n,decPointComma);
	}

	public static NumericVar literal(CobolNum n,boolean decPointComma)
	{
		// type 2: double, type 3: float
		if (n.getType() == 2)
			return Literal.get.num(n.doubleValue(),decPointComma);
		if (n.getType() == 3)
			return Literal.get.num(n.floatValue(),decPointComma);

		return Literal.get.num(n, n.precision(), n.scale(),decPointComma);
	}

	public static NumericVar literal(CobolNum n, int il, int dl, boolean decPointComma)
	{
		return Literal.get.num(n, il, dl,decPointComma);
	}

	public static NumericVar literal(long n, int il, int dl, boolean decPointComma)
	{
		return Literal.get.num(n, il, dl,decPointComma);
	}

	public CobolVar moveTo(NumericVar dest)
	{
		// No rounding and no overflow check, so digits beyond the destination's size are cut off.
		dest.set(num(), false, false);
		return this;
	}

	public CobolVar moveTo(PicNumEdit dest)
	{
		dest.set(this);
		return this;
	}

	public CobolVar moveTo(PicN dest)
	{
		dest.set(this);
		return this;
	}

	public CobolVar moveTo(PicX dest)
	{
		dest.set(this);
		return this;
	}

	public boolean isInteger()
	{
		if (!isNumeric())
			return false;
		if (decLen == 0)
			return true;
		// For example decLen 2 with unscaled 1200 gives 1200 % 100 == 0, so 12.00 counts as an
		// integer.
		return getLong() % CobolNum.fact[decLen] == 0;
	}

	public boolean isPositive()
	{
		return isNumeric() && getLong() > 0;
	}

	public boolean isNegative()
	{
		return isNumeric() && getLong() < 0;
	}

    public boolean isNumeric()
    {
        return true;
    }
	public Object getId()
	{
		// The unscaled value is narrowed to int before the lookup.
		return ObjectVar.getId((int) getLong());
	}

	public NumericVar setId(Object o)
	{
		long l;
		// A CobolVar that reports null maps to id 0.
		if (o instanceof CobolVar && ((CobolVar) o).isNull())
			l = 0;
		else
			l = ObjectVar.ssetId(o);
		set(l, 0, false, false);
		return this;
	}
	
	public INumericVar setIId(Object o)
	{
		return setId(o);
	}
	
	public NumericVar at(int[] i)
	{
		return (NumericVar) intAt(i);
	}

	public NumericVar at(int i)
	{
		return (NumericVar) intAt(i);
	}

	public NumericVar atNC(int[] i)
	{
		return (NumericVar) intAtNC(i);
	}

	public NumericVar atNC(int i)
	{
		return (NumericVar) intAtNC(i);
	}

	public NumericVar setDepending(CobolVar by)
	{
		return (NumericVar) intSetDepending(by);
	}
	
    public NumericVar byVal()
    { 
        byValue=true;
        return this;
    }

    public NumericVar byRef()
    {
        byValue=false;
        return this;
    }

    public NumericVar copy()
    {
        return (NumericVar)intCopy();
    }	
	
	protected void initialize(int[] filler, CobolVar[] src)
	{
		// ALL_TO_VALUE is compared by identity; otherwise the first filler entry equal to 4
		// selects the source to move from, and with no sources the default initialization runs.
		if (filler == ALL_TO_VALUE && dynValue != null)
			setValue(dynValue);
		else if (src != null)
		{
			for (int i = 0; i < filler.length; i++)
			{
				if (filler[i] == 4)
				{
					src[i].moveTo(this);
					break;
				}
			}
		}
		else
		{
			defaultInitialize();
		}
	}
    
	public String toString()
    {
        return toString(isDecPointComma,false);
    }

	public String toString(boolean decPointComma)
    {
        return toString(decPointComma,false);
    }
    
	public String toStringNoGui()
    {
        return toString(isDecPointComma,true);
    }
	
    private String toString(boolean decPointComma,boolean noGui)
    {
        String s;
        // For example intLen 5, signed, value -12.34: the minus is removed, "." is at index 2, so
        // 5 - 2 = 3 zeros are added, giving "-00012.34".
        if (!noGui && showZeroes == true)
        {
            CobolNum theNum = num();
            StringBuffer result = new StringBuffer(theNum.toString());

            String sign;
            if (signed == true)
            {
                if (theNum.isNegative())
                {
                    sign = "-";

                    // remove leading '-' (will be re-added below)
                    result.deleteCharAt(0);
                }
                else
                    sign = "+";
            }
            else
            {
                sign = "";
            }
            int iLen;
            if(decLen>0)
            {
              if ((iLen = result.indexOf(".")) < 0)
                  iLen = result.length();
            }
            else
              iLen = result.length();

            iLen = intLen - iLen;
            if(iLen>0)
              result.insert(0, zeroFill.substring(0, iLen));
            // Insert the sign
            result.insert(0, sign);

            s = result.toString();
        }
        else
        {
            
          s = num().toString();
        }
        // The point is swapped for a comma only in the returned text; the stored value is not
        // touched.
        if (decPointComma)
        {
        	s = s.replace('.', ',');
        }
        
        return s;
    }

	public int hashCode()
	{
		// The hash is taken from the BigCobolDec form of the current value.
		return num().bigCobDecValue().hashCode();
	}

	public boolean equals(Object rhs)
	{
		if (rhs instanceof NumericVar)
		{
			return compareTo((NumericVar) rhs) == 0;
		}

		return false;
	}

	/**
	 * cNum holds digit values from cnIdx onward, and entries of 10 or more become '0'; for
	 * [x,1,2,3,4], cnIdx 1 and decLen 2, the integer digits shift left one slot and the point goes
	 * in, giving "12.34".
	 */
	static BigCobolDec getBD(char[] cNum, int cnIdx, boolean negative, int decLen)
	{
		if (decLen > 0)
		{
			// move digits over the dec. pt.
			int k = cNum.length - 1;
			int i;
			for (i = decLen; i > 0; i--)
			{
				if (cNum[k] < 10)
					cNum[k] += '0';
				else
					cNum[k] = '0';

				k--;
			}
			for (i = cnIdx; i <= k; i++)
			{
				if (cNum[i] < 10)
					cNum[i - 1] = (char) (cNum[i] + '0');
				else
					cNum[i - 1] = '0';
			}
			cNum[k] = '.';
			cnIdx--;
		}
		else
		{
			for (int k = cNum.length - 1; k >= cnIdx; k--)
			{
				if (cNum[k] < 10)
					cNum[k] += '0';
				else
					cNum[k] = '0';
			}
		}

		// get rid of leading zeroes
		int endcnum = cNum.length - 1;
		// The loop stops at the last character, so an all-zero integer still leaves "0".
		while (cnIdx < endcnum && cNum[cnIdx] == '0')
			cnIdx++;

		// A free slot before cnIdx must exist to hold the minus.
		if (negative)
			cNum[--cnIdx] = '-';

		return new BigCobolDec(new String(cNum, cnIdx, cNum.length - cnIdx));
	}	
	
    /**
     * Acts only when isNumeric() reports false; whether it throws, logs or ignores depends on
     * checkNC.
     */
    protected final void checkNumericContent() {
        if (!isNumeric()) {
            if (checkNC == 1)
                throw new VelteraRuntimeException(31,
                        (name == null) ? "" : name);
            else if (checkNC == -1)
                Factory.log("CHECK NUMERIC CONTENT: detected not numeric "
                        + ((name == null) ? "" : name));
        }
    }
	
    /**
     * Configurable Item for check numeric content. The possible values are:
     * <ul>
     * <li>Y, S, T, 1: Numeric Content check</li>
     * <li>N, F, 0: No check</li>
     * <li>otherwise the numeric value of the property</li>
     * </ul>
     */
	static {
		// Only the first character of the property decides the mode; unrecognised characters fall
		// back to reading the property as a number.
		char tmp = Config.getProperty(".check.numeric_content", "N").charAt(0);
		if (tmp == 'Y' || tmp == 'y' || tmp == 'S' || tmp == 's' || tmp == 'T'
				|| tmp == 't' || tmp == '1')
			checkNC = 1;
		else if (tmp == 'N' || tmp == 'n' || tmp == 'F' || tmp == 'f'
				|| tmp == '0')
			checkNC = 0;
		else
			checkNC = Config.getProperty(".check.numeric_content", 0);

		showZeroes = Config.getProperty(".gui.show_zeroes", false);
		XLEN = new int[] { 0, 2, 4, 7, 9, 12, 14, 15, 18, 21, 24, 26, 28, 31,
				31, 33, 35, 35, 38 };
	}
	
	CobolVar getDefaultValue()
	{
		// Default initialization uses the figurative zero in this variable's decimal-point style.
		return Factory.getFigurativeZero(isDecPointComma);
	}

    public NumericVar offs(int offs) {
        // The result of the CobolVar offset helper is cast back so callers keep the numeric type.
        return (NumericVar)intOffs(offs);
    }
    
    public NumericVar offsNC(int offs) {
        return (NumericVar)intOffsNC(offs);
    }

}
