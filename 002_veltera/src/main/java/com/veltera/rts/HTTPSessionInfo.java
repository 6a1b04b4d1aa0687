package com.veltera.rts;

/**
 * Registered in VelteraSystem by a web glue: the HTTP session the thread serves.
 */
public interface HTTPSessionInfo {
	String getSessionId();
}
