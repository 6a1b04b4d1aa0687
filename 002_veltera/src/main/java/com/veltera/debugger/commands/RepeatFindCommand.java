/*
 * Represents the f command, which repeats the last find in a listing. It holds no search text of
 * its own, so it has no fields, every getter returns a constant, and serialization writes and
 * reads nothing.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This command is used to repeat the last find in a listing operation. 
 */
public class RepeatFindCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	public static final int ID = 34;
	public static final String SHORT_DESCRIPTION = 
		" : repeat find";
	public static final String STRING_ID = "f";
	public static final String HELP_PAGE = "f.html";

	/**
	 * Returns the Command identifier.
	 * @see DebugCommand#getId
	 */
	@Override
	public int getId() {
		return ID;
	}

	/**
	 * Returns the string-id for this command.
	 * @see DebugCommand#getStringId
	 */
	@Override
	public String getStringId() {
		return STRING_ID;
	}
	
	/**
	 * Returns a short description for the repeat find command.
	 * @see DebugCommand#getShortDescription
	 */
	@Override
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	/**
	 * Returns a string that represents the usage for this command. 
	 * @see DebugCommand#getUsage
	 */
	@Override
	public String getUsage() {
		// No usage text is defined; an empty string is returned rather than null, so callers can
		// print it without a check.
		return "";
	}

	/**
	 * Returns the html page for this command.
	 * @see DebugCommand#getHelpPage
	 */
	@Override
	public String getHelpPage() {
		return HELP_PAGE;
	}

	/**
	 * Returns if this command should be considered as a one word one. 
	 * This is used by the get method when searching for a command.
	 * If the command is a whole word one then in the search algorithm
	 * the symbol $ is added at the end of the string representing 
	 * the command in the map. This permits whole word searches.
	 * This method for this command returns true.
	 * @see DebugCommand#isWholeWord
	 */
	@Override
	public boolean isWholeWord() {
		// Returns true, which places f under the whole-word search rule described above, as wb is;
		// most other commands here return false.
		return true;
	}
	
	/**
	 * Saves this object.
	 * @param out to write on.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void writeExternal(DataOutput out) throws IOException {}
	
	/**
	 * Reads this object.
	 * @param in to read from.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void readExternal(DataInput in) throws IOException {}

}
