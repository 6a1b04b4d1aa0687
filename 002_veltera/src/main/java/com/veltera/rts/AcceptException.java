package com.veltera.rts;

/**
 * ACCEPT failed (its ON EXCEPTION case).
 */
public class AcceptException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final AcceptException go = new AcceptException();
}
