/*
 * Parses and carries a variable reference typed into the debugger in COBOL style: a base name,
 * qualifiers given with OF/IN or in dotted form, subscripts, and a reference modification
 * leftPos:subLen. The DebugTM constructor runs analyze to consume the tokens, then records the
 * exact source text between two markers as fullName. type, offset, length and value are transient
 * slots that callers fill later, and they are not externalized. equals compares the upper-cased
 * full name, so "a of b" equals "A OF B".
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IVarNameExtension;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class VarName implements IVarNameExtension, DataExternalizable {
    private static final long serialVersionUID = 1000003L;
    /**
     * Qualifiers nearest the name come first: both "A OF B OF C" and "C.B.A" give name A with of =
     * [B, C].
     */
    private Vector<String> of = new Vector<>();
    private Vector<Expression> subscript = new Vector<>();
	private String name;
	private String fullName;
	private Expression leftPos;
	private Expression subLen;

	private transient int type;
	private transient int offset;
	private transient int length;
	private transient String value;
	
	public VarName() {
	}
	public VarName(String name, String value) {
		this.name = name;
		this.fullName = name;
		this.value = value;
	}
	/**
	 * After analyze, the tokenizer steps back one token so endMk marks the reference's last token,
	 * then consumes that token again so the stream resumes just after the reference.
	 */
	public VarName(DebugTM tm) throws DebuggerException {
		DebugTM.Marker initMk = tm.setMarker();
		analyze(tm);
		tm.ungetToken();
		DebugTM.Marker endMk = tm.setMarker();
		tm.getToken(); // skip last token
		fullName = tm.toString(initMk, endMk);
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public void clearSubscripts() {
	    subscript.clear();
	}
    public boolean hasSubvalue() {
        return leftPos != null;
    }
    public boolean hasAncestor() {
        return of.size() > 0;
    }
    public Enumeration getAncestors() {
        return of.elements();
    }
    public int getNAncestors() {
        return of.size();
    }
    public int getNSubscripts() {
        return subscript.size();
    }
    
    /**
     * An out-of-range index returns "" instead of throwing.
     */
    public String getAncestor(int i) {
        try {
        return of.elementAt(i);
        } catch (Exception e) {
            return "";
        }
    }
    public Enumeration getSubscripts() {
        return subscript.elements();
    }
    /**
     * An out-of-range index returns null instead of throwing.
     */
    public Expression getSubscript(int i) {
        try {
        return subscript.elementAt(i);
        } catch (Exception e) {
            return null;
        }
    }
    public String getName() {
        return name;
    }
    public boolean hasSubscript() {
        return subscript.size() > 0;
    }
    public Expression getLeftPos() {
        return leftPos;
    }
    public Expression getSubLen() {
        return subLen;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String v) {
        value = v;
    }
    public void setFullName(String n) {
        fullName = n;
    }
    
    public String getFullName() {
    	// A null fullName becomes "", so equals never meets a null.
    	if (fullName != null) {
    		return fullName.toUpperCase();
    	}
    	return "";
    }
    public boolean equals(Object o) {
        if (!(o instanceof VarName)) {
            return false;
        }
        VarName vn = (VarName)o;
		return getFullName().equals(vn.getFullName());
    }
    private void analyze(DebugTM tm) throws DebuggerException {
        name = tm.getToken();
        // Every premature end of tokens is reported as DebuggerException(5).
        if (name == null) throw new DebuggerException(5);
        if (name.equals(":")) {
            // leading ':' -> skip
            name = tm.getToken();
            if (name == null) throw new DebuggerException(5);
        }
		String tk;
        // In dotted form the last part is the name and the earlier parts become qualifiers. Only
        // the next token is then read, so OF/IN qualifiers are not accepted after a dotted name.
        if (name.indexOf('.') >= 0) {
            // User has used Java notation xxx.yyy.zzz instead of COBOL
            // zzz OF yyy OF xxx
            String[] ss = name.split("\\.");
            name = ss[ss.length - 1];
            for (int i = 0; i < ss.length - 1; i ++) {
                of.add(0, ss[i]);
            }
            tk = tm.getToken();
        } else {
	        // Collects qualifiers while the next token is OF or IN, ignoring case. The loop exits
	        // holding the first token that is neither.
	        while ((tk = tm.getToken()) != null && (tk.equalsIgnoreCase("OF") || tk.equalsIgnoreCase("IN"))) {
	            tk = tm.getToken();
	            if (tk == null) throw new DebuggerException(5);
	            of.addElement(tk);
	        }
        }
        if (tk == null) return;
        // A token that does not open a parenthesis belongs to whatever follows, so it is pushed
        // back.
        if (!tk.equals("(")) {
            tm.ungetToken();
            return;
        }
        Expression val;
        // Peeks for end of input, then pushes the token back so Expression sees the first token
        // inside the parenthesis.
        tk = tm.getToken();
        if (tk == null) throw new DebuggerException(5);
        tm.ungetToken();
        val = new Expression(tm);
        tk = tm.getToken();
        // Here various cases:
        // subvalue -> X (ssss:nnnn) or X (ssss:)
        // subscript -> X (i j k l)
        // subscript and subvalue -> X (i j k l) (ssss:nnnn)
        if (tk == null) throw new DebuggerException(5);
        // A colon after the first expression makes it a reference modification, e.g. X(3:2) gives
        // leftPos 3 and subLen 2, while X(3:) leaves subLen null.
        if (tk.equals(":")) {
            // subvalue
            leftPos = val;
            tk = tm.getToken();
            if (tk == null) throw new DebuggerException(5);
            if (!tk.equals(")")) {
            	tm.ungetToken();
            	subLen = new Expression(tm);
		        tk = tm.getToken();
		        if ((tk == null) || (!tk.equals(")"))) throw new DebuggerException(5);
            }
        } else {
            // Otherwise the first expression is the first subscript. For X(1 2) the loop pushes
            // back "2", parses it, and stops at ")".
            subscript.addElement(val);
            tm.ungetToken();
	        while ((tk = tm.getToken()) != null && !tk.equals(")")) {
	            tm.ungetToken();
	            subscript.addElement(new Expression(tm));
	        }
	        if (tk == null) throw new DebuggerException(5);
	        // A second parenthesis may follow the subscripts as a reference modification, e.g. X(1
	        // 2)(3:4). Its colon is mandatory and its length is optional.
	        tk = tm.getToken();
	        if (tk != null) {
	            if (tk.equals("(")) {
	                tk = tm.getToken();
	                if (tk == null) throw new DebuggerException(5);
	                tm.ungetToken();
	                leftPos = new Expression(tm);
	                tk = tm.getToken();
	                if ((tk == null) || (!tk.equals(":"))) throw new DebuggerException(5);
	                tk = tm.getToken();
	                if (tk == null) throw new DebuggerException(5);
	                if (!tk.equals(")")) {
	                	tm.ungetToken();
	                	subLen = new Expression(tm);
				        tk = tm.getToken();
				        if ((tk == null) || (!tk.equals(")"))) throw new DebuggerException(5);
	                }
	            } else {
	                // Any other token after the subscripts is pushed back for the caller.
	                tm.ungetToken();
	            }
	        }
        }
    }
    /**
     * When subscripts exist, the result comes from them alone; leftPos and subLen are checked only
     * when there are no subscripts.
     */
    public boolean containsVariables() {
        if (!hasSubscript() && !hasSubvalue()) return false;
        if (hasSubscript()) {
            Enumeration en = subscript.elements();
            while (en.hasMoreElements()) {
                Expression e = (Expression) en.nextElement();
                if (e.containsVariables()) {
                    return true;
                }
            }
            return false;
        }
        return (leftPos != null && leftPos.containsVariables()) || 
        		(subLen != null && subLen.containsVariables());
    }
    public String toString() {
		return fullName;    
	}
	/**
	 * The vectors are new, but they share the same Expression objects and strings. type, offset
	 * and length are not copied and stay 0.
	 */
	public Object clone() {
	    VarName Return = new VarName();
	    Return.of = new Vector<>();
	    Return.of.addAll(of);
	    Return.subscript = new Vector<>();
	    Return.subscript.addAll(subscript);
	    Return.fullName = fullName;
	    Return.leftPos = leftPos;
	    Return.name = name;
	    Return.subLen = subLen;
	    Return.value = value;
	    return Return;
	}
	/**
	 * Stream layout: fullName, name, qualifier count and qualifiers, subscript count and
	 * expressions, then a leftPos flag. Only if that flag is set do leftPos and a subLen flag
	 * follow, so subLen is never written without leftPos.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTFOptmz(fullName, out);
		RtsUtil.writeUTFOptmz(name, out);
		out.writeInt(of.size());
		for (String s : of) {
			RtsUtil.writeUTFOptmz(s, out);
		}
		out.writeInt(subscript.size());
		for (Expression e : subscript) {
			e.writeExternal(out);
		}
		out.writeBoolean(leftPos != null);
		if (leftPos != null) {
			leftPos.writeExternal(out);
			out.writeBoolean(subLen != null);
			if (subLen != null) {
				subLen.writeExternal(out);
			}
		}
	}
	/**
	 * Mirrors writeExternal. The qualifier and subscript vectors are replaced, not appended to, so
	 * reading into a used object leaves no old entries.
	 */
	public void readExternal(DataInput in) throws IOException {
		fullName = RtsUtil.readUTFOptmz(in);
		name = RtsUtil.readUTFOptmz(in);
		int n = in.readInt();
		of = new Vector<>();
		for (int i = 0; i < n; i ++) {
			of.addElement(RtsUtil.readUTFOptmz(in));
		}
		n = in.readInt();
		subscript = new Vector<>();
		for (int i = 0; i < n; i ++) {
			Expression e = new Expression();
			e.readExternal(in);
			subscript.addElement(e);
		}
		if (in.readBoolean()) {
			leftPos = new Expression();
			leftPos.readExternal(in);
			if (in.readBoolean()) {
				subLen = new Expression();
				subLen.readExternal(in);
			} else {
				subLen = null;
			}
		} else {
			// With no leftPos in the stream, subLen is cleared as well, matching the write side.
			leftPos = null;
			subLen = null;
		}
	}
	
}
