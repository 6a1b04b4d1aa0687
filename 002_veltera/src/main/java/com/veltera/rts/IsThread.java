package com.veltera.rts;

/**
 * The thread of a Monitor; id is the id given by the thread that created it.
 */
public class IsThread extends Thread {
	public int id;

	public IsThread(Runnable target, int id) {
		super(target);
		this.id = id;
	}
}
