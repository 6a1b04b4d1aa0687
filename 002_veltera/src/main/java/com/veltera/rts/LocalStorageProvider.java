package com.veltera.rts;

/**
 * A program with LOCAL-STORAGE: a new one for every activation.
 */
public interface LocalStorageProvider {
	Object newLocalStorage();
}
