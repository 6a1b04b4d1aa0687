/*
 * Defines the argument-free command that asks for a forced garbage collection. It holds only fixed
 * identifiers and writes and reads nothing when serialized.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GCCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 24;
	public static final String SHORT_DESCRIPTION = " : force garbage collector";
	public static final String STRING_ID = "gc";
	public static final String HELP_PAGE = "gc.html";

	public GCCommand() {
	}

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
		// Returns an empty usage string because the command takes no arguments.
		return "";
	}

	@Override
	public String getHelpPage() {
		return HELP_PAGE;
	}

	@Override
	public boolean isWholeWord() {
		return false;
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
