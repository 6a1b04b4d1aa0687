package com.veltera.gui.server;

import java.util.LinkedList;

/** The events waiting for an ACCEPT of a thread; push wakes up whoever waits on the stack. */
public class CobolAcceptStack {
	private final LinkedList<CobolRecordAccept> records = new LinkedList<>();

	public synchronized void push(CobolRecordAccept rec) {
		records.addLast(rec);
		notifyAll();
	}
}
