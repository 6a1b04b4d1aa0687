/*
 * Defines the argument-free command that goes to the first executable line. It holds only fixed
 * identifiers and writes and reads nothing when serialized.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FirstExLineCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 38;
	public static final String SHORT_DESCRIPTION = " : first executable line";
	public static final String STRING_ID = "w0";
	public static final String HELP_PAGE = "w0.html";

	@Override
	public int getId() {
		return ID;
	}

	@Override
	public String getStringId() {
		return STRING_ID;
	}

	@Override
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	@Override
	public String getUsage() {
		return "";
	}

	@Override
	public String getHelpPage() {
		return HELP_PAGE;
	}

	@Override
	public boolean isWholeWord() {
		// Returns true, as FirstLineCommand does.
		return true;
	}

	/**
	 * Empty because the command has no state; readExternal is empty to match.
	 */
	@Override
	public void writeExternal(DataOutput out) throws IOException {
	}

	@Override
	public void readExternal(DataInput in) throws IOException {
	}
}
