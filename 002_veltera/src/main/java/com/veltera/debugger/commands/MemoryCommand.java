/*
 * Represents the memory command, which asks for memory information and carries no parameters.
 * Every getter returns a constant and both serialization methods are empty. The command therefore
 * adds no payload bytes, and any two instances are interchangeable.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class is used for a memory command.
 */
public class MemoryCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	public static final int ID = 25;
	public static final String SHORT_DESCRIPTION = " : print memory information";
	public static final String STRING_ID = "memory";
	public static final String HELP_PAGE = "memory.html";

	/**
	 * Returns the MemoryCommand identifier.
	 * @return ID.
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
	 * Returns the short description.
	 * @see DebugCommand#getShortDescription
	 */
	@Override
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	/**
	 * Returns the usage string.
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
	 * This method for this command returns false.
	 * @see DebugCommand#isWholeWord
	 */
	@Override
	public boolean isWholeWord() {
		// Returns false, so memory falls under the non-whole-word search rule described above,
		// unlike wb and f.
		return false;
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
