/*
 * Asks the debugger to run until the current paragraph is left. It holds no state, so the stream
 * methods write and read nothing, and only its id and help data identify it.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Step out the current paragraph.
 * 
 */
public class StepOutParagraphCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 10;
	public static final String SHORT_DESCRIPTION = " : step out of the current paragraph";
	public static final String STRING_ID = "outpar";
	public static final String HELP_PAGE = "outpar.html";

	public StepOutParagraphCommand() {
	}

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
	 * Nothing is written, so the reader must read nothing back to keep the stream aligned.
	 */
	public void writeExternal(DataOutput out) throws IOException {
	}

	public void readExternal(DataInput in) throws IOException {
	}
}
