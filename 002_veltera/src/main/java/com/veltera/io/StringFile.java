package com.veltera.io;

import com.veltera.rts.ICobolVar;

/** Placeholder for a file kept in a string variable (vs; ls = line sequential): not implemented yet, OPEN throws UnsupportedOperationException. */
public class StringFile extends PrinterFile {

	public StringFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, ICobolVar vs, boolean ls) {
		super(nam, maxLen, memBuf, minLen, opt);
	}
}
