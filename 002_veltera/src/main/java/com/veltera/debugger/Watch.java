/*
 * Tracks one debugger watch on a COBOL field, a property of a handle, or an environment variable,
 * and decides when its value change should be reported. shouldNotifyChange calls refresh, which
 * reads the current value from whichever source the watch has and compares it with the stored text
 * or level-88 truth value, then applies the enabled flag and the optional condition. The same
 * state can rebuild the matching monitor or unmonitor command line and a display string.
 * writeExternal and readExternal carry the names, text and flags, but not the live runtime
 * references.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IWatch;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Watch implements IWatch,
		DataExternalizable {
	private static final long serialVersionUID = 1000003L;

	/**
	 * Last value seen, as text (a hex dump when hexadecimal is set for a COBOL var); refresh
	 * replaces it only on change, and getValue and toString show it.
	 */
	private String varToString;
	private String fullName;
	/**
	 * The runtime links field, handleVar and varname are transient and are not written by
	 * writeExternal, so a watch that is read back holds only names, text and flags.
	 */
	private transient Debugger.VelteraField field;
	private transient INumericVar handleVar;
    private Condition cond;
    private String className;
    private transient VarName varname;
    private String propName;
    private boolean activated;
    private boolean enabled = true;
    private boolean hexadecimal;
    private String envProperty;
    /**
     * Last truth value of a level-88 item; refresh detects change by comparing booleans against it
     * instead of comparing text.
     */
    private boolean _88val;
    /**
     * Variable name followed by its subscripts, set only when the field reports indexes; toString
     * prefers it over fullName.
     */
    private String fullNameIdx;
    
    public Watch()  {
    }
    
    /**
     * Watch known only by name: it starts inactive and shows no value until setActive is called.
     */
    public Watch(VarName v, Condition c, String cls, String propName, boolean hex, boolean en) {
        varname = v;
        fullName = v.getFullName();
        cond = c;
        className = cls;
        activated = false;
        this.propName = propName;
        hexadecimal = hex;
        enabled = en;
        fullNameIdx = null;
    }
    
    public Watch(Debugger.VelteraField fld, String fullName, Condition cond, String cls, boolean hex, boolean en) {
        this.field = fld;
        this.fullName = fullName;
        className = cls;
        // The condition is kept only for ICobolVar or Level88 values; for any other var type cond
        // stays null, and shouldNotifyChange then applies no filter.
        if (field.getVar() instanceof ICobolVar ||
        	field.getVar() instanceof Level88)  {
            this.cond = cond;
        }
        if (field.getVar() instanceof Level88) {
        	_88val = ((Level88)field.getVar()).getValue();
        }
        activated = true;
        hexadecimal = hex;
        // The baseline is built in the same form that refresh builds, hex only for COBOL vars, so
        // that the first refresh compares like with like.
        if (hex && field.getVar() instanceof ICobolVar) {
            this.varToString = DebugUtilities.toHexString((ICobolVar)field.getVar());
        } else {
        	this.varToString = field.getVar().toString();
        }
        enabled = en;
        if (field != null && 
        		field.indexesToString() != null && 
        		field.getVar() != null &&
        		field.getVar() instanceof ICobolVar) {
        	this.fullNameIdx = 
        		((ICobolVar)field.getVar()).getName() + field.indexesToString();
        }
    }

    /**
     * Watch on a property of a handle; currValue becomes the baseline, and each refresh reads the
     * property again by propName.
     */
    public Watch(INumericVar handleVar, String fullName, Condition c, String cls, 
    		String propName, String currValue, boolean hex, boolean en) {
        this.handleVar = handleVar;
        this.propName = propName;
        varToString = currValue;
        this.fullName = fullName;
        className = cls;
        cond = c;
        activated = true;
        hexadecimal = hex;
        enabled = en;
    }

    /**
     * Environment watch: it has no class or variable name, and it is active from the start.
     */
    public Watch(String envproperty, String currValue, Condition cond, boolean en) {
    	this.envProperty = envproperty;
    	this.cond = cond;
    	varToString = currValue;
    	activated = true;
    	enabled = en;
    }
    
    public void setActive(boolean active) {
    	// An environment watch cannot be deactivated, whatever value is passed.
    	if (envProperty != null) {
    		active = true;
    	}
    	activated = active;
    }
    
    public boolean isActive() {
    	return activated;
    }

    public boolean isEnabled() {
    	return enabled;
    }

    public boolean isHexadecimal() {
    	return hexadecimal;
    }
    
    public String getEnvProperty() {
		return envProperty;
	}

	public VarName getVarName() {
        return varname;
    }
    
	/**
	 * refresh runs before enabled is tested, so a disabled watch still updates its stored value,
	 * and enabling it again does not report a change made while it was off. The condition then
	 * filters the result: it is tested on the live var when there is a field, otherwise on the new
	 * text turned into a literal by the helper.
	 */
	public boolean shouldNotifyChange(Debugger dbg) {
        boolean result = refresh(dbg) && enabled;
        if (result && cond != null) 
        {
        	if (field != null) {
				result &= cond.evaluate(field.getVar());
			} else {
				result &= cond.evaluate(dbg.getHelper().getStrLiteral(varToString));
			}
        }
        return result;
    }
    

	/**
	 * Returns true only when the value differs from the last one seen, and stores the new value;
	 * an inactive watch returns false and keeps its old value.
	 */
	protected boolean refresh(Debugger dbg) {
    	if (!activated) {
			return false;
		}
        boolean result;
        String tmp;
        // Level-88 path example: _88val is false and the item is now true, so result is true,
        // _88val becomes true, and the field's text is stored.
        if (field != null && field.getType() == Level88.class) {
			boolean b = ((Level88)field.refresh(dbg)).getValue();
			result = (b != _88val);
			_88val = b;
			tmp = field.toString();
        } else {
	        // Source priority is handle property, then environment variable, then field.
	        if (handleVar != null) {
	            tmp = DebugUtilities.inquireProp(handleVar, propName, dbg.getCurrClass());
	        } else if (envProperty != null) {
	            tmp = dbg.getHelper().acceptFromEnv(envProperty);
	        } else {
	            Object v = field.refresh(dbg);
	            if (v != null) {
	                if (hexadecimal && 
	                			ICobolVar.class.isAssignableFrom(field.getType())) {
	                    tmp = DebugUtilities.toHexString((ICobolVar)v);
	                } else {
	                    tmp = v.toString();
	                }
	            } else {
	                // A null var is shown as the debugger's NULL_OBJECT text, so the comparison
	                // below always has a non-null string.
	                tmp = Debugger.NULL_OBJECT.toString();
	            }
	        }
	        result = !tmp.equals(varToString);
        }
        if (result) {
			varToString = tmp;
		}
        return result;
    }
    
    protected Debugger.VelteraField getVelteraField() {
        return field;
    }
    
    public String getPropName() {
        return propName;
    }
    
    public String getFullName() {
        return fullName;
    }

    public String getClassname() {
        return className;
    }
    
    public Condition getCondition() {
        return cond;
    }

    /**
     * Rebuilds the command line that recreates this watch. Example: enabled, class "PROG", not
     * hex, fullName "WS-A", no property and no condition gives "monitor -c PROG WS-A"; a disabled
     * watch adds " -d " straight after "monitor".
     */
    public String getDebugCommand() {
    	StringBuffer result = new StringBuffer("monitor");
    	if (!enabled) {
    		result.append(" -d ");
    	}
        if (envProperty != null) {
            result.append(" -env " + envProperty);
        } else {
            result.append(" -c " + className);
            if (hexadecimal) {
                result.append(" -x ");
            }
            result.append(" " + fullName);
            if (propName != null) {
                result.append(" property " + propName);
            }
        }
        if (cond != null) {
            result.append(" when " + cond.toString());
        }
        return result.toString();
    }

    /**
     * Only the identifying parts are emitted; the enabled, hex and condition options are left out.
     */
    public String getDebugDelCommand() {
        StringBuffer result = new StringBuffer("unmonitor");
        if (envProperty != null) {
            result.append(" -env " + envProperty);
        } else {
            result.append(" -c " + className);
            result.append(" " + fullName);
            if (propName != null) {
                result.append(" property " + propName);
            }
        }
        return result.toString();
    }
    
    public String getValue() {
        return varToString;
    }    
    public void setValue(String v) {
        this.varToString = v;
    }

	/**
	 * Gives "veltera.NAME = value" for environment watches, otherwise "name [class]::prop =
	 * value"; an inactive watch shows "<null>" in place of the value.
	 */
	public String toString() {
        StringBuffer result = new StringBuffer();
        if (envProperty != null) 
        {
            result.append("veltera." + envProperty);
        } else {
            result.append(fullNameIdx != null ? fullNameIdx : fullName);
            if (className != null) {
                result.append(" [");
                result.append(className);
                result.append("]");
            }
            if (propName != null) {
                result.append("::" + propName);
            }
        }
        result.append(" = ");
        if (activated) {
            result.append(varToString);
        } else {
            result.append("<null>");
        }
        return result.toString();
    }

	/**
	 * Null-aware compare: when only s2 is null it returns nullVal, when only s1 is null it returns
	 * -nullVal, and two nulls compare as equal.
	 */
	private int compare(String s1, String s2, int nullVal) {
        if (s1 != null) {
			if (s2 != null) {
			    return s1.compareTo(s2);
			} else {
			    return nullVal;
			}
		} else {
		    if (s2 != null)
			{
				return -nullVal;
			} else {
				return 0;
			}
		}	
	}
	/**
	 * Orders by envProperty, fullName, className, then propName. Because nullVal is -1 here,
	 * environment watches sort before variable watches; for the other keys a null sorts before any
	 * string. Values, flags and conditions are ignored, so two watches on the same target compare
	 * as 0.
	 */
	public int compareTo(Object o) throws ClassCastException {
        Watch w = (Watch) o;
        int result;
        if ((result = compare(envProperty, w.envProperty, -1)) != 0) {
			return result;
		}
        if ((result = compare(fullName, w.fullName, 1)) != 0) {
			return result;
		}
        if ((result = compare(className, w.className, 1)) != 0) {
			return result;
		}
        if ((result = compare(propName, w.propName, 1)) != 0) {
			return result;
		}
        return 0;
    }

	/**
	 * The write order must match readExternal exactly; the condition follows a presence flag.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTFOptmz(fullName, out);
		RtsUtil.writeUTFOptmz(className, out);
		RtsUtil.writeUTFOptmz(propName, out);
		RtsUtil.writeUTFOptmz(envProperty, out);
		RtsUtil.writeUTF(varToString, out);
		out.writeBoolean(enabled);
		out.writeBoolean(activated);
		out.writeBoolean(hexadecimal);
		out.writeBoolean(_88val);
		out.writeBoolean(cond != null);
		if (cond != null) {
			cond.writeExternal(out);
		}
	}

	public void readExternal(DataInput in) throws IOException {
		fullName = RtsUtil.readUTFOptmz(in);
		className = RtsUtil.readUTFOptmz(in);
		propName = RtsUtil.readUTFOptmz(in);
		envProperty = RtsUtil.readUTFOptmz(in);
		varToString = RtsUtil.readUTF(in);
		enabled = in.readBoolean();
		activated = in.readBoolean();
		hexadecimal = in.readBoolean();
		_88val = in.readBoolean();
		// cond is assigned only when the flag is set; otherwise it keeps the value it already had.
		if (in.readBoolean()) {
			cond = new Condition();
			cond.readExternal(in);
		}
	}

}
