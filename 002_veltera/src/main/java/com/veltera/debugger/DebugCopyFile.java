/*
 * Records a copy inclusion: the parent file, the line of the copy statement in that file, and the
 * name of the copied file, serializable over a data stream. The package-level constructor parses
 * the same fields from a whitespace-separated line.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugCopyFile;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

public class DebugCopyFile implements IDebugCopyFile, DataExternalizable {

	private static final long serialVersionUID = 1000003L;

	private String parentFileName;
	private int copyStatementLineNumber;
	private String copyFileName;
	
    public DebugCopyFile() {
    }
    
	/**
	 * Example: "main.cbl 42 rec.cpy" fills all three fields; missing trailing tokens leave null or
	 * 0, and a non-numeric second token throws NumberFormatException.
	 */
	DebugCopyFile(String s) {
		StringTokenizer stn = new StringTokenizer(s);
		if (stn.hasMoreTokens()) {
			parentFileName = stn.nextToken();
			if (stn.hasMoreTokens()) {
				copyStatementLineNumber = Integer.parseInt(stn.nextToken());
				if (stn.hasMoreTokens()) {
					copyFileName = stn.nextToken();
				}
			}
		}
	}

	public DebugCopyFile(
		String parentFileName,
		int copyStatementLineNumber,
		String copyFileName) {
		this.parentFileName = parentFileName;
		this.copyStatementLineNumber = copyStatementLineNumber;
		this.copyFileName = copyFileName;
	}

	public String getParentFileName() {
		return parentFileName;
	}

	public int getCopyStatementLineNumber() {
		return copyStatementLineNumber;
	}

	public String getCopyFileName() {
		return copyFileName;
	}

    /**
     * The field order must match readExternal exactly.
     */
    public void writeExternal(DataOutput out) throws IOException {
        RtsUtil.writeUTFOptmz(parentFileName, out);
        out.writeInt(copyStatementLineNumber);
        RtsUtil.writeUTFOptmz(copyFileName, out);
    }

    public void readExternal(DataInput in) throws IOException {
        parentFileName = RtsUtil.readUTFOptmz(in);
        copyStatementLineNumber = in.readInt();
        copyFileName = RtsUtil.readUTFOptmz(in);
    }
}
