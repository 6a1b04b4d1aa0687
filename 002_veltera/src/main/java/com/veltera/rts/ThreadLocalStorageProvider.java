package com.veltera.rts;

/**
 * A program with THREAD-LOCAL-STORAGE: one per thread, shared by the programs of that name.
 */
public interface ThreadLocalStorageProvider {
	String threadLocalStorageName();

	Object newThreadLocalStorage();
}
