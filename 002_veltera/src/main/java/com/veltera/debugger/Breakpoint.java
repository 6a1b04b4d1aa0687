/*
 * Describes one debugger breakpoint, placed either by a source line or by a paragraph name in a
 * file, optionally tied to a program name and guarded by an Expression condition. equals matches
 * breakpoints loosely: file names compare by base name ignoring case, and file index and program
 * name count only when both sides carry them. getDebugCommand renders the breakpoint as a text
 * command. writeExternal and readExternal move it over a data stream in one fixed field order,
 * which both methods must keep in step.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IBreakpoint;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class Breakpoint implements IBreakpoint, DataExternalizable {

	private static final long serialVersionUID = 1000003L;

	private int lineNumber;
	private String cobolFile;
	private int cobolFileIndex;
	private String paragraph;
	private String progName;
	private Expression condition;
	private boolean enabled = true;
	/**
	 * Transient and never written by writeExternal, so it is false on every instance rebuilt by
	 * readExternal and has to be set again by the caller.
	 */
	private transient boolean programBreakpoint = false;
	
	public Breakpoint() {
	}
    
	public Breakpoint(CobolRef ref) {
	    lineNumber = ref.lineNo();
	    cobolFile = ref.filename();
	    progName = ref.progname();
	    setFileIndex(ref.getFileIndex());
	}
	
	public Breakpoint(int l, String f, int fi, String pr, boolean en) {
		lineNumber = l;
		cobolFile = f;
		progName = pr;
		enabled = en;
		setFileIndex(fi);
	}
	
	public Breakpoint(int l, String f, int fi, String pr, Expression c, boolean en) {
        lineNumber = l;
        cobolFile = f;
        progName = pr;
        enabled = en;
        setFileIndex(fi);
        condition = c;
    }
	
	/**
	 * Paragraph breakpoints leave lineNumber at 0, which is what toString and getDebugCommand test
	 * to pick the paragraph form; cobolFileIndex also stays 0 here rather than a negative value.
	 */
	public Breakpoint(String p, String f, String pr, boolean en) {
		paragraph = p;
		cobolFile = f;
		progName = pr;
		enabled = en;
	}
	
	public Breakpoint(String p, String f, String pr, Expression c, boolean en) {
		paragraph = p;
		cobolFile = f;
		progName = pr;
		enabled = en;
		condition = c;
	}
	
	private void setFileIndex(int fi) {
	    cobolFileIndex = fi;
	}
	
	public Expression getCondition() {
		return condition;
	}
	
	public int getLine() {
		return lineNumber;
	}
	
	public String getParagraph() {
		return paragraph;
	}
	
	public String getFile() {
		return cobolFile;
	}
	
	public String getProgram() {
		return progName;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean en) {
		enabled = en;
	}
	
	public int getFileIndex() {
	    return cobolFileIndex;
	}
	
	public boolean isProgramBreakpoint() {
		return programBreakpoint;
	}

	public void setProgramBreakpoint(boolean programBreakpoint) {
		this.programBreakpoint = programBreakpoint;
	}
    
	/**
	 * Line numbers must match exactly, and paragraph names match ignoring case, with null equal
	 * only to null. A negative file index on either side acts as a wildcard, so index 2 matches -1
	 * but not 3. Program names are compared only when both are set, so "P1" matches null. The
	 * condition and the enabled flag are ignored.
	 */
	public boolean equals(Object other) {
		if(!(other instanceof Breakpoint)) {
			return false;
		}
		Breakpoint bp = (Breakpoint)other;
		if(lineNumber!=bp.lineNumber) {
			return false;
		}
		
		
		if(paragraph == null) {
			if(bp.paragraph != null)
				return false;
		} else {
			if(bp.paragraph == null || !paragraph.equalsIgnoreCase(bp.paragraph))
				return false;
		}

		if(!getBasename(cobolFile).equalsIgnoreCase(getBasename(bp.cobolFile))) {
			return false;
		}
		if(cobolFileIndex != bp.cobolFileIndex && cobolFileIndex >= 0 && bp.cobolFileIndex >= 0) {
            return false;
        }
		if(progName != null && bp.progName != null) {
			return progName.equals(bp.progName);
		}
		return true;
	}
	
	/**
	 * Null yields an empty string, so two breakpoints with no file compare equal; otherwise the
	 * directory part is dropped, so "src/a.cbl" and "A.CBL" match through equalsIgnoreCase.
	 */
	private static String getBasename(String f) {
		if(f == null)
			return "";
		return new File(f).getName();
	}
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		if(lineNumber>0) {
			ret.append("[line: "+lineNumber);
		} else {
			ret.append("[paragraph: "+paragraph);
		}
		ret.append(", file: "+cobolFile);
		// The index is shown only when it is above 0, whereas getDebugCommand emits it for 0 as
		// well.
		if(cobolFileIndex > 0) {
            ret.append(", index: " + cobolFileIndex);
        }
		if(condition!=null) {
			ret.append(". ");
			ret.append(Condition.WHEN);
			if(condition.isEnvProperty()) {
				ret.append(" ");
				ret.append("-env");
			} else if(condition.isHex()) {
				ret.append(" ");
				ret.append("-x");
			}
			ret.append(" ");
			ret.append(condition);
		}
		ret.append("]");
		return ret.toString();
	}

	/**
	 * Example: an enabled line breakpoint at 120 in "a.cbl" with index 0 and program P yields
	 * break 120 "a.cbl" -fi 0 P. A disabled one inserts -d padded by spaces, so a double space
	 * follows it. Program breakpoints use the b0 form with only the flag and the program name. A
	 * condition is appended as "when", then -env or -x, then the condition text.
	 */
	public String getDebugCommand() {
		StringBuffer Return = new StringBuffer();
		if(programBreakpoint) {
			Return.append("b0");
			if(!enabled) {
				Return.append(' ');
				Return.append("-d");
				Return.append(' ');
			}
			Return.append(' ');
			Return.append(progName);
		} else {
			Return.append("break");
			if(!enabled) {
				Return.append(' ');
				Return.append("-d");
				Return.append(' ');
			}
			if(lineNumber > 0) {
				Return.append(' ');
				Return.append(lineNumber);
			} else {
				Return.append(' ');
				Return.append(paragraph);
			}
			Return.append(" \"");
			Return.append(cobolFile);
			Return.append("\"");
			if(cobolFileIndex >= 0) {
                Return.append(" ");
                Return.append("-fi");
                Return.append(" ");
                Return.append(cobolFileIndex);
            }
			if(progName != null) {
				Return.append(' ');
				Return.append(progName);
			}
			if(condition != null) {
				Return.append(' ');
				Return.append(Condition.WHEN);
				if(condition.isEnvProperty()) {
					Return.append(' ');
					Return.append("-env");
				} else if(condition.isHex()) {
					Return.append(' ');
					Return.append("-x");
				}
				Return.append(' ');
				Return.append(condition);
			}
		}
		return Return.toString();
	}

    /**
     * The write order must mirror readExternal, and the condition is preceded by a presence flag
     * so the reader knows whether to expect one.
     */
    public void writeExternal(DataOutput out) throws IOException {
        out.writeInt(lineNumber);
        RtsUtil.writeUTFOptmz(cobolFile, out);
        out.writeInt(cobolFileIndex);
        RtsUtil.writeUTFOptmz(paragraph, out);
        RtsUtil.writeUTFOptmz(progName, out);
        out.writeBoolean(enabled);
        out.writeBoolean(condition != null);
        if (condition != null) {
            condition.writeExternal(out);
        }
    }

    /**
     * A fresh Expression is built only when the presence flag is true; otherwise the condition is
     * cleared, so a reused instance keeps no stale value.
     */
    public void readExternal(DataInput in) throws IOException {
        lineNumber = in.readInt();
        cobolFile = RtsUtil.readUTFOptmz(in);
        cobolFileIndex = in.readInt();
        paragraph = RtsUtil.readUTFOptmz(in);
        progName = RtsUtil.readUTFOptmz(in);
        enabled = in.readBoolean();
        if (in.readBoolean()) {
            condition = new Expression();
            condition.readExternal(in);
        } else {
            condition = null;
        }
    }
}
