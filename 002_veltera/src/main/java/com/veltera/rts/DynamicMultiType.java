package com.veltera.rts;

/** An engine that removes a file of any of its kinds, given the keys. */
public interface DynamicMultiType extends DynamicFile {
	int removeEx(KeyDescription[] keys, String name);
}
