package com.veltera.rts;

/**
 * DISPLAY failed (its ON EXCEPTION case).
 */
public class DisplayException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final DisplayException go = new DisplayException();
}
