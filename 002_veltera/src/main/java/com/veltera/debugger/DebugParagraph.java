package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugParagraphExtension;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class represent a single paragraph or section of a program
 */
public class DebugParagraph implements IDebugParagraphExtension, DataExternalizable, Comparable<DebugParagraph>
{
    private static final long serialVersionUID = 1000003L;
    private String paragraphName; 	// paragraph name
    private int lineNumber; 	// line number where code for this paragraph starts
    private int fileIndex; 		// file where code for this paragraph is displayed
    private boolean isInDeclaratives;//is this paragraph in declaratives?
    private int paragraphNumber;
    private boolean isSection;
    //method name when compiler option method is active 
    private String methodName;

    /**
     * No-param constructor.
     */
    public DebugParagraph() {}

    /**
     * Constructor used to parse the DebugInfo line that represents this object
     */
    public DebugParagraph(String line) {
        StringTokenizer mstok = new StringTokenizer(line);

        if(mstok.hasMoreTokens()) {
            paragraphName = mstok.nextToken();
        }

        if(mstok.hasMoreTokens()) {
            lineNumber = Integer.parseInt(mstok.nextToken());

            if(mstok.hasMoreTokens()) {
                fileIndex = Integer.parseInt(mstok.nextToken());

                if(mstok.hasMoreTokens()) {
                    isInDeclaratives = mstok.nextToken().equals("D");
                    if(mstok.hasMoreTokens()) {
                        paragraphNumber = Integer.parseInt(mstok.nextToken());
                    }
                }
            }
        }
    }

    /**
     * Constructor used to build the objects on the animator side.
     */
    public DebugParagraph(String aParaName, int aLine, int aFileIndex) {
        paragraphName = aParaName;
        lineNumber = aLine;
        fileIndex = aFileIndex;
    }

    /**
     * Constructor used to build the objects on the animator side.
     */
    public DebugParagraph(String paraName, int line, int fileIndex, boolean isDecl, int paraNumber) {
    	this(null, paraName, line, fileIndex, isDecl, paraNumber, false);
    }

    public DebugParagraph(String className, String paraName, int line, int fileIndex, boolean isDecl, int paraNumber) {
    	this(className, paraName, line, fileIndex, isDecl, paraNumber, false);
    }

    public DebugParagraph(String className, String paraName, int line, int fileIndex, boolean isDecl, int paraNumber, boolean isSection) {
    	methodName = className;
        paragraphName = paraName;
        lineNumber = line;
        this.fileIndex = fileIndex;
        isInDeclaratives = isDecl;
        paragraphNumber = paraNumber;
        this.isSection = isSection;
    }

    /**
     * @return name of this paragraph
     */
    @Override
    public String getParagraphName() {
        return paragraphName;
    }

    /**
     * When compiler option method is active returns the name of the method
     * where the paragraph is defined.
     */
    @Override
    public String getMethodName() {
    	return methodName;
    }
    
    /**
     * @return linenumber where this paragraph is located.
     */
    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * @return index in array of source files that contains code for this paragraph
     */
    @Override
    public int getFileIndex() {
        return fileIndex;
    }

    /**
     * @return true if this paragraph is in declaratives
     */
    @Override
    public boolean isInDeclaratives() {
        return isInDeclaratives;
    }


    /**
     * @return true if this is a section
     */
    @Override
    public boolean isSection() {
    	return isSection;
    }

    
    /**
     * @return paragraph number
     */
    @Override
    public int getParagraphNumber() {
        return paragraphNumber;
    }


	@Override
	public int compareTo(DebugParagraph dp) {
		int r = 0;
		if (methodName != null) {
			r = dp.methodName != null ? methodName.compareTo(dp.methodName) : 1;
		} else if (dp.methodName != null) {
			r = -1;
		}
		if (r == 0) {
			if (isInDeclaratives) {
				r = dp.isInDeclaratives ? 0 : -1;
			} else {
				r = dp.isInDeclaratives ? 1 : 0;
			}
		}
		if (r == 0) {
			r = paragraphNumber - dp.paragraphNumber;
		}
		return r;
	}


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (methodName != null) {
        	sb.append(methodName).append(".");
        }
        if (isInDeclaratives) {
        	sb.append("decl$");
        }
        sb.append(paragraphName);
        return sb.toString();
    }

    /**
     * used in transmission
     */
    @Override
    public void writeExternal(DataOutput out) throws IOException {
        RtsUtil.writeUTFOptmz(paragraphName, out);
        out.writeInt(lineNumber);
        out.writeInt(fileIndex);
        out.writeInt(paragraphNumber);
        out.writeBoolean(isInDeclaratives);
        out.writeBoolean(isSection);
        RtsUtil.writeUTFOptmz(methodName, out);
    }

    /**
     * used in transmission
     */
    @Override
    public void readExternal(DataInput in) throws IOException {
        paragraphName = RtsUtil.readUTFOptmz(in);
        lineNumber = in.readInt();
        fileIndex = in.readInt();
        paragraphNumber = in.readInt();
        isInDeclaratives = in.readBoolean();
        isSection = in.readBoolean();
        methodName = RtsUtil.readUTFOptmz(in);
    }

}
