package com.veltera.rts;

/**
 * Names the thread of a monitor after the monitor's handle.
 */
public class ThreadName {
	public static void setName(Thread t, Monitor m) {
		t.setName("Monitor-" + m.getId());
	}
}
