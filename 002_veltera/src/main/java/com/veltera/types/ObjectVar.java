/*
 * Keeps a handle number as 4 big-endian bytes in the item's memory, defined with 10 integer
 * digits, no decimals and no sign. getId, ssetId and free go to UserHandles.
 */
package com.veltera.types;

import com.veltera.rts.UserHandles;

/** USAGE OBJECT/HANDLE item: a 4-byte handle number of an object kept in the runtime's handle registry. */
public class ObjectVar extends NumericStorage {
	private static final long serialVersionUID = 123L;

	public ObjectVar(byte[] m, int offs, int[] dimSize, int[] dim, String name) {
		super(m, offs, 10, 0, false, 4, dimSize, dim, name, false);
		lenInBytes = true;
	}

	public ObjectVar(CobolVar p, int offs, int[] dimSize, int[] dim, String name) {
		super(p, offs, 10, 0, false, 4, dimSize, dim, name, false);
		lenInBytes = true;
	}

	public static Object getId(int id) {
		return UserHandles.getId(id);
	}

	public static int ssetId(Object o) {
		return UserHandles.ssetId(o);
	}

	/** Releases the object and clears the item. */
	public void free() {
		UserHandles.free((int) getLong());
		set(0L);
	}

	void updateCache(byte[] mem, CobolNum val) {
		// Rebuilds an unsigned 32-bit value from four big-endian bytes. The top byte is masked as
		// a long, so values above 2^31-1 stay positive.
		if (mem != null)
			val.set(((mem[curOffset] & 0xffL) << 24) | ((mem[curOffset + 1] & 0xff) << 16)
					| ((mem[curOffset + 2] & 0xff) << 8) | (mem[curOffset + 3] & 0xff), 0);
	}

	void updateMemory(byte[] mem, CobolNum val) {
		// Writes the low 32 bits of the unscaled value, lowest byte last.
		long l = val.getUnscaledLong();
		for (int i = 3; i >= 0; i--, l >>>= 8)
			mem[curOffset + i] = (byte) l;
	}

	public void defaultInitialize() {
		set(0L);
	}
}
