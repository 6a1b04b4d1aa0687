package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Command to add a directory to the source code prefix
 * 
 *
 */
public class DirectoryCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	/**
	 * Id of this command
	 */
    public static final int ID = 46;
    /**
     * String that describes this command
     */
    public static final String SHORT_DESCRIPTION = " : Add specified directory to front of 'debug.code_prefix'";
    /**
     * String Identifier of this command
     */
    public static final String STRING_ID = "directory";
    /**
     * Help page of this command
     */
    public static final String HELP_PAGE = STRING_ID + ".html";
      /**
     * Usage string
     */
    public static final String USAGE = "usage:" + eol +
            "   " + STRING_ID + " dirname" + eol +
            "or " + STRING_ID + " (show path)";
    
    /**
     * directory to add
     */
    private String dirname;
    
    /**
     * Creates a new instance of DirectoryCommand
     */
    public DirectoryCommand() {
    }
    
    /**
     * Creates a new instance of DirectoryCommand
     * @param dirname the directory to add
     */
    public DirectoryCommand(String dirname) {
        this.dirname = dirname;
    }
    
    /**
     * returns the directory 
     * @return the directory of this command
     */
    public String getDirectory() {
        return dirname;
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
		RtsUtil.writeUTFOptmz(dirname, out);
	}
	public void readExternal(DataInput in) throws IOException {
		dirname = RtsUtil.readUTFOptmz(in);
	}
}
