package com.veltera.debugger.commands;

import com.veltera.debugger.DebugTM;
import com.veltera.debugger.DebuggerException;
import com.veltera.debugger.Expression;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * List/Add breakpoints with conditions.
 *
 */
public class SetBreakpointCommand extends BreakpointCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 0;
	public static final String STRING_ID = "break";
    public static final String SHORT_DESCRIPTION = " : set a breakpoint at a line or in a method";
    public static final String USAGE =
    	  " usage:" + eol
        + "   break [" + "-d" + "] line-number|paragraph [cobolfile] " +
        		"[when variable-name [=|!=|<|>|<=|>=] const]" + eol 
        + "or break " + "-l" + " (to list breakpoints)" + eol;
    public static final String HELP_PAGE = "break.html";
    
    /**
     * Listing breakpoints flag.
     */
    private boolean listing;
    
    /**
     * true => enabled.
     */
    private boolean enabled;
    
    /**
     * Conditional breakpoint.
     */
    private Expression condition;
    
    /**
     * Constructor.
     */
    public SetBreakpointCommand() {}

    /**
     * Constructor.
     * @param line line number
     * @param file file name
     * @param fileIndex file index
     * @param prog program name
     * @param enabled
     * @param customString 
     */
	public SetBreakpointCommand(int line, String file, int fileIndex, String prog,
			boolean enabled, String customString) {
		super(line, file, fileIndex, prog, customString);
		this.enabled = enabled;
	}
	
    /**
     * Constructor.
     * @param line
     * @param file
     * @param fileIndex
     * @param prog
     * @param en
     * @param customString
     * @param condition
     */
	public SetBreakpointCommand(int line, String file, int fileIndex, String prog, 
			boolean en, String customString, Expression condition) {
		super(line, file, fileIndex, prog, customString);
		this.enabled = en;
		this.condition = condition;
	}

	/**
	 * Constructor.
	 * @param par       paragraph name.
     * @param file      file name.
     * @param fileIndex file index.
     * @param prog      program name.
     * @param en        true => enabled.
     * @param customString 
     * @param condition breakpoint condition.
	 */
	public SetBreakpointCommand(String par, String file, int fileIndex, String prog,
			boolean en, String customString, Expression condition) {
		super(par, file, fileIndex, prog, customString);
		this.enabled = en;
		this.condition = condition;
	}

	/**
	 * Constructor.
	 * @param par       paragraph name.
     * @param file      file name.
     * @param fileIndex file index.
     * @param prog      program name.
     * @param enabled   true => enabled.
     * @param customString 
	 */
	public SetBreakpointCommand(String par, String file, int fileIndex, String prog, boolean enabled,
			String customString) {
		super(par, file, fileIndex, prog, customString);
		this.enabled = enabled;
	}

	/**
	 * Constructor.
	 * @param listing
	 */
	public SetBreakpointCommand(boolean listing) {
		super(0, null, -1, null, null);
    	this.listing = listing;
	}

	/**
     * @return the listing
     */
    public boolean isListing() {
        return listing;
    }
    
    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * @return the condition
     */
    public Expression getCondition() {
        return condition;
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
		out.writeBoolean(listing);
		if (!listing) {
			super.writeExternal(out);
			out.writeBoolean(enabled);
			if (condition != null) {
		        out.writeByte(1);
		        condition.writeExternal(out);
		    } else {
		        out.writeByte(0);		    
		    }
		}
	}

	public void readExternal(DataInput in) throws IOException {
		listing = in.readBoolean();
		if (!listing) {
			super.readExternal(in);
			enabled = in.readBoolean();
			switch (in.readByte()){
	        case 1:
	            condition = new Expression();
	            condition.readExternal(in);
	            break;
			case 2:
				try {
					condition = new Expression(
							new DebugTM(RtsUtil.readUTFOptmz(in)), true, false, false);
				} catch (DebuggerException e) {
					throw new IOException(e);
				}
	        default:    	   
			}	
		}	
	}
}
