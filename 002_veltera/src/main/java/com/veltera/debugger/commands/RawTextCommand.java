/*
 * Wraps a piece of free text as a debugger command with no command word, description, usage or
 * help page of its own. Its identity is only the fixed id returned by getId. Its sole payload is
 * the text, written with RtsUtil.writeUTF and read back with readUTF in the same single step.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This command is used for rawtext object.
 */
public class RawTextCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	/**
	 * Null until it is set by the text constructor or by readExternal.
	 */
	private String rawText;

	/**
	 * Empty constructor for rawtext.
	 */
	public RawTextCommand() {
	}

	/**
	 * Constructs a new Command holding the given raw text.
	 * @param rawText is the raw text.
	 */
	public RawTextCommand(String rawText) {
		this.rawText = rawText;	
	}
	
	/**
	 * Returns the raw text included in this command.
	 */
	public String getRawText() {
		return rawText;	
	}
	
	/**
	 * Returns the Command identifier.
	 * @return the raw text command identifier.
	 */
	@Override
	public int getId() {
		// The id is a literal here, not an ID constant as in the other commands, so code comparing
		// ids must use 1001 or call getId.
		return 1001;
	}
	
	/**
	 * Returns an empty String.
	 * @see DebugCommand#getStringId
	 */
	@Override
	public String getStringId() {
		return "";
	}

	/**
	 * Returns an empty String.
	 * @see DebugCommand#getShortDescription
	 */
	@Override
	public String getShortDescription() {
		return "";
	}

	/**
	 * Returns an empty String.
	 * @see DebugCommand#getUsage
	 */
	@Override
	public String getUsage() {
		return "";
	}

	/**
	 * Returns an empty String.
	 * @see DebugCommand#getHelpPage
	 */
	@Override
	public String getHelpPage() {
		return "";
	}

	/**
	 * Returns if this command should be considered as a one word one. 
	 * This is used by the get method when searching for a command.
	 * If the command is a whole word one then in the search algorithm
	 * the symbol $ is added at the end of the string representing 
	 * the command in the map. This permits whole word searches.
	 * This method for this command returns false.
	 * @see DebugCommand#isWholeWord
	 */
	@Override
	public boolean isWholeWord() {
		return false;
	}
	
	/**
	 * Saves this object.
	 * @param out to write on.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTF(rawText, out);
	}

	/**
	 * Reads this object.
	 * @param in to read from.
	 * @exception IOException if I/O errors occur
	 */
    @Override
    public void readExternal(DataInput in) throws IOException {
		rawText = RtsUtil.readUTF(in);
    }

}
