package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class BreakpointCommand implements DebugCommand  {
	private static final long serialVersionUID = 1000003L;
	
	int lineNo;
    int fileIndex;
    String paragraph;
    String filename;
    String progName;
    private String absolutePath;

    public BreakpointCommand() {
	}
    
	/**
	 * Set this breakpoint at the given line in the specified file
	 * @param l the line number
	 * @param fileName file name
	 * @param fi file index
	 * @param pn program to which this brakpoint belongs (null if it refers to the current program)
	 * @param path absolute path of the filename of this breakpoint
	 */
    public BreakpointCommand(int l, String fileName, int fi, String pn, String path) {
        lineNo = l;
        filename = fileName;
        progName = pn;
        absolutePath = path;
        fileIndex = fi;
    }
    
    /**
     * Set this breakpoint at the given paragraph in the specified file.
     * @param par the name of the paragraph
     * @param fileName file name
     * @param fi file index
     * @param pn program to which this brakpoint belongs (null if it refers to the current program)
     * @param path absolute path of the filename of this breakpoint
     */
    public BreakpointCommand(String par, String fileName, int fi, String pn, String path) {
        paragraph = par;
        filename = fileName;
        progName = pn;
        absolutePath = path;
        fileIndex = fi;
    }
    
    /**
     * 
     * @return the file index
     */
    public int getFileIndex() {
        return fileIndex;
    }

    /**
     * Get the line number of this breakpoint (0 if the breakpoint is
     * set on a paragraph)
     * @return the line number
     */
    public int getLineNumber() {
        return lineNo;
    }
    /**
     * Get the file name of this breakpoint
     * @return the file name
     */
    public String getFilename() {
        return filename;
    }
    /**
     * Return the name of the program that owns this breakpoint.
     * @return the name of the program that owns this breakpoint
     */
    public String getProgName() {
        return progName;
    }
    /**
     * Get the paragraph name of this breakpoint (null if the breakpoint is
     * set on a line)
     * @return the name of the paragraph
     */
    public String getParagraph() {
        return paragraph;
    }
    
    /**
     * Returns the path of this breakpoint.
     * @return the path of this breakpoint.
     */
    public String getPath() {
        return absolutePath;
    }

	public void writeExternal(DataOutput out) throws IOException {
		out.writeInt(lineNo);
		out.writeInt(fileIndex);
		RtsUtil.writeUTFOptmz(paragraph, out);
		RtsUtil.writeUTFOptmz(filename, out);
		RtsUtil.writeUTFOptmz(progName, out);
		RtsUtil.writeUTFOptmz(absolutePath, out);
	}

	public void readExternal(DataInput in) throws IOException {
		lineNo = in.readInt();
		fileIndex = in.readInt();
		paragraph = RtsUtil.readUTFOptmz(in);
		filename = RtsUtil.readUTFOptmz(in);
		progName = RtsUtil.readUTFOptmz(in);
		absolutePath = RtsUtil.readUTFOptmz(in);
	}
}
