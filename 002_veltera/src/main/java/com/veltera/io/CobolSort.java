package com.veltera.io;

import com.veltera.types.CobolVar;

/**
 * A sort file (SD) as a program declares it: it keeps what Factory.getSort gives it. No caller
 * names a SORT or MERGE verb, so it has none.
 */
public class CobolSort {
	private final String name;
	private final CobolVar sortIdx;
	private final CobolVar rec;
	private final int minLen;
	private final CobolVar fileStatus;

	public CobolSort(String name, CobolVar sortIdx, CobolVar rec, int minLen, CobolVar fileStatus) {
		this.name = name;
		this.sortIdx = sortIdx;
		this.rec = rec;
		this.minLen = minLen;
		this.fileStatus = fileStatus;
	}
}
