package com.veltera.rts;

/**
 * Ends a thread that STOP THREAD has stopped.
 */
public class StoppedThreadException extends StopRunException {
	private static final long serialVersionUID = 1L;
}
