package com.veltera.types;

import java.io.Serializable;

/**
 * Holder of the byte[] an item lives in. A numeric item keeps its decoded value (theValue); setUnsync
 * writes that value to the bytes at once and marks the item as the one whose cache matches them. Any raw
 * access (getMemory()) may change the bytes, so it drops that mark and the next num() decodes again.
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
		lastUsed = null;
		return memory;
	}

	/** The bytes for v, which decodes them into its cache right after. */
	public byte[] getMemory(CobolVar v) {
		lastUsed = v instanceof NumericVar ? (NumericVar) v : null;
		return memory;
	}

	public boolean isLastUsed(CobolVar v) {
		return lastUsed == v;
	}

	public void setUnsync(NumericVar v) {
		lastUsed = v;
		if (memory != null)
			v.updateMemory(memory);
	}

	public boolean isDynamic() {
		return dynamic;
	}
}
