package com.cymevel.vision4j.file.offsets;

/**
 * Vision 4 layout, indexed by {@code Offset} ordinal. This is the project's own layout: it meets every
 * constraint the engine puts on it, but it is not the layout of files written by other Vision implementations.
 */
public class V4Offsets extends AbstractOffsets {
	public V4Offsets() {
		setVisionOffsets(new short[] {
				0, 4, 6, 8, 10, 12, 16, 18, 22, 24, 28,
				30, 34, 36, 40, UNUSED_OFFSET, UNUSED_OFFSET, 42, 46, 50, 52, 56,
				UNUSED_OFFSET, 60, 64, 68, 72, 76, 78, 80, 82, 84, 86,
				88, 90, 92, 96, 98, 100, 102, 106, 110, 114, 116,
				160, 160, 164, 168, 169, 170, 171, 172, 224, 0, 4,
				6, 7, 8, 9, 10, 11, 12, 0, 4, 6, 10,
				11, 3, 64, 4, 8, 0, 4, 6, 8, 12, 0,
				4, 6, 8, 12
		});
	}
}
