/*
 * Asks the debugger to keep running until a new program is reached. It has no state, so its stream
 * methods are empty, and its id 56 and name "prog" identify it.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Freeing the debugger execution until a new program is reached.
 * 
 */
public class StepToNextProgramCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 56;
	public static final String SHORT_DESCRIPTION = " : continue execution until a new program is reached";
 	public static final String STRING_ID = "prog";
 	public static final String HELP_PAGE = "prog.html";
 	
 	public StepToNextProgramCommand() {}
 	
	public int getId() {
		return ID;
	}

	public String getStringId() {
		return STRING_ID;
	}
	
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}
	
	/**
	 * The usage text is empty, not null.
	 */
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
	 * There are no fields to send, so nothing is written and readExternal reads nothing back.
	 */
	public void writeExternal(DataOutput out) throws IOException {
	}
	
	public void readExternal(DataInput in) throws IOException {
	}
}
