package com.veltera.rts;

/**
 * Ends the run unit (STOP RUN) by unwinding the running programs; code is the code STOP RUN gave.
 */
public class StopRunException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public final int code;

	public StopRunException() {
		this(0);
	}

	public StopRunException(int code) {
		this.code = code;
	}
}
