/*
 * Carries a source-listing request in one of several modes. The mode is either a line range,
 * optionally for a named file, or one of three control requests built by the static factories:
 * read the list size, set it, or ask for the file list. Each factory sets exactly one of the three
 * flags and the range constructors set none, so isGet, isSet and isFileList can be tested before
 * falling back to the range. Every field is always serialized, in one fixed order.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This command is used to display source code.
 */
public class ListCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	public static final int ID = 8;
	public static final String SHORT_DESCRIPTION = 
		" : display source code";
	public static final String STRING_ID = "list";
	public static final String HELP_PAGE = "list.html";
	public static final String USAGE = 
		"usage:" + eol +
		"   list [fromLine[,toLine]]" + eol + 
		"or list -f" + eol + 
		"or list -get" + eol +
		"or list -set listsize" + eol +
		"or list +" + eol +
		"or list -";
	/**
	 * A value of -1 means the bound was not given. ListCommand(10) yields fromLine 10 and toLine
	 * -1, and the no-arg constructor and the factories leave both bounds at -1.
	 */
	private int fromLine = -1, toLine = -1;
	private boolean set, get, fileList;
	/**
	 * Meaningful only for a Set command; otherwise it stays 0 but is still serialized.
	 */
	private int listSize;
	private String fileName;
	
	public ListCommand() {
	}

	/**
	 * Construct a ListCommand using parameters.
	 * @param f is starting line number.
	 */
	public ListCommand(int f) {
		this.fromLine = f;
	}

	/**
	 * Construct a ListCommand object using parameters passed in.
	 * @param f is starting line number.
	 * @param t is ending line number.
	 */
	public ListCommand(int f, int t) {
		this.fromLine = f;
		this.toLine = t;
	}
	
	/**
	 * Construct a ListCommand object using parameters passed in.
	 * @param f is starting line number.
	 * @param t is ending line number.
	 * @param fileName is the file name where the list should be applied
	 */
	public ListCommand(int f, int t, String fileName) {
		this.fromLine = f;
		this.toLine = t;
		this.fileName = fileName;
	}
	
	/**
	 * Return a ListCommand that is used to ask remote about list size.
	 */
	public static ListCommand Get() {
		ListCommand lc = new ListCommand();
		lc.get = true;
		return lc;
	}

	/**
	 * Return a ListCommand that is used to ask remote for files.
	 */
	public static ListCommand FileList() {
		ListCommand lc = new ListCommand();
		lc.fileList = true;
		return lc;
	}

	/**
	 * Return a ListCommand that is used to set list size
	 * in the remote debug machine.
	 */
	public static ListCommand Set(int size) {
		// Set(50) gives set true and listSize 50, with fromLine and toLine left at -1 and the
		// other two flags false.
		ListCommand lc = new ListCommand();
		lc.set = true;
		lc.listSize = size;
		return lc;
	}
	
	/**
	 * Returns the html help page for this command.
	 * @see DebugCommand#getHelpPage
	 */
	@Override
	public String getHelpPage() {
		return HELP_PAGE;
	}

	/**
	 * Returns the first line where to list code.
	 * @return fromLine.
	 */
	public int getFromLine() {
		return this.fromLine;
	}

	/**
	 * Returns the last line where to list code.
	 * @return toLine.
	 */
	public int getToLine() {
		return this.toLine;
	}
	
	public int getListSize() {
		return this.listSize;
	}
	
	/**
	 * Tells if this is a get command.
	 */
	public boolean isGet() {
		return this.get;
	}

	/**
	 * Tells if this is a set command.
	 */
	public boolean isSet() {
		return this.set;
	}

	/**
	 * Tells if this is a file list command.
	 */
	public boolean isFileList() {
		return this.fileList;
	}

	/**
	 * Gets the filename related to this list command.
	 */
	public String getFileName() {
		return this.fileName;
	}
	
	/**
	 * Return the ListCommand identifier.
	 * @see DebugCommand#getId
	 */
	@Override
	public int getId() {
		return ID;
	}

	/**
	 * Returns the list command short description.
	 * @see DebugCommand#getShortDescription
	 */
	@Override
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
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
	 * Returns the usage string for this command.
	 * @see DebugCommand#getUsage
	 */
	@Override
	public String getUsage() {
		return USAGE;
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
		// All seven values are written whatever the mode, so the layout is fixed: two ints, the
		// set, get and fileList flags, listSize, then fileName. readExternal reads them back in
		// exactly this order.
		out.writeInt(fromLine);
		out.writeInt(toLine);
		out.writeBoolean(set);
		out.writeBoolean(get);
		out.writeBoolean(fileList);
		out.writeInt(listSize);
		RtsUtil.writeUTFOptmz(fileName, out);
	}
	
	/**
	 * Reads this object.
	 * @param in to read from.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void readExternal(DataInput in) throws IOException {
		this.fromLine = in.readInt();
		this.toLine = in.readInt();
		this.set = in.readBoolean();
		this.get = in.readBoolean();
		this.fileList = in.readBoolean();
		this.listSize = in.readInt();
		this.fileName = RtsUtil.readUTFOptmz(in);
	}

}
