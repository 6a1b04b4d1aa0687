/*
 * Describes a breakpoint at the start of a program, holding the program name, an enabled flag and
 * an optional condition Expression. It matches the method-breakpoint command field for field, with
 * a program name in place of a method name. Fields are serialized in the order name, enabled flag,
 * condition marker, condition, and the reader follows the same order.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.DebugTM;
import com.veltera.debugger.DebuggerException;
import com.veltera.debugger.Expression;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This command is used to set a breakpoint at the start of 'classname'.
 */
public class ProgramBreakpointCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	public static final int ID = 19;
	public static final String SHORT_DESCRIPTION = " : set a breakpoint at the start of 'classname'";
	public static final String STRING_ID = "b0";
	public static final String HELP_PAGE = "b0.html";
	public static final String USAGE = 
		"usage:" + eol +
		"   b0 [" + "-d" + "] progname [when variable-name [=|!=|<|>|<=|>=] const]" + eol; 

    private String progName;
    private boolean enabled;
    /**
     * Null for an unconditional breakpoint. A non-null value corresponds to the optional when
     * clause shown in USAGE.
     */
    private Expression condition;

	public ProgramBreakpointCommand() {
	}

	/**
	 * This constructor creates the command specifying program name
	 * on which the breakpoint has to be executed.
	 * @param progName is the name of the program.
	 * @param enabled is true if this breakpoint is enabled.
	 * @param condition is the breakpoint condition.
	 */
	public ProgramBreakpointCommand(String progName, boolean enabled, Expression condition) {
		this.progName = progName;
		this.enabled = enabled;
		this.condition = condition;
	}
	
	public Expression getCondition() {
		return condition;
	}
	
	/**
	 * Returns the name of the program.
	 * @return the program name.
	 */
	public String getProgName() {
		return this.progName;
	}
	
	/**
	 * Tells if this breakpoint is enabled.
	 * @return true if enabled, false if not.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Returns the ProgramBreakpointCommand identifier.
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
		RtsUtil.writeUTFOptmz(this.progName, out);
		out.writeBoolean(this.enabled);
		// The marker byte tells the reader whether an Expression follows. It is 1 followed by the
		// Expression's bytes, or 0 alone when condition is null.
		if (this.condition != null) {
			out.writeByte(1);
			this.condition.writeExternal(out);
		} else {
			out.writeByte(0);
		}
	}
	
	/**
	 * Reads this object.
	 * A condition marker of 1 means a serialized expression follows,
	 * 2 means the condition follows as text to be parsed.
	 * @param in to read from.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void readExternal(DataInput in) throws IOException {
		this.progName = RtsUtil.readUTFOptmz(in);
		this.enabled = in.readBoolean();
		// A marker of 0, or any value other than 1 and 2, reads nothing more and leaves condition
		// untouched, so a freshly built object keeps null there.
		switch (in.readByte()) {
		case 1:
			this.condition = new Expression();
			this.condition.readExternal(in);
			break;
		case 2:
			try {
				// Marker 2, which writeExternal never emits, gives the condition as a string. The
				// string is parsed through DebugTM and Expression, and any DebuggerException is
				// rethrown as an IOException with the original as its cause.
				this.condition = new Expression(new DebugTM(RtsUtil.readUTFOptmz(in)), true, false, false);
			} catch (DebuggerException de) {
				throw new IOException(de);
			}
			break;
		}
	}
	
}
