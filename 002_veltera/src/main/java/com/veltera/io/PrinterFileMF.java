package com.veltera.io;

import com.veltera.rts.ICobolVar;

/** Placeholder for the print file of the MF dialect: not implemented yet (see PrinterFile). */
public class PrinterFileMF extends PrinterFile {

	public PrinterFileMF(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt) {
		super(nam, maxLen, memBuf, minLen, opt);
	}
}
