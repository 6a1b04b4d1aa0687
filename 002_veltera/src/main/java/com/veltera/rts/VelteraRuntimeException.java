/*
 * Carries a runtime error number with its message; the numbered constructors prefix the text, so
 * number 2 with "PROG" reads "error 2: PROG".
 */
package com.veltera.rts;

/**
 * A runtime error: its number and a text naming what failed.
 */
public class VelteraRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int errNum;

	public VelteraRuntimeException(int errNum, String msg) {
		super("error " + errNum + ": " + msg);
		this.errNum = errNum;
	}

	public VelteraRuntimeException(int errNum, Throwable cause) {
		super("error " + errNum + ": " + cause, cause);
		this.errNum = errNum;
	}

	/**
	 * Wrapping only a cause records number 0 and takes its message from the cause.
	 */
	public VelteraRuntimeException(Throwable cause) {
		super(cause);
		errNum = 0;
	}

	public int getErrNum() {
		return errNum;
	}
}
