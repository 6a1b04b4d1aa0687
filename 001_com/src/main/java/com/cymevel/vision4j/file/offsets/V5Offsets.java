package com.cymevel.vision4j.file.offsets;

/**
 * Vision 5 layout, indexed by {@code Offset} ordinal. This is the project's own layout: it meets every
 * constraint the engine puts on it, but it is not the layout of files written by other Vision implementations.
 */
public class V5Offsets extends AbstractOffsets {
	public V5Offsets() {
		setVisionOffsets(new short[] {
				0, 4, 6, 8, 12, 16, 20, 22, 26, 28, 32,
				34, 38, 40, 44, 46, 50, 52, 56, 60, 62, 66,
				70, 74, 78, 82, 86, 92, 94, 96, 100, 104, 106,
				108, 110, 112, 116, 118, 120, 122, 126, 130, 134, 136,
				160, 160, 164, 168, 169, 170, 171, 172, 224, 0, 4,
				6, 7, 8, 9, 10, 11, 12, 0, 4, 6, 10,
				11, 5, 96, 3, 5, 0, 4, 6, 8, 12, 0,
				4, 6, 8, 12
		});
	}
}
