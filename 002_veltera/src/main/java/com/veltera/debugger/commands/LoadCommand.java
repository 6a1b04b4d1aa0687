/*
 * Carries a request to read a saved debugger session, holding only an optional file name. It has
 * no behaviour of its own. The name set by the constructor is written with RtsUtil.writeUTFOptmz
 * and read back with the matching readUTFOptmz, and getFilename exposes it on either end.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This command is used to load a debugger session.
 */
public class LoadCommand implements DebugCommand {
    private static final long serialVersionUID = 1000003L; 
    public static final int ID = 22;
    public static final String SHORT_DESCRIPTION = 
        " : load debugger session";
    /**
     * The command word is readsession, not load, as USAGE also shows, even though the class name
     * suggests otherwise.
     */
    public static final String STRING_ID = "readsession";
    public static final String HELP_PAGE = "readsession.html";
    public static final String USAGE = 
		"usage: readsession [filename]" + eol;
	/**
	 * Stays null when the no-arg constructor is used, which matches the optional filename in
	 * USAGE. The command sets no default name itself.
	 */
	private String filename;

	/**
	 * Empty constructor. Used to create the command.
	 */    
    public LoadCommand() {
    }

	/**
	 * Creates a new LoadCommand using a file name.
	 * @param fn the file name
	 */
	public LoadCommand(String fn) {
		this.filename = fn;
	}
        
	/**
	 * Gets the filename used to load the debug session.
	 * @return the file name
	 */
	public String getFilename() {
		return this.filename;
	}
	
    /**
     * Returns the LoadCommand identifier.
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
     * Returns the short description for this command.
     * @see DebugCommand#getShortDescription
     */
    @Override
    public String getShortDescription() {
        return SHORT_DESCRIPTION;
    }

    /**
     * Returns the long description for this command.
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
    	RtsUtil.writeUTFOptmz(filename, out);
    }
    
    /**
     * Reads this object.
     * @param in to read from.
     * @exception IOException if I/O errors occur
     */
    @Override
    public void readExternal(DataInput in) throws IOException {
    	// Reads exactly one string, the counterpart of writeExternal; adding a field means
    	// changing both methods in the same order.
    	filename = RtsUtil.readUTFOptmz(in);
    }

}
