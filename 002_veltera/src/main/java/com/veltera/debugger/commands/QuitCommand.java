/*
 * Represents the quit command, which stops execution. It holds no data, so every getter returns a
 * constant and both serialization methods read and write nothing. Any instance can stand for the
 * request, and the command adds no payload bytes to the stream.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class is used to close the debugger.
 */
public class QuitCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	public static final int ID  = 21;
	public static final String SHORT_DESCRIPTION = 
		" : stop execution";
	public static final String STRING_ID = "quit";
	public static final String HELP_PAGE = "quit.html";

	/**
	 * Empty constructor.
	 */
	public QuitCommand() {
	}
	
	/**
	 * Returns the QuitCommand identifier.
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
		// Returns false, so quit falls under the non-whole-word search rule described above,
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
