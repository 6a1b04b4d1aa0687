/*
 * Carries a help request, optionally naming the command to explain. The usage string accepts help
 * or ? followed by an optional command name. The name is the only state and is serialized with
 * RtsUtil's optimized UTF pair.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HelpCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 20;
    public static final String SHORT_DESCRIPTION = " : show help";
    public static final String STRING_ID = "help";
    public static final String HELP_PAGE = "help.html";
    public static final String USAGE = "usage:" + DebugCommand.eol
            + "   help|? [command]";
    /**
     * Null when no particular command was named, for example after the no-argument constructor.
     */
    private String command;

    public HelpCommand() {
        super();
    }
    
	public HelpCommand(String command) {
		this.command = command;
	}

	public String getCommand() {
		return this.command;
	}
	
	/**
	 * Lets a caller set or replace the named command after construction, for example after parsing
	 * the rest of the input.
	 */
	public void setCommand(String command) {
	    this.command = command;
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
		return USAGE;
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
	    // Written with writeUTFOptmz, which must stay paired with readUTFOptmz in readExternal.
	    RtsUtil.writeUTFOptmz(this.command, out);
	}

	@Override
	public void readExternal(DataInput in) throws IOException {
		this.command = RtsUtil.readUTFOptmz(in);
	}
}
