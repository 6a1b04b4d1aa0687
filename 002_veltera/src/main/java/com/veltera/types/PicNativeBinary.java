/*
 * Stores a binary number as 1 to 8 raw two's-complement bytes, in big-endian or little-endian
 * order. The order is chosen once per instance from the "veltera.little_endian" setting.
 * internalSet writes the unscaled long into the buffer and getLongFromMem reads it back, and the
 * updateMemory/updateCache overrides route through them. The two methods mirror each other, so the
 * same field bytes round-trip to the same unscaled value.
 */
package com.veltera.types;

import com.veltera.rts.Config;
import com.veltera.rts.Native;

public abstract class PicNativeBinary extends PicBinary implements Native {
	/**
	 * Only the two memory-backed constructors set this; an instance built from initValue keeps
	 * little-endian order.
	 */
	private boolean bigEndian = false;
  private final static long serialVersionUID=123L;
  
  public PicNativeBinary(byte[] mem, int offs, int pl, boolean s, int il, int dl,
      int[] dimSize, int[] dim, String name, boolean pComma) {
    super(mem, offs, pl, s, il, dl, dimSize, dim, name, pComma); 
	bigEndian = !Config.getProperty("veltera.little_endian", Config.LITTLE_ENDIAN);
  }
  public PicNativeBinary(CobolVar par, int offs, int pl, boolean s, int il, int dl,
      int[] dimSize, int[] dim, String name, boolean pComma) {
    super(par, offs, pl, s, il, dl, 
        dimSize,dim, name, pComma);
	bigEndian = !Config.getProperty("veltera.little_endian", Config.LITTLE_ENDIAN);
  }
  public PicNativeBinary(long initValue, int pl, boolean s, int il, int dl, boolean pComma) {
    super(initValue, pl, s, il, dl, pComma);
  }
	@Override
	void updateMemory(byte[] mem, CobolNum cn) {
		internalSet( mem, cn.getUnscaledLong() );
	}
	@Override
	void updateMemory(byte[] mem) {
		internalSet( mem, num().getUnscaledLong() );
	}
	protected void internalSet( byte[] buf, long unscaled ) {
		// An unsigned field stores the magnitude, so -5 is written as 5.
		if( !signed && unscaled < 0 )
			unscaled = -unscaled;
		if( buf != null ) {
			// Starting at i = 9 - len makes the first shift 8*(len-1), so len 4 writes shifts 24,
			// 16, 8 and then the lowest byte.
			int i=8 - super.len + 1;
			if( bigEndian ) {
				int start = curOffset;
				while( start < end - 1 ) {
					int r_shift = 64 - 8*i;
					buf[start++] = (byte)(unscaled >>> r_shift);
					i++;
				}
				buf[start] = (byte)unscaled;
			} else {
				// Walks downward from the last byte, so the most significant byte lands at the
				// highest address.
				int start = end - 1;
				while (start > curOffset) {
					int r_shift = 64 - 8 * i;
					buf[start--] = (byte) (unscaled >>> r_shift);
					i++;
				}
				buf[start] = (byte) unscaled;
			}
		} 
	}
  @Override
void updateCache(byte[] mem, CobolNum cn) {
    cn.set(getLongFromMem(mem), decLen);
  }
  @Override
  
protected long getLongFromMem(byte[] buf) {
		long unscaled;
		if( buf != null ) {
			int i=8 - super.len + 1;

			unscaled = 0;
			if( bigEndian ) {
				int start = curOffset;
				while( start < end - 1 ) {
					int l_shift = 64 - 8*i;
					unscaled |= (long)(buf[start++] & 0xFF) << l_shift;
					i++;
				}
				unscaled |= (buf[start] & 0xFF);
				// A short signed field has its top bit at the most significant byte, and when it
				// is set u_max is subtracted to make the result negative.
				if( len < 8 && signed ) {
					boolean neg = ((buf[ curOffset ] >>> 7) & 1) == 1;
					if( neg )
						unscaled -= u_max;
				}
			} else {
				int start = end - 1;
				while( start > curOffset ) {
					int l_shift = 64 - 8 * i;
					unscaled |= (long) (buf[start--] & 0xFF) << l_shift;
					i++;
				}
				unscaled |= (buf[start] & 0xFF);
				if (len < 8 && signed) {
					boolean neg = ((buf[end - 1] >>> 7) & 1) == 1;
					if (neg)
						unscaled -= u_max;
				}
			}
		} else {
			// With no buffer the cached value is returned instead.
			unscaled = value.getUnscaledLong();
		}
		if( !signed && unscaled < 0 )
			unscaled = -unscaled;
		return unscaled;
	}
  	public boolean isBigEndian() {
		return bigEndian;
	}
}
