/*
 * Describes one paragraph for the debugger: its name, source file, program and method names, first
 * line, file index, paragraph number and flags, plus run-time links to the program object, method
 * object, class, stack sizes and parent section. The full constructor fills every field, while the
 * no-argument constructor is paired with readExternal. readExternal restores only the
 * non-transient fields, so those run-time links read back as null or 0. writeExternal and
 * readExternal must keep the same field order, because the stream carries no field tags.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IParagraphObjectExtension;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ParagraphObject implements IParagraphObjectExtension, DataExternalizable {
    private static final long serialVersionUID = 1000003L;

    private String filename; // program filename
    private String parName; // paragraph name
    private String progName; // program name
    private String methName; // method name
    private int lineNumber; // first line of paragraph
    private int fileIndex;
    private boolean isLastPar;
    private boolean declaratives;
    private String progClassLocation;
    private int paragraphNumber;
    
    /**
     * Transient fields are never written by writeExternal, so after readExternal they keep their
     * defaults: 0 for the stack sizes, null for method, prog, progClass and parentSection.
     */
    private transient int progStackSize;
    private transient int methStackSize;
    private transient Object method;
    private transient Object prog;
    private transient Class progClass;
    private transient String parentSection;
    
    /**
     * Used with readExternal, which fills the persistent fields afterwards.
     */
    public ParagraphObject () {
    }
    public ParagraphObject (String file, int fileIndex, String paragraphName, boolean isLastPar, Class programClass, 
    	Object program, String programClassLoc, 
    	Object method, String methodName,
    	int programStackSize, int methodStackSize,
    	int lineNumber, boolean declaratives, int paragraphNumber) {
    	filename = file;
    	this.fileIndex = fileIndex;
    	parName = paragraphName;
    	prog = program;
    	this.isLastPar = isLastPar;
    	progClass = programClass;
    	// progName is taken from the class, so programClass must be non-null or this line throws
    	// NullPointerException.
    	progName = programClass.getName();
    	progClassLocation = programClassLoc;
    	this.method = method;
    	this.lineNumber = lineNumber;
    	methName = methodName;
    	progStackSize = programStackSize;
    	methStackSize = methodStackSize;
    	this.declaratives = declaratives;
    	this.paragraphNumber = paragraphNumber;
    }
    
    public int getParagraphNumber() {
    	return paragraphNumber;
    }
    public boolean isDeclaratives() {
    	return declaratives;
    }
    public int getProgStackSize() {
    	return progStackSize;
    }
    public int getMethStackSize() {
    	return methStackSize;
    }
    public boolean isLastPar() {
    	return isLastPar;
    }
    public int getFileIndex() {
    	return fileIndex;
    }
    public void setFileIndex(int fileIndex) {
    	this.fileIndex = fileIndex;
    }
    /**
     * @return Returns the lineNumber.
     */
    public int getLine() {
        return lineNumber;
    }
    public void setLine(int l) {
        lineNumber = l;
    }
    /**
     * @return Returns the Paragraph name.
     */
    public String getName() {
        return parName;
    }
    /**
     * @return Returns the filename.
     */
    public String getFile() {
        return filename;
    }    
    public void setFile(String filename) {
        this.filename = filename;
    }    
    /**
     * @return Returns the progName.
     */
    public String getProgName() {
        return progName;
    }
    /**
     * @return Returns the methName.
     */
    public String getMethodName() {
        return methName;
    }
    public Object getMethod() {
    	return method;
    }
    public Object getProgram() {
    	return prog;
    }
    public Class getProgClass() {
    	return progClass;
    }
    public String getProgClassLocation() {
    	return progClassLocation;
    }
    public String getParentSection() {
    	// parentSection is never set by the constructors or by readExternal, so it stays null
    	// until setParentSection is called.
    	return parentSection;
    }
    public void setParentSection(String parentSection) {
    	this.parentSection = parentSection;
    }
    
    public String toString() {
        StringBuffer Return = new StringBuffer();
        Return.append(parName);
        if (parentSection != null) {
        	Return.append(" of ");
        	Return.append(parentSection);
        }
        Return.append("(");
        Return.append(lineNumber);
        Return.append(")");
        Return.append(" [");
        Return.append(progName);
        if (methName != null) {
            Return.append(":>");
            Return.append(methName);
        }
        Return.append("]");
        return Return.toString();
    }
	/**
	 * Writes four strings, then line, file index, two flags and paragraph number, then the class
	 * location; readExternal reads them back in exactly this order.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTFOptmz(parName, out);
		RtsUtil.writeUTFOptmz(filename, out);
		RtsUtil.writeUTFOptmz(progName, out);
		RtsUtil.writeUTFOptmz(methName, out);
		out.writeInt(lineNumber);
		out.writeInt(fileIndex);
		out.writeBoolean(declaratives);
		out.writeBoolean(isLastPar);
		out.writeInt(paragraphNumber);
		RtsUtil.writeUTFOptmz(progClassLocation, out);
	}
	/**
	 * Restores only the written fields; getProgClass, getProgram and getMethod return null on a
	 * read-back object.
	 */
	public void readExternal(DataInput in) throws IOException {
		parName = RtsUtil.readUTFOptmz(in);
		filename = RtsUtil.readUTFOptmz(in);
		progName = RtsUtil.readUTFOptmz(in);
		methName = RtsUtil.readUTFOptmz(in);
		lineNumber = in.readInt();
		fileIndex = in.readInt();
		declaratives = in.readBoolean();
		isLastPar = in.readBoolean();
		paragraphNumber = in.readInt();
		progClassLocation = RtsUtil.readUTFOptmz(in);
	}
}
