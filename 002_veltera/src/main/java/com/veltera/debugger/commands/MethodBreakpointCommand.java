/*
 * Describes a breakpoint on entry to a method, given as classname.methodname with an optional
 * signature. It also holds an enabled flag and an optional condition Expression. The constructor
 * sets these values, the getters expose them, and the two serialization methods move them across a
 * DataOutput/DataInput pair. Reading accepts one more condition encoding than writing produces.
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
 * This command is used to set a breakpoint at the start of 'classname.methodname'.
 */
public class MethodBreakpointCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	public static final int ID = 52;
	public static final String SHORT_DESCRIPTION = " : set a breakpoint at the start of 'classname.methodname'";
	public static final String STRING_ID = "m0";
	public static final String HELP_PAGE = "m0.html";
	public static final String USAGE = 
		"usage:" + eol +
		"   m0 [" + "-d" + "] [classname.]methodname[(signature)] [when variable-name [=|!=|<|>|<=|>=] const]" + eol; 

    private String methodName;
    private boolean enabled;
    /**
     * Null means the breakpoint is unconditional; writeExternal encodes that case as the marker
     * byte 0.
     */
    private Expression condition;

	public MethodBreakpointCommand() {
	}

	/**
	 * This constructor creates the command specifying method name
	 * on which the breakpoint has to be executed.
	 * @param methodName is the name of the method.
	 * @param enabled is true if this breakpoint is enabled.
	 * @param condition is the breakpoint condition.
	 */
	public MethodBreakpointCommand(String methodName, boolean enabled, Expression condition) {
		this.methodName = methodName;
		this.enabled = enabled;
		this.condition = condition;
	}
	
	public Expression getCondition() {
		return condition;
	}
	
	/**
	 * Returns the name of the method.
	 * @return the methodname.
	 */
	public String getMethodName() {
		return this.methodName;
	}
	
	/**
	 * Tells if this breakpoint is enabled.
	 * @return true if enabled, false if not.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Returns the MethodBreakpointCommand identifier.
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
		RtsUtil.writeUTFOptmz(this.methodName, out);
		out.writeBoolean(this.enabled);
		// Marker byte 1 says a serialized Expression follows, and 0 says nothing follows. This
		// method never writes the marker 2 that readExternal also accepts.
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
		this.methodName = RtsUtil.readUTFOptmz(in);
		this.enabled = in.readBoolean();
		// Markers other than 1 and 2, including the 0 written for no condition, read nothing
		// further. They leave condition unchanged, which is null for an object made with the
		// no-arg constructor.
		switch (in.readByte()) {
		case 1:
			this.condition = new Expression();
			this.condition.readExternal(in);
			break;
		case 2:
			try {
				// Marker 2 carries the condition as text, which is parsed here through DebugTM
				// into a new Expression. A parse failure surfaces as an IOException wrapping the
				// DebuggerException, so callers see one exception type for the whole read.
				this.condition = new Expression(new DebugTM(RtsUtil.readUTFOptmz(in)), true, false, false);
			} catch (DebuggerException de) {
				throw new IOException(de);
			}
			break;
		}
	}
	
}
