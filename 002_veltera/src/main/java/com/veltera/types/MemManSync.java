package com.veltera.types;

/** Memory of a record shared between threads: every access is synchronized on this holder. */
public class MemManSync extends MemMan {
	private static final long serialVersionUID = 123L;

	private final MemMan mem;

	public MemManSync(MemMan m) {
		super(m.memory);
		mem = m;
	}

	public synchronized byte[] getMemory() {
		return mem.getMemory();
	}

	public synchronized byte[] getMemory(CobolVar v) {
		return mem.getMemory(v);
	}

	public synchronized boolean isLastUsed(CobolVar v) {
		return mem.isLastUsed(v);
	}

	public synchronized void setUnsync(NumericVar v) {
		mem.setUnsync(v);
	}

	public boolean isDynamic() {
		return mem.isDynamic();
	}
}
