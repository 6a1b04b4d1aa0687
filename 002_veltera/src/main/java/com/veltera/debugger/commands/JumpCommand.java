/*
 * Describes a debugger jump request: either a plain jump to a source line or paragraph, or one of
 * three relative jumps (out of the paragraph, out of the program, or the 'next' jump), chosen by a
 * type byte. Static factories build the relative forms and the public constructors build the plain
 * form. Callers use the is... methods to tell which case they hold. writeExternal and readExternal
 * must mirror each other byte for byte, because the plain-jump fields are sent only when the type
 * byte is 0.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This command is created to permit jump from instruction.
 */
public class JumpCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L; 
	public static final int ID = 29;
	public static final String SHORT_DESCRIPTION = 
        " : jump to the selected line or paragraph";
	public static final String STRING_ID = "jump";
	public static final String HELP_PAGE = "jump.html";
	public static final String USAGE = 
		"usage:" + eol +
		"   jump line-number|paragraph-name" + eol + 
		"   jump " + "-outpar" + eol + 
		"   jump " + "-outprog" + eol + 
		"   jump " + "-next" + eol; 
	/**
	 * Type codes for the relative jumps. The value 0, which is the field default, marks a plain
	 * line or paragraph jump. That is why no constant exists for it and why both public
	 * constructors leave type untouched.
	 */
	public final static byte TYPE_OUTPAR = 1;
	public final static byte TYPE_OUTPROG = 2;
	public final static byte TYPE_NEXT = 3;
	
	/**
	 * Target of a plain jump. The line constructor fills lineNo, fileName and fileIndex. The
	 * paragraph constructor fills only paragraphName, leaving lineNo and fileIndex at 0 and
	 * fileName null.
	 */
	private int lineNo;
	private int fileIndex;
	private String fileName, paragraphName;
	private byte type;
	
	public JumpCommand() {
	}
	
	/**
	 * Create a new instance that jumps to a line of a file.
	 * @param line line number.
	 * @param fileName name of the file.
	 * @param fileIndex index of the file.
	 */
	public JumpCommand(int line, String fileName, int fileIndex) {
		this.lineNo = line;
		this.fileName = fileName;
		this.fileIndex = fileIndex;
	}
	
	/**
	 * Builds a relative jump whose target fields stay at their defaults. They are not serialized
	 * for this type, so only the type byte is sent.
	 */
	public static JumpCommand getJumpOutParagraphInstance() {
		JumpCommand c = new JumpCommand();
		c.type = TYPE_OUTPAR;
		return c;
	}

	public static JumpCommand getJumpOutProgramInstance() {
		JumpCommand c = new JumpCommand();
		c.type = TYPE_OUTPROG;
		return c;
	}

	public static JumpCommand getJumpNextInstance() {
		JumpCommand c = new JumpCommand();
		c.type = TYPE_NEXT;
		return c;
	}
	
	public JumpCommand(String paragraph) {
		this.paragraphName = paragraph;
	}

	public boolean isJumpOutParagraph() {
		return this.type == TYPE_OUTPAR;
	}

	public boolean isJumpOutProgram() {
		return this.type == TYPE_OUTPROG;
	}

	public boolean isJumpNext() {
		return this.type == TYPE_NEXT;
	}
	
	public byte getType() {
		return type;
	}
	
	public String getFilename() {
		return fileName;
	}
	
	public int getFileIndex() {
		return fileIndex;
	}
	
	/**
	 * Get the line number where to jump.
	 * @return line number.
	 */
	public int getLineNumber() {
		return lineNo;
	}

	/**
	 * Get the paragraph name where to jump.
	 * @return paragraph name.
	 */
	public String getParagraphName() {
		return paragraphName;
	}
	/**
	 * Returns the JumpCommand identifier.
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
	 * Line and paragraph data are written only for a plain jump (type 0).
	 * @param out to write on.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void writeExternal(DataOutput out) throws IOException {
		out.writeByte(type);
		if (this.type == 0) {
			out.writeInt(this.lineNo);
			out.writeInt(this.fileIndex);
			RtsUtil.writeUTFOptmz(this.paragraphName, out);
			RtsUtil.writeUTFOptmz(this.fileName, out);
		}
	}
	
	/**
	 * Reads this object.
	 * @param in to read from.
	 * @exception IOException if I/O errors occur
	 */
	@Override
	public void readExternal(DataInput in) throws IOException {
		type = in.readByte();
		// Reads in the writer's order. For a nonzero type nothing more is read, so the target
		// fields keep what the object already held, which is the defaults on a fresh instance.
		if (type == 0) {
			this.lineNo = in.readInt();
			this.fileIndex = in.readInt();
			this.paragraphName = RtsUtil.readUTFOptmz(in);
			this.fileName = RtsUtil.readUTFOptmz(in);
		}
	}

}
