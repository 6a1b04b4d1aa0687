/*
 * Stores a binary integer in the four bytes at curOffset, least significant byte first, for the
 * write and read paths that PicInt calls.
 */
package com.veltera.types;

import com.veltera.rts.Native;

/** 32 bit binary **/
public class PicIntLE extends PicInt implements Native {
  private static final long serialVersionUID = 123L;

  public PicIntLE(byte[] mem, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
    super(mem, offs, il, dimSize, dim, name, pComma);
  }

  public PicIntLE(CobolVar par, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
    super(par, offs, il, dimSize, dim, name, pComma);
  }

  @Override
  protected void internalSet(byte[] buf, long unscaled) {
    // Only the low 32 bits are kept: 0x12345678 is written as 78 56 34 12.
    int start = curOffset;
	 buf[start++] = (byte) unscaled;
	 buf[start++] = (byte) (unscaled >>> 8);
	 buf[start++] = (byte) (unscaled >>> 16);
	 buf[start  ] = (byte) (unscaled >>> 24);
  }
  @Override
  protected long getLongFromMem(byte[] buf) {
    // The bytes are built into an int, so widening to long sign-extends: FE FF FF FF reads back as
    // -2.
    int start = curOffset;
	int unscaled = buf[start++] & 0xff;
	unscaled |=	(buf[start++] & 0xff) << 8;
	unscaled |=	(buf[start++] & 0xff) << 16;
	unscaled |=	(buf[start  ] & 0xff) << 24;
	return unscaled;
  }
}
