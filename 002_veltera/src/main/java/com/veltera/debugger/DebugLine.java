/*
 * Describes one source line: its number, the index of the file holding it, a paragraph id and
 * whether it lies in declaratives. It can be built from a whitespace-separated string or from
 * values, and it is serialized in a fixed order.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugLine;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

public class DebugLine implements IDebugLine, DataExternalizable {

	private static final long serialVersionUID = 1000003L;

	private int lineNumber;
	private int fileIndex;
	private int paragraphId;
	private boolean isInDeclaratives;
	
    public DebugLine() {
    }
    
	/**
	 * Only the line number and file index are parsed, as in "120 3"; paragraphId stays 0 and
	 * isInDeclaratives stays false, and a non-numeric token throws NumberFormatException.
	 */
	public DebugLine(String s) {
		StringTokenizer stn = new StringTokenizer(s);
		if (stn.hasMoreTokens()) {
			lineNumber = Integer.parseInt(stn.nextToken());
			if (stn.hasMoreTokens()) {
				fileIndex = Integer.parseInt(stn.nextToken());
			}
		}
	}
	
	public DebugLine(int lineNumber, int fileIndex) {
		this.lineNumber = lineNumber;
		this.fileIndex = fileIndex;		
	}

	public DebugLine(int lineNumber, int fileIndex, int paragraphId) {
		this.lineNumber = lineNumber;
		this.fileIndex = fileIndex;		
		this.paragraphId = paragraphId;
	}

    public DebugLine(int lineNumber, int fileIndex, int paragraphId, boolean isInDeclaratives) {
        this.lineNumber = lineNumber;
        this.fileIndex = fileIndex;      
        this.paragraphId = paragraphId;
        this.isInDeclaratives = isInDeclaratives;
    }
	
	public int getLineNumber() {
		return lineNumber;
	}

	public int getFileIndex() {
	    return fileIndex;
	}
	
	public int getParagraphId() {
		return paragraphId;
	}
	
	public boolean isInDeclaratives() {
        return isInDeclaratives;
    }
	
    /**
     * Writes four fields in a fixed order that readExternal reads back identically; all of them
     * are written even when a constructor left them at their defaults.
     */
    public void writeExternal(DataOutput out) throws IOException {
        out.writeInt(lineNumber);
        out.writeInt(fileIndex);
        out.writeInt(paragraphId);
        out.writeBoolean(isInDeclaratives);
    }

    public void readExternal(DataInput in) throws IOException {
        lineNumber = in.readInt();
        fileIndex = in.readInt();
        paragraphId = in.readInt();
        isInDeclaratives = in.readBoolean();
    }
	
}
