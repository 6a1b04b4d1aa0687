package com.veltera.rts;

/** Thrown by a division by zero when veltera.checkdiv is 1. */
public class DivideByZeroException extends RuntimeException {
	private static final long serialVersionUID = 123L;

	public DivideByZeroException() {
		super("Divide by zero");
	}
}
