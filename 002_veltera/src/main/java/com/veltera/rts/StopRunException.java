package com.veltera.rts;

/**
 * Ends the run unit (STOP RUN) by unwinding the running programs.
 */
public class StopRunException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
