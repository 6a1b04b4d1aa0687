package com.veltera.io;

import com.veltera.rts.ICobolVar;

/** The LINE SEQUENTIAL file that programs build (sequential access). */
public class LineSeqFile extends LineSequentialDFile {

	public LineSeqFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt) {
		super(nam, maxLen, memBuf, minLen, opt, 1);
	}
}
