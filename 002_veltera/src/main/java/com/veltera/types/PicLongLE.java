/*
 * Stores a 64-bit binary integer in the eight bytes at curOffset, least significant byte first,
 * for the write and read paths that PicLong calls. Both paths also handle a null buffer.
 */
package com.veltera.types;

import com.veltera.rts.Native;

/** 64 bit binary **/
public class PicLongLE extends PicLong implements Native {
  private static final long serialVersionUID = 123L;

  public PicLongLE(byte[] mem, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
    super(mem, offs, il, dimSize, dim, name, pComma);
  }

  public PicLongLE(CobolVar par, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
    super(par, offs, il, dimSize, dim, name, pComma);
  }
  @Override
  protected void internalSet(byte[] buf, long unscaled) {
	// With no buffer the write is skipped.
	if (buf != null) {
      int start = curOffset;
	  buf[start++] = (byte) unscaled;
	  buf[start++] = (byte) (unscaled >>> 8);
	  buf[start++] = (byte) (unscaled >>> 16);
	  buf[start++] = (byte) (unscaled >>> 24);
	  buf[start++] = (byte) (unscaled >>> 32);
	  buf[start++] = (byte) (unscaled >>> 40);
	  buf[start++] = (byte) (unscaled >>> 48);
	  buf[start  ] = (byte) (unscaled >>> 56);
	}
  }
  @Override
  protected long getLongFromMem(byte[] buf) {
    long unscaled;
	if (buf != null) {
      int start = curOffset;
	  unscaled = buf[start++] & 0xff;
	  // Each byte is widened to long before shifting, because an int shift distance is taken
	  // modulo 32 and shifts of 32 or more would wrap around.
	  unscaled |= ((long)(buf[start++] & 0xff)) << 8;
	  unscaled |= ((long)(buf[start++] & 0xff)) << 16;
	  unscaled |= ((long)(buf[start++] & 0xff)) << 24;
	  unscaled |= ((long)(buf[start++] & 0xff)) << 32;
	  unscaled |= ((long)(buf[start++] & 0xff)) << 40;
	  unscaled |= ((long)(buf[start++] & 0xff)) << 48;
	  unscaled |= ((long)(buf[start  ] & 0xff)) << 56;
	} else if (value != null) {
	  unscaled = value.getUnscaledLong();
	} else {
	  unscaled = 0;
	}
	return unscaled;
  }
}
