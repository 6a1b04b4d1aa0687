package com.veltera.io;

import com.veltera.types.CobolVar;

/** Placeholder for a SORT file: not implemented yet, building one throws UnsupportedOperationException. */
public class CobolSort {

	public CobolSort(String name, CobolVar sortIdx, CobolVar rec, int minLen, CobolVar fileStatus) {
		throw new UnsupportedOperationException("SORT files are not implemented");
	}
}
