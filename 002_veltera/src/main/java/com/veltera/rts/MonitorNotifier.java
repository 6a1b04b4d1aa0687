package com.veltera.rts;

/**
 * Told when a thread started by CALL THREAD / CALL RUN starts and ends.
 */
public interface MonitorNotifier {
	void startThread();

	void endThread();
}
