/*
 * Keeps a two-byte binary value with its low byte first at curOffset, and reads it back through a
 * short so that the sign comes from the high byte.
 */
package com.veltera.types;

import com.veltera.rts.Native;

public class PicShortLE extends PicShort implements Native {
  private final static long serialVersionUID=123L;
  public PicShortLE(byte[] mem, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
    super(mem, offs, il, dimSize, dim, name, pComma); 
  }
  public PicShortLE(CobolVar par, int offs, int il, int[] dimSize, int[] dim, String name, boolean pComma) {
    super(par, offs, il, dimSize, dim, name, pComma);
  }

	@Override
	protected void internalSet(byte[] buf, long unscaled) {
		int start = curOffset;
		// Only the low 16 bits of unscaled are stored, so 65537 is written as 1.
		buf[start++] = (byte) unscaled;
		buf[start] = (byte) (unscaled >>> 8);
	}
	@Override
	protected long getLongFromMem(byte[] buf) {
			int start = curOffset;
			short unscaled = (short)(buf[start++] & 0xFF);
			// The compound assignment narrows to short, so bytes FF FF read back as -1, not 65535.
			unscaled  |= (short)(buf[start] & 0xFF) << 8;
		return unscaled;
	}
}
