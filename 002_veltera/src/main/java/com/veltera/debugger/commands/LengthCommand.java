/*
 * Carries a request to display the length of one variable, identified by a VarName. The VarName is
 * the command's only payload: writeExternal delegates to it and readExternal rebuilds a fresh one,
 * so the byte layout is exactly that of VarName.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Length variable. This command implements a simple display length command.
 */
public class LengthCommand implements DebugCommand, IVariableCommand {
	private static final long serialVersionUID = 1000003L; 
	private VarName varname;
	public static final int ID = 54;
	public static final String SHORT_DESCRIPTION = " : display length of variable";
	public static final String STRING_ID = "length";
	public static final String HELP_PAGE = "length.html";
	public static final String USAGE = 
		"usage:" + eol +
		"   length variable-name";

	/**
	 * Used to create an empty object that readExternal then fills. Until then varname is null, and
	 * writeExternal would throw NullPointerException, so only the VarName constructor yields a
	 * command that can be written.
	 */
	public LengthCommand() {
	}
	
	public LengthCommand(VarName vn) {
		varname = vn;
	}
	
	/**
	 * Returns the name of the variable to be shown.
	 */
	@Override
	public VarName getVarName() {
		return varname;
	}

	/**
	 * Returns the LengthCommand identifier.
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
		// A new VarName is created on every read instead of reusing the old one, so a reused
		// command object never shares a VarName with an earlier read.
		varname = new VarName();
		varname.readExternal(in);
	}
}
