/*
 * Debugger command that stops execution tracing; it takes no arguments and has no usage text.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TraceOffCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public final static int ID = 18;
	public final static String SHORT_DESCRIPTION = " : stop tracing program execution";
	public final static String STRING_ID = "troff";
	public final static String HELP_PAGE = "troff.html";

	public TraceOffCommand(){;}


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
	 * There are no fields, so the serialized form is empty and readExternal reads nothing back;
	 * any field added later must be read in the same order it is written.
	 */
	public void writeExternal(DataOutput out) throws IOException {
	}
	
	public void readExternal(DataInput in) throws IOException {
	}
}
