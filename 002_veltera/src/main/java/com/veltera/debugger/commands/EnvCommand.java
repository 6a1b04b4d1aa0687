/*
 * Carries a request to print one environment variable by name. The name is the command's only
 * state and is the whole of its serialized record.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EnvCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 26;
	public static final String SHORT_DESCRIPTION = " : print the value of the environment variable";
	public static final String STRING_ID = "env";
	public static final String HELP_PAGE = "env.html";
	public static final String USAGE = "usage:" + DebugCommand.eol
			+ "   " + STRING_ID + " " + "property-name"
			+ DebugCommand.eol;
	/**
	 * Set by the one-argument constructor or by readExternal. It stays null when the no-argument
	 * constructor is used and nothing has been read yet.
	 */
	private String envname;

	public EnvCommand() {
	}

	public EnvCommand(String name) {
		this.envname = name;
	}

	public String getEnvName() {
		return this.envname;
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
	    // Writes with writeUTFOptmz; readExternal must use the paired readUTFOptmz, because the
	    // stream holds only this one string.
	    RtsUtil.writeUTFOptmz(this.envname, out);
	}

	@Override
	public void readExternal(DataInput in) throws IOException {
	    this.envname = RtsUtil.readUTFOptmz(in);
	}
}
