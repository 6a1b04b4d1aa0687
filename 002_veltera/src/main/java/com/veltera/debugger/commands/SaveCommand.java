/*
 * Holds the destination file name for dumping the debugger session and gives the fixed id, name,
 * usage and help page for the writesession command. The name is the only state and crosses the
 * stream as one string.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Dump the debugger history.
 * 
 */
public class SaveCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 23;
	public static final String SHORT_DESCRIPTION = " : save debugger session";
	public static final String STRING_ID = "writesession"; 
	public static final String HELP_PAGE = "writesession.html";
	public static final String USAGE = "usage writesession [filename]" + eol;
	
	/**
	 * Filename where the dump will be written.
	 */
	private String filename;
	
	/**
	 * This no-argument form leaves filename null until readExternal fills it in.
	 */
	public SaveCommand() {}
	
	/**
	 * Constructor.
	 * @param filename destination file.
	 */
	public SaveCommand(String filename) {
		this.filename = filename;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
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
		return USAGE;
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return false;
	}

	public void writeExternal(DataOutput out) throws IOException {
		// The file name is the whole payload, so readExternal must read exactly one string to stay
		// in step.
		RtsUtil.writeUTFOptmz(filename, out);
	}

	public void readExternal(DataInput in) throws IOException {
		filename = RtsUtil.readUTFOptmz(in);
	}
}
