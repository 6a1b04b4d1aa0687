package com.veltera.rts;

/**
 * An object reachable by a handle; type() is its HANDLE-TYPE.
 */
public interface Handle {
	int type();
}
