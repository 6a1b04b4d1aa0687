package com.veltera.rts;

/**
 * Registered in VelteraSystem by an embedding environment to tell what it is.
 */
public interface RuntimeInfo {
	RuntimeEnvironmentType getRuntimeEnvironmentType();
}
