package com.veltera.gui.server;

/** An event for a waiting ACCEPT: a thread message (4, exception 95) or a thread end (25, exception 91). */
public class CobolRecordAccept {
	public final int type;
	public final int exception;
	public final int key;
	public final DisplayWindow window;
	public final short control;
	public final int threadId;
	public final boolean terminate;
	public final boolean event;

	public CobolRecordAccept(int type, int exception, int key, DisplayWindow window, short control, int threadId,
			boolean terminate, boolean event) {
		this.type = type;
		this.exception = exception;
		this.key = key;
		this.window = window;
		this.control = control;
		this.threadId = threadId;
		this.terminate = terminate;
		this.event = event;
	}
}
