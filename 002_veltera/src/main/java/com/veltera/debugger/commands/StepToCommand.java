/*
 * Asks the debugger to keep running until a given line is reached, identified by a line number
 * plus a file name and file index. The constructor sets the three values once and getters read
 * them. They are sent as two ints and then one string, and readExternal must keep that order or
 * the fields will take each other's bytes.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Step to the specified line.
 * 
 */
public class StepToCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 12;
	public static final String SHORT_DESCRIPTION = " : continue execution until the given line number is reached";
 	public static final String STRING_ID = "to";
 	public static final String HELP_PAGE = "to.html";
	public static final String USAGE = "usage:" + eol + "   to line-number [file-name]" + eol;
 	
 	private int lineNo;
 	private String filename;
 	/**
 	 * fileIndex is kept next to filename and the two always travel together. This class does not
 	 * check that they agree.
 	 */
 	private int fileIndex;
	
	public StepToCommand() {}
	
	/**
	 * Constructor.
	 * @param lineNumber selected line.
	 * @param file file name.
	 * @param fileIndex file index.
	 */
	public StepToCommand(int lineNumber, String file, int fileIndex) {
		this.lineNo = lineNumber;
		this.filename = file;
		this.fileIndex = fileIndex;
	}
	
	/**
	 * @return the fileIndex
	 */
	public int getFileIndex() {
		return fileIndex;
	}

	public int getLineNumber() {
		return lineNo;
	}
	
	public String getFilename() {
		return filename;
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
		out.writeInt(lineNo);
		out.writeInt(fileIndex);
		RtsUtil.writeUTFOptmz(filename, out);
	}

	/**
	 * The reads mirror the writes exactly; swapping any two of them would misread the record.
	 */
	public void readExternal(DataInput in) throws IOException {
		lineNo = in.readInt();
		fileIndex = in.readInt();
		filename = RtsUtil.readUTFOptmz(in);
	}

}
