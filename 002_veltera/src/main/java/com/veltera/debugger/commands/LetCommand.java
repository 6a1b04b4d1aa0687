/*
 * Carries one assignment request in three forms, chosen by the constructor used: a variable value
 * with an optional explicit-hex flag, a property of a control or window, or an environment
 * variable. All forms share the value field. The fields a form does not use stay null or false.
 * writeExternal and readExternal walk the same fixed field order, so any new field must be added
 * to both at the same position.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Implements the let command.<br>
 * The let command has different behaviours depending on the fact
 * that it is being used to change a variable value, a property value,
 * an environment variable value:<br>
 * - Changing a variable:<br> 
 *   Use the constructor with a VarName, a boolean and a value.
 *   Use getVarName() to obtain the VarName of the variable to be changed.
 *   Use method getNewValue() to obtain the new value for the variable.<br>
 *   If the new value has to be treated as a explicit hexadecimal number 
 *   then the method acceptAsHex() returns true.
 * - Changing a property:<br>
 *   Use the constructor with a VarName, a propertyName and a value.
 * - Changing the environment value:<br>
 *   Use the constructor with the env name and the new value.
 */ 
public class LetCommand implements DebugCommand, IVariableCommand {
    private static final long serialVersionUID = 1000003L; 
    public static final int ID = 6;
    public static final String SHORT_DESCRIPTION = " : assign new value to variable";
    public static final String STRING_ID = "let";
    public static final String HELP_PAGE = "let.html";
    public static final String USAGE = 
		" usage:" + eol +
		"   let [" + "-x" + "] variable-name = value" + eol + 
		"or let control-name|control-handle|window-handle " + "prop" + "|" + "property" + 
		" property-name = property-value" + eol +
		"or let " + "-env" + " env-name = value";

    /**
     * Which of these three fields are set tells the form. The variable form sets only varname, the
     * property form sets varname and propertyName, and the environment form sets only envName.
     */
    private VarName varname;
    private String propertyName;
    private String envName;
	/**
	 * Set only by the variable constructor; the property and environment forms leave it false.
	 */
	private boolean hexadecimal;
	private String value;
    
    public LetCommand() {
    }

    /**
     * Creates an instance that changes the value of a variable.
     * Set the flag isExplicitHex to explFlag and set the value for the var
     * referenced by vn to value. 
     * @param vn of the variable to change value to.
     * @param explFlag to specify if the value is a hex value to be considered as a number.
     * @param value to be used.
     */
    public LetCommand(VarName vn, boolean explFlag, String value) {
    	this.varname = vn;
    	this.hexadecimal = explFlag;
		this.value = value;
    }

    /**
     * Property form: varname names the control or window and propertyName the property to change,
     * while hexadecimal stays false.
     */
    public LetCommand(VarName vn, String propertyName, String value) {
    	this.varname = vn;
    	this.propertyName = propertyName;
		this.value = value;
    }
    
    /**
     * Constructs a new LetCommand using an environment name and a value.
     * @param envName is environment name to be searched.
     * @param value new env value.
     */
    public LetCommand(String envName, String value) {
    	this.envName = envName;
		this.value = value;
    }
    
	public String getEnvName() {
		return envName;
	}
    
    /**
	 * Returns name of variable to be changed.
     */
    @Override
    public VarName getVarName() {
        return varname;
    }
    
	public String getPropertyName() {
		return propertyName;
	}
    
    /**
     * Returns true if the new value for the variable has to be considered
     * as a hexadecimal number.
     */
    public boolean acceptAsHex() {
        return hexadecimal;
    }
    
	/**
	 * Returns the new value for the variable.
	 * @return value.
	 */
	public String getNewValue() {
		return value;
	}
    
    /**
     * Returns the LetCommand identifier.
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
		// A presence flag comes before the VarName because the environment form has none.
		// propertyName and envName follow even when null, then the hex flag and the value, so the
		// reader always sees the same field order.
		out.writeBoolean(varname != null);
		if (varname != null) {
			varname.writeExternal(out);
		}
		RtsUtil.writeUTFOptmz(propertyName, out);
		RtsUtil.writeUTFOptmz(envName, out);
    	out.writeBoolean(hexadecimal);
		RtsUtil.writeUTF(value, out);
    }
    
    /**
     * Reads this object.
     * @param in to read from.
     * @exception IOException if I/O errors occur
     */
    @Override
    public void readExternal(DataInput in) throws IOException {
		// When the presence flag is false, an empty VarName is stored rather than null. After a
		// round trip getVarName is therefore never null, and a null VarName cannot be used to
		// detect the environment form on the reading side.
		if (in.readBoolean()) {
			this.varname = new VarName();
			this.varname.readExternal(in);
		} else {
			this.varname = new VarName(); 
		}
		this.propertyName = RtsUtil.readUTFOptmz(in);
		this.envName = RtsUtil.readUTFOptmz(in);
		this.hexadecimal = in.readBoolean(); 
		this.value = RtsUtil.readUTF(in);
    }

}
