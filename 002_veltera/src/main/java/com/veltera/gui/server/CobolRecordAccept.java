package com.veltera.gui.server;

/** An event for a waiting ACCEPT: a thread message (4, exception 95) or a thread end (25, exception 91). */
public class CobolRecordAccept {

	public CobolRecordAccept(int type, int exception, int key, DisplayWindow window, short control, int threadId,
			boolean terminate, boolean event) {
	}
}
