package com.veltera.rts;

/**
 * A failed thread statement (SEND, RECEIVE, WAIT): 10 no such thread or it ended, 99 timeout.
 * The code is the two-digit status given to the program.
 */
public class ThreadException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int num;

	public ThreadException(int num) {
		super("thread error " + num);
		this.num = num;
	}

	public int getNum() {
		return num;
	}

	public String getCode() {
		return getCode(num);
	}

	public static String getCode(int num) {
		return String.format("%02d", num);
	}
}
