package com.veltera.debugger.commands;

import com.veltera.debugger.DataExternalizable;

/**
 * A command that the debugger client sends: on the wire its id, then its own payload.
 */
public interface DebugCommand extends DataExternalizable {
	String eol = System.getProperty("line.separator");

	int getId();

	/** the word typed for this command */
	String getStringId();

	String getShortDescription();

	String getUsage();

	String getHelpPage();

	/** true if the word must be typed in full, false if a unique prefix will do */
	boolean isWholeWord();
}
