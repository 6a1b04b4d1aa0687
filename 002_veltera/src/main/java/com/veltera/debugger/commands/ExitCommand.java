/*
 * Defines the command that ends a debug session. One flag travels with it and tells the receiver
 * whether stopping should throw a stop-run exception. That flag is its whole serialized state.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ExitCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 27;
    public static final String SHORT_DESCRIPTION = " : exit debug";
	public static final String STRING_ID = "exit";
	public static final String HELP_PAGE = "exit.html";
	
	/**
	 * Set only by the one-argument constructor or by readExternal; the no-argument constructor
	 * leaves it false.
	 */
	private boolean throwStopRunException;
	
	public ExitCommand() {
		
	}
	
	public ExitCommand(boolean tsre) {
	    this.throwStopRunException = tsre;
	}
	
	public boolean isThrowStopRunException() {
	    return this.throwStopRunException;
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

	@Override
	public void writeExternal(DataOutput out) throws IOException {
	    // A single boolean is the whole record, so readExternal reads back exactly one boolean.
	    out.writeBoolean(this.throwStopRunException);
	}

	@Override
	public void readExternal(DataInput in) throws IOException {
	    this.throwStopRunException = in.readBoolean();
	}
}
