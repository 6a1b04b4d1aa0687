/*
 * Holds a comparison, an operator plus a value, and tests runtime values against it. The parsing
 * constructor reads the operator and value from a DebugTM token stream and builds two-character
 * operators from separate tokens. setValue also turns a non-hex value into a CobolNum when it
 * parses as a decimal. evaluate compares an ICobolVar numerically when that number exists,
 * otherwise as trimmed text or as hex integers, and compares Level88 and other objects as strings.
 * Only the type, the hex flag and the string value are serialized; readExternal rebuilds the
 * number from the string.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.ICondition;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.RtsUtil;
import com.veltera.types.CobolNum;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

public class Condition implements ICondition, DataExternalizable {

	private static final long serialVersionUID = 1000003L;
	public static final int ALWAYS = 0;
	public static final int EQUAL = 2;
	public static final int NOT_EQUAL = 3;
	public static final int GREATER = 4;
	public static final int LESS = 5;
	public static final int GREATER_OR_EQUAL = 6;
	public static final int LESS_OR_EQUAL = 7;
	
	public static final String WHEN = "when";
	public static final String ALWAYS_STR = "always";
	public static final String NEVER_STR = "never";
	public static final String EQUAL_STR = "=";
	public static final String NOT_EQUAL_STR = "!=";
	public static final String GREATER_STR = ">";
	public static final String LESS_STR = "<";
	public static final String GREATER_OR_EQUAL_STR = ">=";
	public static final String LESS_OR_EQUAL_STR = "<=";
	
	public static final byte NO_CONDITION = 0;
	public static final byte OBJECT_CONDITION = 1;
	public static final byte STRING_CONDITION = 2;

    public static final String[] conditionStrings = new String[] {
        ALWAYS_STR, EQUAL_STR, NOT_EQUAL_STR, LESS_STR, 
        LESS_OR_EQUAL_STR, GREATER_STR, GREATER_OR_EQUAL_STR	
    };
	
	/**
	 * Stays -1 until parsed or set; evaluate returns false for it because no case matches, and
	 * getTypeStr reports it as always.
	 */
	private int type = -1;
	private String stringValue;
	private boolean isHex;
	private CobolNum numericValue;
	
    public Condition() {
    }
    
	/**
	 * Operators arrive one character per token: ">" followed by "=" becomes >=, while "!" must be
	 * followed by "=" or parsing fails. The value is the next token from getToken joined with
	 * every further token from getAllToken, with enclosing double quotes removed. For example, "="
	 * then "\"ABC\"" gives EQUAL with the value ABC.
	 */
	public Condition(DebugTM tm, boolean hex) throws DebuggerException {
		isHex = hex;
        String tk = tm.getToken();
		if(tk == null) {
		    throw new DebuggerException(5);
		}
		if(tk.equalsIgnoreCase(ALWAYS_STR)) {
			type = ALWAYS;
		} else if(tk.equals("=")) {
			type = EQUAL;
		} else if(tk.equals("!")) {
			type = NOT_EQUAL;
		} else if(tk.equals(">")) {
			type = GREATER;
		} else if(tk.equals("<")) {
			type = LESS;
		} else {
			throw new DebuggerException(5);
		}
		if(type!=ALWAYS) {
			if(type==GREATER) {
				tk = tm.getAllToken();
				if(tk != null && tk.equals("=")) {
					type = GREATER_OR_EQUAL;
				} else {
					// Pushes the token back so that it becomes the start of the value, so "> 5"
					// keeps 5.
					tm.ungetAllToken();
				}
			} else if(type==LESS) {
				tk = tm.getAllToken();
				if(tk != null && tk.equals("=")) {
					type = LESS_OR_EQUAL;
				} else {
					tm.ungetAllToken();
				}
			} else if(type==NOT_EQUAL) {
				tk = tm.getAllToken();
				if(tk == null || !tk.equals("=")) {
                    throw new DebuggerException(5);
                }
			}
			tk = tm.getToken();
			if(tk != null) {
				StringBuffer v = new StringBuffer(tk);
				while((tk=tm.getAllToken())!=null) {
					v.append(tk);
				}
				// strip enclosing double quotes
				if(v.length() >= 2 && v.charAt(0) == '"' && 
				        v.charAt(v.length() - 1) == '"') {
					v.deleteCharAt(0);
					v.deleteCharAt(v.length() - 1);
				}
				setValue(hex, v.toString());
			} else {
				// With no value, stringValue is empty and numericValue stays null, so comparisons
				// are textual against "".
				stringValue = "";
			}
		}
	}
    
	public Condition (int type, boolean hex, String sv) {
		this.type = type;
		isHex = hex;
		stringValue = sv;
	}
	
	/**
	 * c follows compareTo sign conventions and is then tested against the operator; for example, a
	 * variable holding 12 against ">= 10" gives c>0 and so true. Level88 values compare as the
	 * text "true" or "false".
	 */
	public boolean evaluate(Object obj) {
		if(type==ALWAYS) {
			return true;
		}
		int c;
		if(obj instanceof ICobolVar) {
			ICobolVar cv = (ICobolVar)obj;
			if(numericValue != null) {
				c = compareNumeric(cv);
			} else {
				c = compareString(cv);			
			}
		} else if(obj instanceof Level88) {
			c = Boolean.toString(((Level88)obj).getValue()).compareTo(stringValue);
		} else {
			c = obj.toString().compareTo(stringValue);
		}
		switch(type) {
			case EQUAL:
				return c==0;
			case NOT_EQUAL:
				return c!=0;
			case GREATER:
				return c>0;
			case LESS:
				return c<0;
			case GREATER_OR_EQUAL:
				return c>=0;
			case LESS_OR_EQUAL:
				return c<=0;
		}
		return false;
	}
	
	private int compareNumeric(ICobolVar cv) {
		return cv.compareTo(numericValue);
	}
	
	/**
	 * Hex mode compares both sides as non-negative base-16 integers, so "0A" equals "A"; otherwise
	 * trailing blanks of the variable are trimmed before a case-sensitive text comparison. Any
	 * exception yields -1, which counts as less than.
	 */
	private int compareString(ICobolVar cv) {
        try {
    		if(isHex) {
    		    return new BigInteger(
    		            DebugUtilities.toHexString(cv), 16).compareTo(
    		            new BigInteger(stringValue, 16));
    		} else {
    		    return Factory.rightTrim(cv.toString()).compareTo(stringValue);
    		}
        } catch (Exception e) {
            return -1;
        }
	}
	
	/**
	 * Trailing blanks are removed first. Hex values must pass checkHexString, while non-hex values
	 * are also tried as numbers.
	 */
	public void setValue(boolean hex, String val) throws DebuggerException {
		stringValue = Factory.rightTrim(val);
		if(hex) { 
            if (!DebugUtilities.checkHexString(stringValue)) {
                throw new DebuggerException(5);
            }
		} else {
		    setNumericValue();
		}
	}
	
	/**
	 * A comma is taken as the decimal point, so "3,5" becomes 3.5; a value that is not a number
	 * leaves numericValue unchanged, so the comparison stays textual.
	 */
	private void setNumericValue() {
	    try {
	        numericValue = CobolNum.noo(new BigDecimal(
	                stringValue.trim().replace(',', '.')));
        } catch (NumberFormatException e) {
        }
	}
	
	/**
	 * Prefers the parsed number's text, so "3,5" reads back in CobolNum's own format rather than
	 * as typed.
	 */
	public String getValue() {
		return numericValue != null ? numericValue.toString() : stringValue;
	}
	
	public String toString() {
		switch(type) {
			case EQUAL:
			case NOT_EQUAL:
			case GREATER:
			case LESS:
			case GREATER_OR_EQUAL:
			case LESS_OR_EQUAL:
				return getTypeStr() + " " + getValueStr();
		}
		return getTypeStr();
	}
	
	public String getValueStr() {
		String v = getValue();
		return v != null ? v : "";
	}
	
	public String getTypeStr() {
		switch(type) {
			case EQUAL:
				return EQUAL_STR;
			case NOT_EQUAL:
				return NOT_EQUAL_STR;
			case GREATER:
				return GREATER_STR;
			case LESS:
				return LESS_STR;
			case GREATER_OR_EQUAL:
				return GREATER_OR_EQUAL_STR;
			case LESS_OR_EQUAL:
				return LESS_OR_EQUAL_STR;
			default:
				return ALWAYS_STR;
		}
	}

	public int getType() {
		return type;
	}

    public static final String[] getConditionStrings() {
		return conditionStrings;
	}

    /**
     * numericValue is not written, because readExternal rebuilds it from stringValue.
     */
    public void writeExternal(DataOutput out) throws IOException {
        out.writeInt(type);
        out.writeBoolean(isHex);
        RtsUtil.writeUTF(stringValue, out);
    }

    public void readExternal(DataInput in) throws IOException {
        type = in.readInt();
        isHex = in.readBoolean();
        stringValue = RtsUtil.readUTF(in);
        // For non-hex values the number is parsed again, so a restored condition compares like the
        // one that was written.
        if (!isHex && stringValue != null) { 
            setNumericValue();
        } else {
            numericValue = null;
        }
    }
}
