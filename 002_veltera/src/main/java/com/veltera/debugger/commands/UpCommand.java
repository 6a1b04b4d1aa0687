/*
 * Debugger command that moves the view one stack frame higher; it relies on the implicit no-arg
 * constructor and carries no data.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class UpCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public final static int ID = 44;
	public final static String SHORT_DESCRIPTION = " : View the next higher stack frame";
	public final static String STRING_ID = "up";
	public final static String HELP_PAGE = "up.html";

	public int getId() {
		return ID;
	}

	public String getStringId() {
		return STRING_ID;
	}

	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}
	
	public String getUsage() {
		return "";
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}
	
	public boolean isWholeWord() {
		return false;
	}

	/**
	 * Empty because the command has no state; if fields are added, writeExternal and readExternal
	 * must both handle them in matching order.
	 */
	public void writeExternal(DataOutput out) throws IOException {
	}
	
	public void readExternal(DataInput in) throws IOException {
	}
}
