package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicN;
import com.veltera.rts.VelteraRuntimeException;

public class PicN extends PicX implements IPicN {

	private static final UTFEndian utfHandler = UTFEndian.noo();

	private final static char fillCh = ' ';

	private static final byte[] encoded_digits = {
		(byte) '0',
		(byte) '1',
		(byte) '2',
		(byte) '3',
		(byte) '4',
		(byte) '5',
		(byte) '6',
		(byte) '7',
		(byte) '8',
		(byte) '9',
		(byte) '-',
		(byte) '.'
	};

	private static final byte[] fillBA = utfHandler.charToByte(new char[]{fillCh},new byte[2], 0, 1);
	private static final byte[] zeroBA = utfHandler.charToByte(new char[]{'0'},     new byte[2], 0, 1);

	private static final long serialVersionUID = 123L;
	static byte[] stringToByte(String s, byte[] b) {
		return stringToByte( s, b, 0, b.length);
	}
	static byte[] stringToByte(String s, byte[] b, int offset, int len) {
		return charToByte(s.toCharArray(),b,offset,len);
	}
	static byte[] charToByte(char[] c, byte[] b, int offset, int len) {
		return utfHandler.charToByte(c, b, offset, len);
	}

	public static char[] byteToChar(byte[] b, int offset, int len) {
		return utfHandler.byteToChar(b, offset, len);
	}
	
	public static PicN literalN(String str) {
		return new PicN(str);
	}
	
	/**
	 * PicN constructor comment.
	 * @param m byte[]
	 * @param offs offset
	 * @param l The length
	 * @param n name
	 */
	public PicN(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super( m, offs, l, dimSize, dim, n , pComma, isJust);
	}

	/**
	 * PicN constructor comment.
	 * @param m CobolVar
	 * @param offs The offset
	 * @param l The length
	 * @param n The name.
	 */
	public PicN(CobolVar m, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super( m, offs, l, dimSize, dim, n , pComma, isJust);
	}

	/**
	 * String constructor comment.
	 * @param value the String to use to set the class value
	 */
	public PicN(String value) {
		super(stringToByte(value, new byte[value.length()*2]));
		isFinal = true;
	}

	private static byte[] adjByte(byte[] val) {
		if(val.length == 1) {
			byte[] ret = new byte[2];
			if((ret[1] = val[0]) == (byte)0xff) {
				ret[0] = (byte)0xff;
			} else {
				ret[0] = 0x00;
			}
			utfHandler.swapByteArray(ret);
			return ret;
		}
		utfHandler.swapByteArray(val);
		return val;
	}

	/**
	 * byte[] constructor comment.
	 * @param value the array of bytes to set
	 */
	public PicN(byte[] value) {
		super(adjByte(value));
		isFinal = true;
	}

	/**
	 * int constructor comment.
	 * @param ch the char to set
	 */
	public PicN(int ch) {
		super(new byte[] { 
				(byte)((ch & 0xFF00)>>8), 
				(byte)(ch & 0xFF)
		});
		isFinal = true;
	}

	/**
	 * Set this object with a value coming from a NumericVar object.
	 * @param nv the NumericVar object
	 */
	@Override
	protected void set( NumericVar nv ) {
		int nvLen = nv.intLength() + nv.scale();
		int len = Math.max( getLength(), nvLen);
		if( nvLen < 0 )
			nvLen = len;
		byte[] srcB = new byte[len];
		nv.num().toCobolByteArray( srcB, len, encoded_digits );
		int d = len - nvLen;
		char[] srcC;
		if( d > 0 ) {
			if( isJustified ) {
				srcC = new char[len];
				int i = 0;
				for(; i<d;i++) srcC[i]=fillCh;
				for(; i<len;i++) srcC[i]=(char)srcB[i];
			} else {
				srcC = new char[nvLen];
				for( int i=0; i<nvLen; i++ ) 
					srcC[i]=(char)srcB[i+d];
			}
		} else {
			srcC = new char[len];
			for( int i=0; i<len; i++ ) 
				srcC[i]=(char)srcB[i];
		}
		set( srcC, true );
	}

	/**
	 * Set a char[]
	 * @param value the char[]
	 */
	@Override
	public boolean set(char[] value, boolean filling) {
		int bLen = value.length*2;
		byte[] src = charToByte( value, new byte[bLen], 0, bLen );
		return set( src, 0, src.length, filling );
	}

	/**
	 * Set a String
	 * @param value the String
	 */
	@Override
	public boolean set(String value, boolean filling) {
		return set(value.toCharArray(), filling);
	}
   /**
    * Set a byte[]
    * @param src the byte[]
    */
   @Override
   public boolean set(byte[] src, int srcStart, int srcLen, boolean filling) {
     int end = getEnd();
	   int len = getLen();
	   int diff = len - srcLen;
	   if( isFinal )
		   return false;
	   
	   if( diff <= 0 ) {
		 if( isJustified )
			 Factory.myArraycopy( src, srcStart - diff, getMemory(), getOffset(), len);
		 else
			 Factory.myArraycopy( src, srcStart, getMemory(), getOffset(), len);
	   } else {
		 if( isJustified ) {
		   Factory.myArraycopy( src, srcStart, getMemory(), getOffset()+diff, srcLen);
		   if( filling ) 
		     Factory.myFill( getMemory(), getOffset(), end - srcLen, fillBA );
		 } else {
		   Factory.myArraycopy( src, srcStart, getMemory(), getOffset(), srcLen);
		   if( filling ) 
		     Factory.myFill( getMemory(), getOffset()+srcLen, end, fillBA );
		 }
	   }
	   return false; 
   }
	/**
	 * Set a PicX
	 * @param px the PicX
	 */
	@Override
	public void set(PicX px) {
        String val = px.toString(); 
        set(stringToByte(val, new byte[val.length()*2]));	
    }

	/**
	 * Set a PicNumEdit
	 * @param pe the PicNumEdit
	 */
	@Override
	public void set(PicNumEdit pe) {
        String val = pe.toString(); 
        set(stringToByte(val, new byte[val.length()*2]));	
    }
    
	/**
	 * Set a PicN 
	 * @param px the PicN
	 */
	public void set(PicN px) {
		super.set(px);
	}
    
	@Override
	public CobolVar moveTo(PicX dest) {
        dest.set(toString());
		return this;
	}

	@Override
	public CobolVar moveTo(NumericVar dest) {
		dest.set(toString());
		return this;
	}

	/**
	 * compareTo method comment.
	 * @return int
	 * @param cfrt NumericLiteralAll
	 */
	@Override
	public int compareTo(NumericLiteralAll cfrt) {
		return -cfrt.compareTo(this);
	}
	
	/**
	 * compareTo method comment.
	 * @return int
	 * @param val CobolVar
	 */
	@Override
	public int compareTo(CobolVar val) {
        if (val.isAll())
            return -val.compareTo(this);
        char[] mem = byteToChar( getMemory(), getOffset(),  getLen());
        char[] val_mem = val.toString().toCharArray();
        int minLen = (mem.length <= val_mem.length ? mem.length : val_mem.length);
        int i = 0;
        for(; i < minLen; i++) {
            if (mem[i] != val_mem[i])
                return mem[i] - val_mem[i];
        }
        if (mem.length < val_mem.length) {
            for(; i < val_mem.length; i++) {
                if (fillCh != val_mem[i])
                    return fillCh - val_mem[i];
            }
        } else {
            for(; i < mem.length; i++) {
                if (mem[i] != fillCh)
                    return mem[i] - fillCh;
            }
        }
        return 0;
	}
	
	/**
	 * compareTo method comment.
	 * @return int
	 * @param nv NumericVar
	 */
	@Override
	public int compareTo(NumericVar nv) {
		return super.compareTo(digitsN(nv));
	}

	/** The numeric's digits as PicX compares them (its raw bytes are no digits for packed or binary usage). */
	private static PicN digitsN(NumericVar nv) {
		return new PicN(new String(PicX.digits(nv), java.nio.charset.Charset.forName(encoding)));
	}
	
	/**
	 * compareTo method comment.
	 * @return int
	 * @param cfrt NumericLiteralAll
	 */
	@Override
	public int compareTo(NumericLiteralAll cfrt, int[] collSeq) {
		return -cfrt.compareTo(this, collSeq);
	}
	
	/**
	 * compareTo method comment.
	 * @return int
	 * @param val CobolVar
	 */
	@Override
  public int compareTo(CobolVar val, int[] collSeq) {
     return compareTo(val);
  }
	
	/**
	 * compareTo method comment.
	 * @return int
	 * @param nv NumericVar
	 */
	@Override
	public int compareTo(NumericVar nv, int[] collSeq) {
		return super.compareTo(digitsN(nv), collSeq);
	}
	
	/**
	 * toString method comment.
	 * @return String
	 */
	@Override
	public String toString() {
		return new String( byteToChar( getMemory(), getOffset(),  getLen()));
	}
	
	/**
	 * getLength method comment.
	 * @return int
	 */
	@Override
	public int getLength() {
		if( getMemory() == null ) return 0;
		return getLen()/2;
	}
	
	/**
	 * tobyte method comment.
	 * @return byte
	 */
	@Override
	public byte tobyte() {
		String s = toString();
		byte result = 
			s.length() > 0 ? (byte)s.charAt(0) : 0;
		return result;
	}
    
    /**
     * Substring. 
     * @param start the start position in the item
     * @return a ICobolVar containing the substring selected
     */
    @Override
    public ICobolVar intISub( int start )
    {
    	return subN ( start  );
    }

    @Override
    public ICobolVar intISub( int start , int subLen) {
    	return subN ( start , subLen );
    }

    /**
     * Substring. 
     * @param start the start position in the alphanumeric
     * @return a PicN containing the substring selected
     */
    @Override
    public PicN subN ( int start  )
    {
	    return subN( start, getLen()/2 - start + 1 );
    }

    /**
     * Substring. 
     * @param start the start position in the alphanumeric
     * @param subLen the amount of characters that is required
     * @return a PicN containing the substring selected
     */
    @Override
    public final PicN subN ( int start , int subLen )
    {
		int len = Math.min( getMemory().length, getLen() ) / 2;
		if( checkSubLen( start, subLen, len ) <= 0 ) {
			switch( substringCheck ) {
			case -1: // warning
				Factory.log( "CHECK SUBSTRING: detected index out of bound "+
					name + "(" + start + ":" + subLen + ") [" + len + "]");
				break;
			case 1: // exception
				throw new VelteraRuntimeException( 1,
						name + "(" + start + ":" + subLen + ") [" + len + "]");
			default:
				break;
			}
		}

		if( start < 1 )	
			start = 1;

	    PicN result;
	    if( !substr0lenAll && subLen <= 0 )
	    	result = new PicN( ""); // invalid subscript
	    else {
		    if( subLen <= 0 )
		    	subLen = len - start + 1;
		    else if( !(this instanceof PicNAnyLength) ) {
			    int maxLen = Factory.substrUnbound ? 
			    		(getMemory().length - getOffset())/2 : len;
		    	subLen = Math.max( 0, Math.min( subLen, maxLen - start + 1) );
		    }
		    result = new PicN( getMemory(), getOffset()+(start-1)*2, subLen*2, null, null, name, isDecPointComma, isJustified);
			if(memory.isDynamic()) {
				result.memory = new MemMan(getMemory());
			} else {
				result.memory = getMemMan();
			}
	    }
	    return result;
    }
    
    @Override
    public void setSpace() {
        Factory.myFill( getMemory(), getOffset(), getEnd(), fillBA);
    }
    
    @Override
    public void setZero() {
        set('0');
    }
    
    @Override
    public void setAllZero() {
        Factory.myFill( getMemory(), getOffset(), getEnd(), zeroBA);
    }
    
    @Override
    public String basicToString() {
    	return toString();
    }
    @Override
    protected void setInspectReplacingValue(char[] source) {
        set(new String(source), false);
    }
   
}
