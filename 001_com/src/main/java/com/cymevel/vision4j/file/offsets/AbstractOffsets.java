/*
 * Stores a short array supplied by subclasses and returns its entries by index.
 */
package com.cymevel.vision4j.file.offsets;

public abstract class AbstractOffsets {
	protected final static short UNUSED_OFFSET = -1;
	private short[] visionOffsets;
	
	protected void setVisionOffsets(short[] visionOffsets) {
		this.visionOffsets = visionOffsets;
	}

	/**
	 * Fails with an exception if called before setVisionOffsets or given an index outside the
	 * array.
	 */
	public short getOffset(final int offset) {
		return visionOffsets[offset];
	}
}
