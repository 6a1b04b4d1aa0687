package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Command to set the redirection of the streams.
 * 
 */
public class SetRedirectStreamsCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 57;
	public static final String STRING_ID = "_setredirectstreams";

	/**
	 * New value for redirecting streams
	 */
	private boolean value;

	public SetRedirectStreamsCommand() {
	}

	/**
	 * Constructor.
	 */
	public SetRedirectStreamsCommand(boolean value) {
		this.value = value;
	}

	public int getId() {
		return ID;
	}

	public String getStringId() {
		return STRING_ID;
	}

	public String getShortDescription() {
		return "";
	}

	public String getUsage() {
		return "";
	}

	public String getHelpPage() {
		return "";
	}

	public boolean isWholeWord() {
		return false;
	}

	/**
	 * @return the new value for the streams redirection
	 */
	public boolean getValue() {
		return value;
	}

	public void writeExternal(DataOutput out) throws IOException {
		out.writeBoolean(value);
	}

	public void readExternal(DataInput in) throws IOException {
		value = in.readBoolean();
	}
}
