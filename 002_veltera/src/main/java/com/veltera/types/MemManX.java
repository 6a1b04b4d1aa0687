package com.veltera.types;

/** Memory of its own: literals, and items made private with CobolVar.setPrivateMem (no shared numeric state). */
public class MemManX extends MemMan {
	private static final long serialVersionUID = 123L;

	public MemManX(byte[] m) {
		super(m);
	}

	public MemManX(MemMan m) {
		super(m.getMemory());
	}
}
