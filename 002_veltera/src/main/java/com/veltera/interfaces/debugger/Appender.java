package com.veltera.interfaces.debugger;

/**
 * Receives text one line at a time, without the line terminator.
 */
public interface Appender {
	void appendLine(String line);
}
