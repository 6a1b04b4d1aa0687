package com.veltera.as;

/**
 * Registered in VelteraSystem by an application server: the client thread served.
 */
public interface ClientInfo {
	int getThreadId();
}
