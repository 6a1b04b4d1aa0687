package com.veltera.io;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;

/**
 * A (record) SEQUENTIAL file: fixed-length slots like a relative file, where every record counts,
 * even one of low-values. .file.sequential.&lt;name&gt; names another engine.
 */
public class SequentialDFile extends IndexFile {

	/** DynamicRelative without deleted records. */
	public static class Engine extends DynamicRelative {
		@Override
		protected boolean isDeleted(byte[] buf) {
			return false;
		}
	}

	public SequentialDFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am) {
		super(nam, maxLen, memBuf, minLen, opt, am);
	}

	@Override
	DynamicFile isInConfig(String name) {
		return RelativeDFile.isInConfig(name, ".file.sequential.");
	}

	@Override
	protected Class getClazz() {
		return _clazz == null ? Engine.class : super.getClazz();
	}
}
