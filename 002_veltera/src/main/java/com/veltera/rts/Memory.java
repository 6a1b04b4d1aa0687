package com.veltera.rts;

import java.io.Serializable;

/** A block of memory addressed by offset (see types_n.MemoryByteArray); CobolNum writes binary values into it. */
public abstract class Memory implements Serializable {
	private static final long serialVersionUID = 123L;

	protected int length;

	public abstract void set(int dstOffset, byte[] src, int srcOffset, int len);
}
