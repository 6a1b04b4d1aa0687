/*
 * Describes an unmonitor request in one of three forms: a variable (its name, class and optional
 * property), an environment variable name, or clearing every monitor. Each constructor fills only
 * the fields for its form and leaves the others null or false. The command is sent through
 * writeExternal and readExternal, which must read and write the same fields in the same order.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Command to clear a monitor
 * 
 *
 */
public class ClearMonitorCommand implements DebugCommand, IVariableCommand {
	private static final long serialVersionUID = 1000003L;
    
    /**
     * Id of this command
     */
    public static final int ID = 14;
    /**
     * String that describes this command
     */
    public static final String SHORT_DESCRIPTION =
            " : clear the monitor on a specified variable";
    /**
     * String Identifier of this command
     */
    public static final String STRING_ID = "unmonitor";
    /**
     * Help page of this command
     */
    public static final String HELP_PAGE = STRING_ID + ".html";
    
    /**
     * Lists the accepted forms: a variable, a property of a control or handle (using the prop or
     * property keyword), -env with a name, and -a.
     */
    public static final String USAGE = 
    		" usage:" + eol +
            "   " + STRING_ID + " variable-name"  + eol +
            "or " + STRING_ID + " control-name|control-handle|window-handle " + "prop" + "|" + "property" + " property-name" + eol + 
            "or " + STRING_ID + " " + "-env" + " env-name" + eol + 
            "or " + STRING_ID + " " + "-a"  + " (to clear all monitors)" + eol;

    /**
     * Set only by the variable constructor; it stays null for the environment and clear-all forms.
     */
    private VarName varname;
    private String propertyName;
    private String className;
    private String envName;
    private boolean clearAll;
    
    public ClearMonitorCommand() {
    }
    
    public ClearMonitorCommand(VarName vn, String cls, String prop) {
        varname = vn;
        className = cls;
        propertyName = prop;
    }
    
    public ClearMonitorCommand(String envProp) {
    	envName = envProp;
    }
    
    public ClearMonitorCommand(boolean clearAll) {
        this.clearAll = clearAll;
    }
    
    public VarName getVarName() {
        return varname;
    }
    
    public String getPropertyName() {
        return propertyName;
    }
    
    public String getClassName() {
        return className;
    }
    
    public String getEnvName() {
		return envName;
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
		// clearAll is written first; when it is true nothing else follows, so a clear-all command
		// is a single boolean.
		out.writeBoolean(clearAll);
		if (!clearAll) {
			// varname is an object, so it is preceded by a presence flag; the three strings after
			// it go through the optional-string writer.
			out.writeBoolean(varname != null);
			if (varname != null) {
				varname.writeExternal(out);
			}
			RtsUtil.writeUTFOptmz(className, out);
			RtsUtil.writeUTFOptmz(propertyName, out);
			RtsUtil.writeUTFOptmz(envName, out);
		}
	}

	/**
	 * Mirrors writeExternal; when clearAll is true the other fields keep their current values,
	 * which are the defaults in a newly built instance.
	 */
	public void readExternal(DataInput in) throws IOException {
		clearAll = in.readBoolean();
		if (!clearAll) {
			if (in.readBoolean()) {
				varname = new VarName();
				varname.readExternal(in);
			} else {
				// Set to null explicitly so that a missing name is not left over from an earlier
				// read.
				varname = null;
			}
			className = RtsUtil.readUTFOptmz(in);
			propertyName = RtsUtil.readUTFOptmz(in);
			envName = RtsUtil.readUTFOptmz(in);
		}
	}
}
