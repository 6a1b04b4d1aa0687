package com.veltera.io;

import com.veltera.rts.ICobolVar;

/** A file handled by the engine class the program names (clazz); compType is the access mode. */
public class GenericFile extends IndexFile {

	public GenericFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int compType, ICobolVar clazz) {
		super(nam, maxLen, memBuf, minLen, opt, compType, clazz);
	}
}
