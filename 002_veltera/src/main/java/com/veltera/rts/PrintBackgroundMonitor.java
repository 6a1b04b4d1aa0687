package com.veltera.rts;

/**
 * A thread that prints in the background; STOP RUN waits for it to end.
 */
public abstract class PrintBackgroundMonitor extends Monitor {
	public PrintBackgroundMonitor(Monitor parent) {
		super((INumericVar) null, parent);
	}
}
