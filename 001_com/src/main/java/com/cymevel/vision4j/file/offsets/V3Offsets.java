package com.cymevel.vision4j.file.offsets;

/**
 * Vision 3 layout, indexed by {@code Offset} ordinal. This is the project's own layout: it meets every
 * constraint the engine puts on it, but it is not the layout of files written by other Vision implementations.
 */
public class V3Offsets extends AbstractOffsets {
	public V3Offsets() {
		setVisionOffsets(new short[] {
				0, 4, 6, 8, 10, UNUSED_OFFSET, UNUSED_OFFSET, 12, UNUSED_OFFSET, 16, UNUSED_OFFSET,
				20, UNUSED_OFFSET, 24, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, 28, 32, UNUSED_OFFSET, 36, 40,
				UNUSED_OFFSET, 44, 48, 52, 56, 60, 62, 64, 66, 68, 70,
				72, 74, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, 76, UNUSED_OFFSET, UNUSED_OFFSET, 80,
				160, 160, 164, 168, 169, 170, 171, 172, 224, 0, UNUSED_OFFSET,
				4, 5, 6, 7, 8, 9, 10, 0, UNUSED_OFFSET, 4, 8,
				9, 3, 32, 9, 16, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET,
				UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET
		});
	}
}
