package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Command to autostep off
 * 
 *
 */
public class AutoOffCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	/**
	 * Id of this command
	 */
    public static final int ID = 40;
    /**
     * String Identifier of this command
     */
    public static final String STRING_ID = "stoff";
    /**
     * String that describes this command
     */
    public static final String SHORT_DESCRIPTION = " : stop autostep";
    /**
     * Help page of this command
     */
    public static final String HELP_PAGE = STRING_ID + ".html";
 
    /**
     * Creates a new instance of AutoOffCommand
     */
    public AutoOffCommand() {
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
        return "";
    }
    public String getHelpPage() {
        return HELP_PAGE;
    }
    public boolean isWholeWord() {
		return true;
	}
	public void writeExternal(DataOutput out) throws IOException {
	}
	public void readExternal(DataInput in) throws IOException {
	}
}
