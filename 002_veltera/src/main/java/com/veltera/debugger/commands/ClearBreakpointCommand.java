package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Command to clear break points
 * 
 *
 */
public class ClearBreakpointCommand extends BreakpointCommand {
	private static final long serialVersionUID = 1000003L;
    
    /**
     * Id of this command
     */
    public static final int ID = 9;
    /**
     * String Identifier of this command
     */
    public static final String STRING_ID = "clear";
    /**
     * String that describes this command
     */
    public static final String SHORT_DESCRIPTION =
            " : clear breakpoint at a line or in a method (-a clear all bps)";
    /**
     * Usage string
     */
    public static final String USAGE = "usage:" + eol +
            "   " + STRING_ID + " line-number|paragraph [cobol-file]" + eol +
            "or " + STRING_ID + " -a (to clear all breakpoints)" + eol;
    /**
     * Help page of this command
     */
    public static final String HELP_PAGE = STRING_ID + ".html";
    
    private boolean clearAll;
    
    /**
     * Creates a new instance of ClearBreakpointCommand
     */
    public ClearBreakpointCommand() {
    }
    
    /**
     * Creates a new instance of ClearBreakpointCommand
     * @param l the line number
     * @param fn the file name
     * @param fi the file index
     * @param pn the name of the program
     * @param path the name of the path
     */
    public ClearBreakpointCommand(int l, String fn, int fi, String pn, String path) {
        super(l, fn, fi, pn, path);
    }
    
    /**
     * Creates a new instance of ClearBreakpointCommand
     * @param par the name of the paragraph
     * @param fn the file name
     * @param fi the file index
     * @param pn the name of the program
     * @param path the name of the path
     */
    public ClearBreakpointCommand(String par, String fn, int fi, String pn, String path) {
        super(par, fn, fi, pn, path);
    }
    
    public ClearBreakpointCommand(boolean clearAll) {
        super(0, null, -1, null, null);
        this.clearAll = clearAll;
    }
    
    public boolean isClearAll() {
        return clearAll;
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
		out.writeBoolean(clearAll);
		if (!clearAll) {
			super.writeExternal(out);
		}
	}

	public void readExternal(DataInput in) throws IOException {
		clearAll = in.readBoolean();
		if (!clearAll) {
			super.readExternal(in);
		}
	}
}
