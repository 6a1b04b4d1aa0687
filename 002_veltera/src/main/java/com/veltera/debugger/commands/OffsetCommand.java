/*
 * Carries a request to display the offset of one variable, named by a VarName. That VarName is its
 * only state, so serialization is a straight delegation. Writing emits the VarName's own bytes,
 * and reading fills a newly created VarName from the same stream.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Offset variable. This command implements a simple display offset command.
 */
public class OffsetCommand implements DebugCommand, IVariableCommand {
	private static final long serialVersionUID = 1000003L; 
	private VarName varname;
	public static final int ID = 55;
	public static final String SHORT_DESCRIPTION = " : display offset of variable";
	public static final String STRING_ID = "offset";
	public static final String HELP_PAGE = "offset.html";
	public static final String USAGE = 
		"usage:" + eol +
		"   offset variable-name";

	/**
	 * Creates an empty object that readExternal then fills. On its own it leaves varname null, and
	 * writeExternal would then fail with NullPointerException.
	 */
	public OffsetCommand() {
	}
	
	/**
	 * Tells name of variable to be shown.
	 * @param varname of the variable.
	 */
	public OffsetCommand(VarName varname) {
		this.varname = varname;
	}
	
	/**
	 * Returns the name of the variable to be shown.
	 */
	@Override
	public VarName getVarName() {
		return varname;
	}

	/**
	 * Returns the OffsetCommand identifier.
	 * @return ID.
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
		return USAGE;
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
		return false;
	}
	
	/**
	 * Saves this object.
	 * @param out to write on.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void writeExternal(DataOutput out) throws IOException {
		varname.writeExternal(out);
	}
	
	/**
	 * Reads this object.
	 * @param in to read from.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void readExternal(DataInput in) throws IOException {
		// A fresh VarName is built for each read, so reading into a reused command replaces its
		// old variable rather than changing it in place.
		varname = new VarName();
		varname.readExternal(in);
	}
	
}
