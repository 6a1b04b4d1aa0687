package com.cymevel.vision4j.file.offsets;

/**
 * Vision 6 layout, indexed by {@code Offset} ordinal. This is the project's own layout: it meets every
 * constraint the engine puts on it, but it is not the layout of files written by other Vision implementations.
 */
public class V6Offsets extends AbstractOffsets {
	public V6Offsets() {
		setVisionOffsets(new short[] {
				0, 4, 6, 8, 12, 16, UNUSED_OFFSET, 22, UNUSED_OFFSET, 28, UNUSED_OFFSET,
				34, UNUSED_OFFSET, 40, UNUSED_OFFSET, 46, UNUSED_OFFSET, 52, 56, UNUSED_OFFSET, 62, 66,
				70, 74, 78, 82, 86, 92, 94, 96, 102, 108, 110,
				112, 114, 116, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, 122, 128, UNUSED_OFFSET, 134,
				160, 160, 164, 168, 169, 170, 171, 172, 224, 0, UNUSED_OFFSET,
				6, 7, 8, 9, 10, 11, 12, 0, UNUSED_OFFSET, 6, 10,
				11, 5, 96, 3, 5, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, UNUSED_OFFSET, 0,
				4, 6, 8, 14
		});
	}
}
