/*
 * Stores a decimal number in packed form, two digits per byte, with the sign in the low nibble of
 * the last byte, and keeps those bytes in step with a cached CobolNum. Writes go through
 * updateMemory and reads through updateCache. Both take a long path when the total digit count
 * fits CobolNum.MAX_LN_DIGITS and a BigCobolDec path otherwise. The sign nibbles a field writes
 * come from its opt value, fixed at construction, and isNumeric accepts only those plus the
 * negative nibble.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Factory;
import com.veltera.rts.SignEncOpt;

/** packed decimal **/
public final class Pic9Comp_3 extends NumericVar implements SignEncOpt {
  private static final long serialVersionUID = 123L;
  /**
   * Sign nibble written for values of zero or more when the field is signed; the unsigned nibble
   * below is written instead when it is not.
   */
  private final byte positive;
  private final byte unsigned;

  private static final byte[] UNSIGNED = {
    (byte) 0xf, (byte) 0xc,
  };
  private static final byte[] POSITIVES = {
    (byte) 0xf, (byte) 0xc,
    (byte) 0xc, (byte) 0xb, (byte) 0xc,
  };
  private static final byte NEGATIVE = (byte) 0xd;

  /**
   * opt 0 gives 0xf, opt 3 gives 0xb, and opt 1, opt 4 and every other value give 0xc.
   */
  private static byte getPositive(int opt) {
    switch (opt) {
    case 0: return POSITIVES[0];
    case 1: return POSITIVES[1];
    case 3: return POSITIVES[3];
    case 4: return POSITIVES[4];
    default: return POSITIVES[2];
  }
  }

  /**
   * Only opt 5 gives 0xc; any other opt gives 0xf.
   */
  private static byte getUnsigned(int opt) {
    switch (opt) {
    case 5: return UNSIGNED[1];
    default: return UNSIGNED[0];
  }
  }

  public Pic9Comp_3(byte[] m, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name, int opt, boolean pComma) {
    // The byte length is digits/2+1. Seven digits take 4 bytes, seven digit nibbles plus the sign.
    // Six digits also take 4, which leaves a leading pad nibble.
    super(m, i, il, dl, s, (il + dl) / 2 + 1, dimSize, dim, name, pComma);
    positive = getPositive(opt);
    unsigned = getUnsigned(opt);
    // With a backing buffer the cached value is loaded from the bytes at once; the parent-based
    // constructor does not do this.
    if (m != null) {
      updateCache(m, theValue);
    }
  }

  public Pic9Comp_3(CobolVar par, int i, int il, int dl, boolean s, int[] dimSize, int[] dim, String name, int opt, boolean pComma) {
    super(par, i, il, dl, s, (il + dl) / 2 + 1, dimSize, dim, name, pComma);
    positive = getPositive(opt);
    unsigned = getUnsigned(opt);
  }

  @Override
  int getAlphaBuffSize() {
    return super.getAlphaBuffSize() + 1;
  }
  /**
   * Fills from the last byte backwards. Its high nibble gets the units digit, then each earlier
   * byte takes the next digit in its low nibble and the one after in its high nibble, down to
   * curOffset. Digits beyond the field's nibbles are not written.
   */
  private void putBDToMem(byte[] mem, BigCobolDec _bcd) {
    int i = end - 1;
    BigCobolDec val = new BigCobolDec(_bcd);
    byte b;
    
    if (val.isNegative()) {
      b = NEGATIVE;
    } else {
      if (signed) {
        b = positive;
      } else {
        b = unsigned;
      }
    }
	byte nibble = val.getDecDigit(0);
	val.shift(-1);
    b |= (nibble << 4);
    mem[i--] = b;
    while (i >= curOffset) {
  	  nibble = val.getDecDigit(0);
  	  val.shift(-1);
      b = nibble;
  	  nibble = val.getDecDigit(0);
  	  val.shift(-1);
      b |= (nibble << 4);
      mem[i--] = b;
    }
  }

  /**
   * Same layout as putBDToMem, with digits taken by % 10 and / 10: -123 in a 5-digit field of 3
   * bytes gives 00 12 3D.
   */
  private void putLongToMem(byte[] mem, long val) {
    int i = end - 1;
    byte b;
    if (val < 0) {
      val = -val;
      b = NEGATIVE;
    } else {
      if (signed) {
        b = positive;
      } else {
        b = unsigned;
      }
    }
	byte nibble = (byte) (val % 10L);
	val /= 10L;
    b |= (nibble << 4);
    mem[i--] = b;
    while (i >= curOffset) {
  	  nibble = (byte) (val % 10L);
  	  val /= 10L;
      b = nibble;
  	  nibble = (byte) (val % 10L);
  	  val /= 10L;
      b |= (nibble << 4);
      mem[i--] = b;
    }
  }
 

  @Override
  void updateMemory(byte[] mem, CobolNum cn) {
    if (intLen + decLen <= CobolNum.MAX_LN_DIGITS) {
      putLongToMem(mem, cn.getUnscaledLong());
    } else {
      putBDToMem(mem, cn.bigCobDecValue());
    }
  }

  @Override
  void updateMemory(byte[] mem) {
    if (intLen + decLen <= CobolNum.MAX_LN_DIGITS) {
      putLongToMem(mem, num().getUnscaledLong());
    } else {
      putBDToMem(mem, num().bigCobDecValue());
    }
  }

  @Override
  public void defaultInitialize() {
    // Clears the bytes, then puts the non-negative sign in the last byte, so a 3-byte signed field
    // with positive 0xc becomes 00 00 0C.
    theValue.lnUnscValue = 0L;
    byte[] mem = getMemory();
    Factory.myFill(mem, curOffset, end, (byte) 0);
    if (signed) {
      mem[end - 1] = positive;
    } else {
      mem[end - 1] = unsigned;
    }
  }

  @Override
  void updateCache(byte[] mem, CobolNum cn) {
    if (intLen + decLen <= CobolNum.MAX_LN_DIGITS) {
      cn.set(getLongFromMem(mem), decLen);
    } else {
      cn.set(getBDFromMem(mem));
    }
  }

  /**
   * Reads the units digit from the high nibble of the last byte, then the low and high nibbles of
   * each earlier byte with weights 10, 100 and so on. 00 12 3D gives 123, negated to -123 because
   * the sign nibble is 0xd. Nibbles above 9 are not rejected here.
   */
  private long getLongFromMem(byte[] mem) {
    int i = end;
    long Return = 0L, decFact = 1;
    boolean negative = myIsNegative();
    
    i--;
    Return = (mem[i] >> 4) & 0x0f;
    decFact = 10;

    i--;
    while (i >= curOffset) {
      Return += (mem[i] & 0x0f) * decFact;
      decFact *= 10;
      Return += ((mem[i] >> 4) & 0x0f) * decFact;
      decFact *= 10;
      --i;
    }    
    
    if (negative) {
      return -Return;
    } else {
      return Return; 
    }
  }

  private BigCobolDec getBDFromMem(byte[] mem) {
    int i = end;
    boolean negative = myIsNegative();
    
	// Has one slot per digit nibble (2*bytes-1, the digit count or one more) plus spare. It is
	// filled from the end, cnIdx ends at the first used slot, and the slots hold nibble values,
	// not digit characters.
	char[] cNum = new char[intLen + decLen + 2];
    int cnIdx = cNum.length;

    i--;
    cNum[--cnIdx] = (char) ((mem[i] >> 4) & 0x0f);

    i--;
    while (i >= curOffset) {
      cNum[--cnIdx] = (char) (mem[i] & 0x0f);
      cNum[--cnIdx] = (char) ((mem[i] >> 4) & 0x0f);
      --i;
    }    

	return getBD(cNum, cnIdx, negative, decLen);
  }
  public boolean isNumeric() {
    byte[] mem = getMemory();
    // l is the number of digit nibbles, 2*bytes-1, which is 7 for both 6 and 7 digits.
    int l = (intLen + decLen) / 2 * 2 + 1;
    int i = 0;
    byte c;
    // i counts nibbles and advances twice per byte, so on the last byte only the high nibble is
    // checked and the sign nibble is left to the test below. c is masked to 0..15, so only the >9
    // test can fail.
    for (int k = curOffset; k < end && i < l; k++, i++) {
      c = (byte) ((mem[k] >> 4) & 0x0f);
      if (c < 0 || c > 9) {
        return false;
      }
      if (++i < l) {
        c = (byte) (mem[k] & 0x0f);
        if (c < 0 || c > 9) {
          return false;
        }
      }
    }
    c = (byte) (mem[end - 1] & 0x0f);
    // The sign must be one this field writes, or 0xd; with opt 0 both positive and unsigned are
    // 0xf, so 0xc is rejected.
    if (c != positive && c != NEGATIVE && c != unsigned) {
      return false;
    }
    return true;
  }

  public boolean isNegative() {
    return isNumeric() && myIsNegative();
  }

  /**
   * Looks only at the sign nibble and does not check the digits.
   */
  private boolean myIsNegative() {
    return (getMemory()[end - 1] & 0x0f) == NEGATIVE;
  }
}
