package com.veltera.io;

import com.veltera.rts.DynamicFile;

/** Hands every engine to the lock manager; without a lock server an engine keeps its own locks. */
public class LockManagerHandler {
	private static final LockManagerHandler INSTANCE = new LockManagerHandler();

	public static LockManagerHandler get() {
		return INSTANCE;
	}

	public DynamicFile get(DynamicFile df) {
		return df;
	}
}
