package com.veltera.types;

import java.io.Serializable;

/**
 * Holder of the byte[] an item lives in. A numeric item keeps its decoded value (theValue): setUnsync writes
 * that value to the bytes at once, and num() decodes the bytes again on every read, so a write through any
 * other item or holder over the same bytes (REDEFINES, records of one FD, file I/O) is always seen. Only while
 * the value is written, or when there are no bytes (an item not linked yet), is the item's cache its value.
 */
public class MemMan implements Serializable {
	private static final long serialVersionUID = 123L;

	byte[] memory;
	private NumericVar lastUsed;
	private final boolean dynamic;

	public MemMan(byte[] m) {
		memory = m;
		dynamic = false;
	}

	/** A fresh buffer of len bytes (copies, elements of OCCURS DYNAMIC tables). */
	public MemMan(MemMan m, int len) {
		memory = new byte[len];
		dynamic = true;
	}

	public byte[] getMemory() {
		return memory;
	}

	/** The bytes for v, which decodes them into its cache right after. */
	public byte[] getMemory(CobolVar v) {
		return memory;
	}

	public boolean isLastUsed(CobolVar v) {
		return lastUsed == v;
	}

	public void setUnsync(NumericVar v) {
		lastUsed = v;
		if (memory != null) {
			try {
				v.updateMemory(memory);
			} finally {
				lastUsed = null;
			}
		}
	}

	public boolean isDynamic() {
		return dynamic;
	}
}
