package com.veltera.rts;

/**
 * An object to clean up when its monitor (thread) ends.
 */
public interface MonitorFinalize {
	void monitorFinalize();
}
