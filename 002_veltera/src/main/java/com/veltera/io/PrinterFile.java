package com.veltera.io;

import com.veltera.rts.ICobolVar;

/** Placeholder for a print file (ADVANCING, LINAGE): not implemented yet, OPEN and WRITE throw UnsupportedOperationException. */
public class PrinterFile extends BaseFile {

	public PrinterFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt) {
		super(nam, maxLen, memBuf, minLen, opt, 1);
	}

	@Override
	protected void peerOpen(String path, int openType, int lockType) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	@Override
	protected void peerClose(int opts) {
	}

	@Override
	public boolean writeAdvancing(int type, int lines, boolean lock, int len, int opts) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}
}
