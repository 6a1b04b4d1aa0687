package com.veltera.gui.server;

/** The events waiting for an ACCEPT of a thread; the console runtime has no screen ACCEPT to hand them to. */
public class CobolAcceptStack {

	public void push(CobolRecordAccept rec) {
	}
}
