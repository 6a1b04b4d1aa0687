package com.veltera.types;

/** Memory of a table element (or offset view): always the current memory of the table item, which LINKAGE may relink. */
public class MemManAt extends MemMan {
	private static final long serialVersionUID = 123L;

	private final CobolVar owner;

	public MemManAt(CobolVar owner) {
		super(owner.memory.memory);
		this.owner = owner;
	}

	public byte[] getMemory() {
		return owner.memory.getMemory();
	}

	public byte[] getMemory(CobolVar v) {
		return owner.memory.getMemory(v);
	}

	public boolean isLastUsed(CobolVar v) {
		return owner.memory.isLastUsed(v);
	}

	public void setUnsync(NumericVar v) {
		owner.memory.setUnsync(v);
	}

	public boolean isDynamic() {
		return owner.memory.isDynamic();
	}
}
