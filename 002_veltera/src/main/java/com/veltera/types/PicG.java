/*
 * Holds a fixed-length string of two-byte characters over a byte buffer, built on PicX.
 * Comparisons and moves first check for the figurative quote, zero and space, which act as a
 * repeated two-byte pattern from Dbcs. Other operands are compared or copied byte by byte, with
 * the shorter side treated as padded with the fillBA pair. Lengths and substring positions seen by
 * callers count characters of two bytes, while getLen and offsets count bytes. When the
 * veltera.national.acu_compatibility property is set, moves from a PicX first map each single-byte
 * character through Dbcs.dbcs_str.
 */
package com.veltera.types;

import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicG;
import com.veltera.rts.VelteraRuntimeException;

import java.io.UnsupportedEncodingException;

/** double-byte graphic string **/
public class PicG extends PicX implements IPicG {
  /**
   * Read once when the class loads; false unless the property is set.
   */
  private static final boolean acuCompat = Config.getProperty("veltera.national.acu_compatibility", false);
  public PicG(byte[] m, int i, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
    super(m, i, l, dimSize, dim, n, pComma, isJust);
  }

  public PicG(CobolVar par, int i, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
    super(par, i, l, dimSize, dim, n, pComma, isJust);
  }
  PicG(MemMan m, int start, int len, boolean dComma) {
    super(m, start, len, dComma);
  }

  public int compareTo(LiteralAll cfrt) {
    return -cfrt.compareTo(this);
  }

  public int compareTo(NumericLiteralAll cfrt) {
    return -cfrt.compareTo(this);
  }

  /**
   * Compares the field against b repeated, one pair of bytes per step, and returns the difference
   * of the first unequal bytes cast to char. A byte of 0x80 or above sign-extends in that cast and
   * sorts above ASCII. If an odd last byte is reached, it returns -(char)b[0] without reading that
   * byte.
   */
  private int compareToAll(byte[] b) {
    int i;
    int offs;
    int end;
    byte[] mem;

    mem = getMemory();
    offs = getOffset();
    end = offs + getLen();
    
    for (i = offs; i < end; i++) {
      if (i == end - 1) {
        // got all with the last char equal, now check the deciding one
        return (- (char) b[0]);
      }
      if (mem[i] != b[0]) {
        return ((char) mem[i] - (char) b[0]);
      }
      if (mem[++i] != b[1])  {
        return ((char) mem[i] - (char) b[1]);
      }
    } 
    return 0;
  }

  @Override
  public int compareTo(CobolVar val) {
    byte[] val_mem;
    int val_len;
    int c2;
    int i;
    int len;
    int c1;
    int minLen;
    byte[] mem;

    // Figurative values compare this field against their two-byte pattern; any other value is
    // compared byte by byte.
    switch (val.getFigurativeType()) {
    case -4: // quote
      return compareToAll(Dbcs.quoteBA);
    case -3: // zero
      return compareToAll(Dbcs.zeroBA);
    case -2: // space
      return compareToAll(Dbcs.fillBA);
    default:

      val_mem = val.getMemory();
      val_len = val.getLen();
      c2 = val.getOffset();
      len = getLen();
      minLen = len < val_len ? len : val_len;
      c1 = getOffset();
      mem = getMemory();
      
      // The common prefix is compared first, and the first differing byte decides: 41 42 against
      // 41 43 gives 0x42 - 0x43 = -1.
      for (i = 0; i < minLen; i++) {
        if (mem[c1] != val_mem[c2]) {
          return ((char) mem[c1] - (char) val_mem[c2]);
        }
        ++c1;
		++c2;
      } 
      // When val is longer, its extra bytes are checked against fillBA pairs as if this field were
      // padded, so a difference is fill minus val. When this field is longer, its own extra bytes
      // are checked against the same pairs. Equal padding gives 0.
      if (len < val_len) {
        for (; i < val_len; i++) {
          if (i == val_len - 1) {
            // got all with the last char equal, now check the deciding one
            return (- (char) val_mem[c2]);
          }
          if (Dbcs.fillBA[0] != val_mem[c2]) {
            return ((char) Dbcs.fillBA[0] - (char) val_mem[c2]);
          }
          i++;
          ++c2;
          if (Dbcs.fillBA[1] != val_mem[c2]) {
            return ((char) Dbcs.fillBA[1] - (char) val_mem[c2]);
          }
		  ++c2;
        }
      } else {
        for (; i < len; i++) {
          if (i == len - 1) {
            // got all with the last char equal, now check the deciding one
            return (- (char) Dbcs.fillBA[0]);
          }
          if (mem[c1] != Dbcs.fillBA[0]) {
            return ((char) mem[c1] - (char) Dbcs.fillBA[0]);
          }
          i++;
          ++c1;
          if (mem[c1] != Dbcs.fillBA[1]) {
            return ((char) mem[c1] - (char) Dbcs.fillBA[1]);
          }
		  ++c1;
        }
      }
      return 0;
    }
  }

  public int compareTo(NumericVar nv) {
    // A numeric operand is turned into its display string, wrapped in a PicN, and compared by the
    // superclass.
    return super.compareTo(new PicN(nv.basicToString()));
  }


  public int compareTo(NumericLiteralAll cfrt, int[] collSeq) {
    return -cfrt.compareTo(this, collSeq);
  }


  /**
   * collSeq plays no part here; the plain byte comparison applies.
   */
  public int compareTo(CobolVar val, int[] collSeq) {
    return compareTo(val);
  }


  public int compareTo(NumericVar nv, int[] collSeq) {
    return super.compareTo(new PicN(nv.basicToString()), collSeq);
  }

  @Override
  void internalSet(CobolVar cv) {
    switch (cv.getFigurativeType()) {
    case -4: // quote
      setAll(Dbcs.quoteBA);
      break;
    case -3: // zero
      setAllZero();
      break;
    case -2: // space
      setSpace();
      break;
    default:
      // A non-figurative source carries out the move itself through moveTo.
      cv.moveTo(this);
    }
  }

  @Override
  protected void set(PicX px) {
    // A quote figurative fills with the quote pair in either mode.
    if (px.getFigurativeType() == -4) {
      setAll(Dbcs.quoteBA);
    } else if (acuCompat) {
      // Chars below 256 become their Dbcs.dbcs_str entry and others are kept. The result is
      // encoded with encoding, or the platform default charset if that name is unsupported, then
      // stored with padding.
      StringBuffer sb = new StringBuffer();
      for (char c : px.basicToString().toCharArray()) {
    	if (c < 256) {
  	      sb.append(Dbcs.dbcs_str[c]);
    	} else {
      	  sb.append(c);
    	}
      }
      String str = sb.toString();
      byte[] b;
      try {
        b = str.getBytes(encoding);
      } catch (UnsupportedEncodingException e) {
        b = str.getBytes();
      }
      set(b, 0, b.length, true);
    } else {
      super.set(px);
    }
  }
	
  /**
   * Copies up to len bytes of the source into the field and returns false on every path; a final
   * field is left unchanged. A source of len bytes or more is cut: justified keeps its rightmost
   * len bytes (srcStart - diff skips the excess), otherwise its leftmost.
   */
  public boolean set(byte[] src, int srcStart, int srcLen, boolean filling) {
    int to;
    int from;
    int end = getEnd();
    int len = getLen();
    int diff = len - srcLen;

    if (isFinal) {
      return false;
    }

    if (diff <= 0) {
      if (isJustified) {
        Factory.myArraycopy(src, srcStart - diff, getMemory(), getOffset(), len);
      } else {
        Factory.myArraycopy(src, srcStart, getMemory(), getOffset(), len);
      }
    } else {
      // A shorter source goes to the right end when justified and to the left end otherwise; when
      // filling is true, the gap gets fillBA pairs.
      if (isJustified) {
        Factory.myArraycopy(src, srcStart, getMemory(), getOffset() + diff, srcLen);
        if (filling) {
          from = getOffset();
          to = end - srcLen;
          byte[] mem = getMemory();
          // An odd gap cannot hold whole pairs, so the gap byte next to `to` gets a single
          // Factory.SPACE first. With len 10 and srcLen 7 unjustified, the last byte gets SPACE
          // and bytes 7 and 8 get one pair.
          if (((to - from) & 1) != 0) {
            mem[to - 1] = Factory.SPACE;
            to--;
          }
  		  Factory.myFill(mem, from, to, Dbcs.fillBA);
        }
      } else {
        Factory.myArraycopy(src, srcStart, getMemory(), getOffset(), srcLen);
        if (filling) {
          from = getOffset() + srcLen;
          to = end;
          byte[] mem = getMemory();
          if (((to - from) & 1) != 0) {
            mem[to - 1] = Factory.SPACE;
            to--;
          }
  		  Factory.myFill(mem, from, to, Dbcs.fillBA);
        }
      }
    } 

    return false;
  }

  public void setSpace() {
    setAll(Dbcs.fillBA);
  }

  protected void setAll(byte[] b) {
	Factory.myFill(getMemory(), getOffset(), getEnd(), b);
  }

  public void setAllZero() {
  	setAll(Dbcs.zeroBA);
  }

  /**
   * Counts characters, not bytes, and gives 0 when there is no buffer.
   */
  public int getLength() {
    if (getMemory() == null) {
      return 0;
    } else { 
      return getLen() / 2;
    }
  } 

  public PicX sub(int start, int subLen) {
    return subG(start, subLen);
  }
  public ICobolVar intISub(int start) {
	  return subG(start);
  }
  public ICobolVar intISub(int start, int subLen) {
	  return subG(start, subLen);
  }
  protected PicG subG(int start) {
    // start is a 1-based character position and the length runs to the field's end: a 12-byte
    // field from start 2 gives 5 characters.
    return subG(start, getLen() / 2 - start + 1);
  }
  protected PicG subG(int start, int subLen) {
	int len = getLength();
	int maxLen;
	// A bad range is logged when substringCheck is -1 and throws when it is 1; any other value
	// goes on silently. start is then raised to 1 if below it.
	if (checkSubLen(start, subLen, len) <= 0) {
	  switch (substringCheck) {
	  case -1: // log a message
	    Factory.log("CHECK SUBSTRING: detected index out of bound "
	    	+ name + "(" + start + ":" + subLen + ") [" + len + "]");
	    break;
	  case 1: // raise an exception
	    throw new VelteraRuntimeException(1, name + "(" + start + ":" + subLen + ") [" + len + "]");
	  }
	}
    if (start < 1) {
      start = 1;
    }
    PicG Return;
	// Unless substr0lenAll is set, a zero or negative subLen yields an empty field over a new
	// zero-length array; with it set, such a subLen means the rest of the field.
	if (!substr0lenAll && subLen <= 0) {
      Return = new PicG(new byte[0], 0, 0, null, null, name, isDecPointComma, isJustified);
	} else {
	  if (subLen <= 0) {
	    subLen = len - start + 1;
	  } else if (!(this instanceof PicGAnyLength)) {
		// Fixed-size fields cap subLen at the characters left, never below 0. The limit runs to
		// the end of the whole buffer when Factory.substrUnbound is set, else to the field's own
		// end.
		maxLen = Factory.substrUnbound ? (getMemory().length - getOffset()) / 2 : len;
	    subLen = Math.max(0, Math.min(subLen, maxLen - start + 1));
	  }
	  int offs = getOffset();
      // The result views the same bytes, with character start at byte offset offs + 2*(start-1):
      // start 3 and subLen 2 cover offs+4 through offs+7.
      Return = new PicG(getMemory(), offs + (start * 2) - 2, subLen * 2, null, null, name, isDecPointComma, isJustified);
      // For dynamic memory the view gets a new MemMan built on the current array.
      if (memory.isDynamic()) {
  		Return.memory = new MemMan(getMemory());
	  }
	}
    return Return;
  }

  String myToString(CobolVar delim) {
    if (delim == null) {
      return null;
    }
    // Figurative delimiters become one character: the right double quotation mark, the fullwidth
    // digit zero, or the ideographic space.
    switch (delim.getFigurativeType()) {
    case -4: // quote
      return String.valueOf('\u201d');
    case -3: // zero
      return String.valueOf('\uff10');
    case -2: // space
      return String.valueOf('\u3000');
    default:
      return super.myToString(delim);
    }
  }
}
