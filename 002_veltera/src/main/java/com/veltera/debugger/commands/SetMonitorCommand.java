/*
 * Describes one monitor request, or a request to list monitors; a monitor is on a variable, on a
 * property of a class or control, or on an environment variable, with an optional Condition and an
 * enabled flag. The constructor picks which fields are set: the variable form sets hexadecimal,
 * the property form sets the property name, the environment form sets only envName, and the
 * listing form sets only the flag. writeExternal and readExternal mirror each other field for
 * field. When listing is true, no other field is written or read.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.Condition;
import com.veltera.debugger.DebugTM;
import com.veltera.debugger.DebuggerException;
import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * List/Add/Remove a set of variable/objects/env monitors together with their conditions.
 * 
 */
public class SetMonitorCommand implements DebugCommand, IVariableCommand{
	private static final long serialVersionUID = 1000003L;
    public static final int ID = 13;
    public static final String SHORT_DESCRIPTION = " : set a monitor on a specified variable (-l print list of monitors)";
    public static final String STRING_ID = "monitor";
    public static final String HELP_PAGE = "monitor.html";
    public static final String USAGE =
  	      " usage:" + eol
  	    + "   monitor [" + "-d" + "] [" + "-x" + "] variable-name " +
  	    		"[when [=|!=|<|>|<=|>= const]|always|never]" + eol 
  	    + "or monitor [" + "-d" + "] control-name|control-handle|window-handle " +
  	    		"prop" + "|" + "property" + " property-name [when [=|!=|<|>|<=|>= const]|always|never]" + eol 
  	    + "or monitor [" + "-d" + "] " + "-env" + " env-name" + eol 
  	    + "or monitor " + "-l" + " (to list monitors)" + eol;
	
	/**
	 * Monitor variable name.
	 */
	private VarName varname;
	
    /**
     * Property name.
     */
    private String propertyName;
    
    /**
     * Class or control name.
     */
    private String className;
    
    /**
     * Print in hex.
     */
    private boolean hexadecimal;
    
    /**
     * Monitor on environment variable.
     */
    private String envName;
    
    /**
     * Monitor condition.
     */
    private Condition condition;
    
    /**
     * Listing monitors flag.
     */
    private boolean listing;
    
    /**
     * true => enabled.
     */
    private boolean enabled;
    
	/**
	 * Every field stays at its default until readExternal fills it from the stream.
	 */
	public SetMonitorCommand() {}
	
	/**
	 * Constructor.
	 * @param name variable name
	 * @param cn class or control name
	 * @param hexadecimal
	 * @param condition
	 * @param enabled
	 */
	public SetMonitorCommand(VarName name, String cn, boolean hexadecimal, Condition condition, boolean enabled) {
		this.varname = name;
		this.className = cn;
		this.hexadecimal = hexadecimal;
		this.condition = condition;
		this.enabled = enabled;
	}
	
	/**
	 * In this property form, hexadecimal stays false.
	 */
	public SetMonitorCommand(VarName vn, String cl, String pn, Condition condition, boolean enabled) {
		this.varname = vn;
		this.className = cl;
		this.propertyName = pn;
		this.condition = condition;
		this.enabled = enabled;
	}
	
	/**
	 * Constructor.
	 * @param envname
	 * @param condition
	 * @param enabled
	 */
	public SetMonitorCommand(String envname, Condition condition, boolean enabled) {
		this.condition = condition;
		this.envName = envname;
		this.enabled = enabled;
	}
	
	/**
	 * Constructor.
	 * @param listing
	 */
	public SetMonitorCommand(boolean listing) {
		this.listing = listing;
	}

	/**
	 * Returns the varname name.
	 * @return the name
	 */
	public VarName getVarName() {
		return varname;
	}
	
	/**
	 * @return the property name or null
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the hexadecimal
	 */
	public boolean isHexadecimal() {
		return hexadecimal;
	}

	/**
	 * @return the envName
	 */
	public String getEnvName() {
		return envName;
	}

	/**
	 * @return the condition
	 */
	public Condition getCondition() {
		return condition;
	}

	/**
	 * @return the listing
	 */
	public boolean isListing() {
		return listing;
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
		// The listing flag goes first because readExternal decides from it whether any other field
		// follows.
		out.writeBoolean(listing);
		if (!listing) {
			// A presence flag comes before the variable name, because VarName writes itself
			// through its own writeExternal and so needs a non-null instance.
			out.writeBoolean(varname != null);
			if (varname != null) {
				varname.writeExternal(out);
			}
			// className, propertyName and envName are written through RtsUtil in this fixed order,
			// with the two booleans between them. readExternal reads them back in the same order.
			RtsUtil.writeUTFOptmz(className, out);
			RtsUtil.writeUTFOptmz(propertyName, out);
			out.writeBoolean(hexadecimal);
			out.writeBoolean(enabled);
			RtsUtil.writeUTFOptmz(envName, out);
			// Tag 1 means a serialized Condition follows and tag 0 means none; this writer never
			// emits tag 2.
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
			// When the presence flag is false, an empty VarName is still created. A command
			// written with a null variable name therefore reads back with a non-null, empty one.
			if (in.readBoolean()) {
				varname = new VarName();
				varname.readExternal(in);
			} else {
				varname = new VarName();	
			}
			className = RtsUtil.readUTFOptmz(in);
			propertyName = RtsUtil.readUTFOptmz(in);
			hexadecimal = in.readBoolean();
			enabled = in.readBoolean();
			envName = RtsUtil.readUTFOptmz(in);
			// Tag 1 reads a serialized Condition. Tag 2 builds a Condition from one string parsed
			// by DebugTM, using the hexadecimal value already read above. Any other tag, such as
			// 0, leaves condition unchanged, which is null on a fresh instance.
			switch (in.readByte()){
	        case 1:
	            condition = new Condition();
	            condition.readExternal(in);
	            break;
			case 2:
				try {
					condition = new Condition(
							new DebugTM(RtsUtil.readUTFOptmz(in)), hexadecimal);
				} catch (DebuggerException e) {
					// A DebugTM failure is wrapped in an IOException, the only checked exception
					// readExternal declares.
					throw new IOException(e);
				}
	        default:    	   
			}	
		}	
	}
}
