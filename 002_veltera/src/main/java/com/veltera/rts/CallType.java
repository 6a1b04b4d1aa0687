package com.veltera.rts;

/**
 * The way a CALL by name last found its program.
 */
public enum CallType {
	UNKNOWN, STATIC, DYNAMIC, DYNAMIC_OPEN_LOAD, LIBRARY_ROUTINE, STANDARD, SERVER_CALL
}
