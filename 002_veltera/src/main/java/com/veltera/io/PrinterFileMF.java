package com.veltera.io;

import com.veltera.rts.ICobolVar;

/** The print file of the MF dialect: its callers show no difference from a PrinterFile, so it has none. */
public class PrinterFileMF extends PrinterFile {

	public PrinterFileMF(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt) {
		super(nam, maxLen, memBuf, minLen, opt);
	}
}
