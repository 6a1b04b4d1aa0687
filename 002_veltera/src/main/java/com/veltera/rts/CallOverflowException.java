package com.veltera.rts;

/**
 * CALL found no program of that name (the ON EXCEPTION / ON OVERFLOW case).
 */
public class CallOverflowException extends VelteraRuntimeException {
	private static final long serialVersionUID = 1L;

	public CallOverflowException(String name, Throwable cause) {
		super(2, name + " (" + cause + ")");
		initCause(cause);
	}
}
