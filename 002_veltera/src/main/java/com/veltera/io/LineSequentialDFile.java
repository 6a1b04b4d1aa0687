package com.veltera.io;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;

/**
 * Placeholder for a LINE SEQUENTIAL file: it has no engine yet, so OPEN throws
 * UnsupportedOperationException unless .file.linesequential.&lt;name&gt; names one.
 */
public class LineSequentialDFile extends IndexFile {

	public LineSequentialDFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am) {
		super(nam, maxLen, memBuf, minLen, opt, am);
	}

	@Override
	DynamicFile isInConfig(String name) {
		return RelativeDFile.isInConfig(name, ".file.linesequential.");
	}

	@Override
	protected Class getClazz() {
		if (_clazz == null)
			throw new UnsupportedOperationException("LINE SEQUENTIAL files are not implemented");
		return super.getClazz();
	}
}
