package com.veltera.debugger;

import com.veltera.debugger.tree.Tree;
import com.veltera.interfaces.debugger.IDebugInfoExtension2;
import com.veltera.interfaces.debugger.IDebugResponseExtension2;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * Main class for representing a debugging response coming from
 * the velteRa runtime.
 *
 */
public class DebugResponse implements IDebugResponseExtension2, DataExternalizable {

	private static final long serialVersionUID = 1000003L;
	/** No debug information is returned. */
	public static final int NO_INFO      = 0x0000;
	/** Only the names of all debuggable source files are returned. */
	public static final int FILENAMES_INFO  = 0x0001;
	/** This mode additionally returns a list of all lines allowing breakpoints. */
	public static final int LINES_INFO   = 0x0002;
	/** The list of paragraphs is also included. */
	public static final int PARAGRAPH_INFO  = 0x0004;
	/** The list of copyfiles is also included. */
	public static final int COPYFILES_INFO = 0x0008;
	/** The name of the source program is also included. */
	public static final int SOURCEFILE_INFO = 0x0010;
	/** The path to find the copyfiles is also included. */
	public static final int COPYPATH_INFO = 0x0020;
	/** The timestamp of the generated classes is also included. */
	public static final int TIMESTAMP_INFO = 0x0040;
	/** The compiler options are also included in the init response. */
	public static final int COMPILER_OPTIONS_INFO = 0x0080;
	/** The current file and path separators are also included. */
	public static final int FILE_SEPARATORS_INFO = 0x0100;
	/** The listing file information, needed for the generation of debugging listing file. */
	public static final int LISTING_INFO = 0x0200;
	/** The default set of information: everything except the copy path. */
	public static final int DEFAULT_INFO 
	    = (FILENAMES_INFO|LINES_INFO|PARAGRAPH_INFO|COPYFILES_INFO|SOURCEFILE_INFO|TIMESTAMP_INFO|COMPILER_OPTIONS_INFO|FILE_SEPARATORS_INFO|LISTING_INFO);
	
	private DebugInfo dInfo;
	private int       returnCode;
	private int       lineNo;

	/**
	 * Static class for passing debug information from the velteRa
	 * runtime system to your debugging application.
	 *
	 */
	public static class DebugInfo implements IDebugInfoExtension2, DataExternalizable {
		private static final long serialVersionUID = 1000003L;
		private String[]          filenames;
		private DebugLine[]       lines;
		private DebugParagraph[]  paragraphs;
		private DebugCopyFile[]   copyfiles;
		private String          sourcefile;
		private String 			  copypath;
		private String            className;
		private String            errorString;
		private long              timestamp;
		private boolean           jumpCommandSupported;
		private String[]          compilerOptions;
		private String[]          compilerProps;
		private byte[]            listingInfos;
		private int               infoFormat;
		protected String[]        fileSeparators;
		
		public DebugInfo() {
		    
		}
		/**
		 * Constructs a DebugInfo object.
		 * @param className the name of the current class file
		 * @param filenames a list of all debuggable source files
		 * @param lines line information: line nos corresponding to file indeces
		 * @param paragraphs program structure: a list of all paragraphs and/or functions
		 * @param compilerOptions the compiler options
		 * @param compilerProps the compiler properties
		 */
		public DebugInfo(String className, 
						 String[] filenames, 
						 DebugLine[] lines,
						 DebugParagraph[] paragraphs,
						 DebugCopyFile[] copyfiles,
						 String sourcefile,
						 String copypath,
						 long timestamp,
						 boolean jumpCommandSupported,
						 String[] compilerOptions,
						 String[] fileSeparators,
						 String[] compilerProps,
						 byte[]   listingInfos,
						 int infoFormat) {
			this.className = className;
			this.filenames = filenames;
			this.lines     = lines;
			this.paragraphs= paragraphs;
			this.copyfiles = copyfiles;
			this.sourcefile= sourcefile;
			this.copypath  = copypath;
			this.timestamp = timestamp;
			this.jumpCommandSupported = jumpCommandSupported;
			this.compilerOptions = compilerOptions;
			this.fileSeparators = fileSeparators;
			this.compilerProps = compilerProps;
			this.infoFormat = infoFormat;
			this.listingInfos = listingInfos;
		}
		
		public DebugInfo(String errorString) {
			this("$Dummy$", new String[0], new DebugLine[0], new DebugParagraph[0], new DebugCopyFile[0], "", "", 0,
					false, null, null, null, null, 0);
			this.errorString = errorString;
		}
		
		/* (non-Javadoc)
		 * @see com.veltera.interfaces.debugger.IDebugInfoExtension2#getListingInfos()
		 */
		public byte[] getListingInfos() {
		    return listingInfos;
		}
		
		/* (non-Javadoc)
		 * @see com.veltera.interfaces.debugger.IDebugInfoExtension2#getHyphenReplacingChar()
		 */
		public char getHyphenReplacingChar() {
		    char Return = '_';
		    if (compilerOptions != null) {
		        for (String opt : compilerOptions) {
		            if ("-smfu".equalsIgnoreCase(opt)) {
		                Return = '$';
		                break;
		            }
		        }
		    }
		    return Return;
		}
		
		/* (non-Javadoc)
		 * @see com.veltera.interfaces.debugger.IDebugInfoExtension#getFileSeparator()
		 */
		public String getFileSeparator() {
		    if (fileSeparators != null && fileSeparators.length > 0) {
		        return fileSeparators[0];
		    }
		    return java.io.File.separator;
		}
		
		/* (non-Javadoc)
		 * @see com.veltera.interfaces.debugger.IDebugInfoExtension2#getPathSeparator()
		 */
		public String getPathSeparator() {
		    if (fileSeparators != null && fileSeparators.length > 1) {
		        return fileSeparators[1];
		    }
		    return java.io.File.pathSeparator;
		}
		
		/**
		 * Provides access to the jumpCommand switch.
		 * @return true if jumpCommand is supported
		 */
		public boolean isJumpCommandSupported() { 
			return jumpCommandSupported;
		};
		
		/**
		 * Turns the jump command feature on or off.
		 */
		public void setJumpCommandSupported(boolean jc) {
			jumpCommandSupported = jc;
		}
		
		/**
		 * @return an error string if some exception has occurred. 
		 */
		public String getErrorString() {
			return errorString;
		}
		
		/**
		 * @return a list of all debuggable source files
		 */
		public String[] getFilenames() {
			return filenames;
		}
		/**
		 * @return a list of all debuggable source lines
		 */
		public DebugLine[] getLines() {
			return lines;
		}
		/**
		 * @return the compiler options
		 */
		public String[] getCompilerOptions() {
			return compilerOptions;
		}
		/**
		 * @return the compiler properties as delivered by the generated class
		 */
		public String[] getCompilerProps() {
			return compilerProps;
		}
		/**
		 * @return the format of this info
		 */
		public int getInfoFormat() {
			return infoFormat;
		}
		/**
		 * @return a list of all source paragraphs and/or functions
		 */
		public DebugParagraph[] getParagraphs() {
			return paragraphs;
		}
		/**
		 * @return a list of all source files included in the program.
		 */
		public DebugCopyFile[] getCopyfiles() {
			return copyfiles;
		}
		/**
		 * @return the name of the main source file.
		 */
		public String getSourcefile() {
			return sourcefile;
		}
		/**
		 * @return the path to include copyfiles .
		 */
		public String getCopyPath() {
			return copypath;
		}
		/**
		 * @return the name of the current class file
		 */
		public String getClassName() {
			return className;
		}
		/**
		 * @return the timestamp of the generated classes.
		 */
		public long getTimestamp() {
			return timestamp;
		}
		
		/* (non-Javadoc)
		 * @see DataExternalizable#writeExternal(java.io.DataOutput)
		 */
		public void writeExternal(DataOutput out) throws IOException {
			if (filenames != null) {
				out.writeInt(filenames.length);
				for (String s : filenames) {
					RtsUtil.writeUTFOptmz(s, out);
				}
			} else {
				out.writeInt(0);
			}
			if (lines != null) {
				out.writeInt(lines.length);
				for (DebugLine l : lines) {
					l.writeExternal(out);
				}
			} else {
				out.writeInt(0);
			}
			if (paragraphs != null) {
				out.writeInt(paragraphs.length);
				for (DebugParagraph p : paragraphs) {
					p.writeExternal(out);
				}
			} else {
				out.writeInt(0);
			}
			if (copyfiles != null) {
				out.writeInt(copyfiles.length);
				for (DebugCopyFile c : copyfiles) {
					c.writeExternal(out);
				}	
			} else {
				out.writeInt(0);
			}
			RtsUtil.writeUTFOptmz(sourcefile, out);
			RtsUtil.writeUTF(copypath, out);
			RtsUtil.writeUTFOptmz(className, out);
			RtsUtil.writeUTF(errorString, out);
			out.writeLong(timestamp);
			out.writeBoolean(jumpCommandSupported);
			if (compilerOptions != null) {
				out.writeInt(compilerOptions.length);
				for (String s : compilerOptions) {
					RtsUtil.writeUTFOptmz(s, out);
				}
			} else {
				out.writeInt(0);
			}
			if (fileSeparators != null) {
				out.writeInt(fileSeparators.length);
				for (String s : fileSeparators) {
					RtsUtil.writeUTFOptmz(s, out);
				}
			} else {
				out.writeInt(0);
			}
			if (listingInfos != null) {
			    out.writeInt(listingInfos.length);
			    out.write(listingInfos, 0, listingInfos.length);
			} else {
			    out.writeInt(0);
			}
			if (compilerProps != null) {
				out.writeInt(compilerProps.length);
				for (String s : compilerProps) {
					RtsUtil.writeUTFOptmz(s, out);
				}
			} else {
				out.writeInt(0);
			}
			out.writeInt(infoFormat);
		}
		
		/* (non-Javadoc)
		 * @see DataExternalizable#readExternal(java.io.DataInput)
		 */
		public void readExternal(DataInput in) throws IOException {
			filenames = new String[in.readInt()];
			for (int i = 0; i < filenames.length; i++) {
				filenames[i] = RtsUtil.readUTFOptmz(in);
			}
			lines = new DebugLine[in.readInt()];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = new DebugLine();
				lines[i].readExternal(in);
			}
			paragraphs = new DebugParagraph[in.readInt()];
			for (int i = 0; i < paragraphs.length; i++) {
				paragraphs[i] = new DebugParagraph();
				paragraphs[i].readExternal(in);
			}
			copyfiles = new DebugCopyFile[in.readInt()];
			for (int i = 0; i < copyfiles.length; i++) {
				copyfiles[i] = new DebugCopyFile();
				copyfiles[i].readExternal(in);
			}
			sourcefile = RtsUtil.readUTFOptmz(in);
			copypath = RtsUtil.readUTF(in);
			className = RtsUtil.readUTFOptmz(in);
			errorString = RtsUtil.readUTF(in);
			timestamp = in.readLong();
			jumpCommandSupported = in.readBoolean();
			compilerOptions = new String[in.readInt()];
			for (int i = 0; i < compilerOptions.length; i++) {
				compilerOptions[i] = RtsUtil.readUTFOptmz(in);
			}
			fileSeparators = new String[in.readInt()];
			for (int i = 0; i < fileSeparators.length; i++) {
				fileSeparators[i] = RtsUtil.readUTFOptmz(in);
			}
			int len = in.readInt();
			if (len > 0) {
			    listingInfos = new byte[len];
			    in.readFully(listingInfos, 0, listingInfos.length);
			} else {
			    listingInfos = null;
			}
			compilerProps = new String[in.readInt()];
			for (int i = 0; i < compilerProps.length; i++) {
				compilerProps[i] = RtsUtil.readUTFOptmz(in);
			}
			infoFormat = in.readInt();
		}
	}

	private String            file          = "";
	private int               fileIndex;
	private String            progFile      = "";
	private int               lastCmd       = -1;
	private String            varFullname;
	private String            varValue;
	private int               varType;
	private int               varOffset;
	private int               varLength;
	private Breakpoint[]      breakpoints;
	private Watch[]           watches;
	private ThreadObject[]    threads;
	private int               curThreadIdx;
	private boolean           jumpCommandAllowed;
	private long              totalMemory;
	private long              freeMemory;
	private long              timestamp;
	private Tree[]            trees;
	private String            message;
	private int               oldLineNo;
	private String            oldFile;
	private int               oldFileIndex;
	private String            oldProgram;
	private int               firstBlockMode;
	
	/**
	 * Constructs an empty debug response object.
	 */
	public DebugResponse() {
		
	}
	
	public DebugResponse(DebugInfo info) {
		dInfo = info;
	}
	
	/**
	 * Constructs a debug response object.
	 * Use for general purpose debug responses without
	 * information about the runtime state.
	 * @param returnCode the return value
	 * @param message may be used to append a (text) message to
	 * the structured response.
	 */
	public DebugResponse(int returnCode, String message) {
		this(returnCode, 
			 0,  
			 null,  
			 null, 
			 null,
			 -1,
			 0, 
			 0, 
			 "", 
		 	 -1, 
		 	 "", 
		 	 0,
			 -1,
			 null,
			 (Tree[])null,
			 message);
	}
	
		
	/**
	 * Constructs a debug response object. Doesn't contain tree objects.
	 * Use for general purpose debug responses without
	 * information about the runtime state.
	 * @param returnCode the return value
	 * @param message may be used to append a (text) message to
	 * the structured response.
	 * @param lastCmd the last command type
	 */
	public DebugResponse(int returnCode, String message, int lastCmd) {
		this(returnCode, message);
		this.lastCmd = lastCmd;
	}

	
	
	/**
	 * Constructs a debug response object. Doesn't contain tree objects.
	 * @param returnCode the return value
	 * @param message may be used to append a (text) message to 
	 * the structured response.
	 */
	public DebugResponse(int returnCode, int lastLine, String lastFile, int lastFileIdx, 
							VarName varname, String message) {
		this(returnCode, 
			 lastLine,  
			 null,  
			 null, 
			 null, 
			 -1,
			 0, 
			 0, 
			 lastFile, 
		 	 lastFileIdx, 
		 	 "", 
		 	 0,
			 -1, varname, 
			 (Tree[])null,
			 message);
	}

	/**
	 * Constructs a debug response object.
	 * @param returnCode the return value
	 * @param lastLine the currently active source line number
	 * @param breakpoints a list of all breakpoints set for display
	 * @param monitors a list of all source vars being currently monitored
	 * @param threads a list of all currently running threads
	 * @param curThreadIdx the index of the currently active thread
	 * @param totalMemory total memory
	 * @param freeMemory free memory
	 * @param lastFile the currenty active source file
	 * @param lastFileIndex the currently active source file index
	 * @param lastProgramFile the currently active program class
	 * @param lastCmd the last command type
	 * @param varname the variable name
	 * @param tree the currently active tree
	 * @param message may be used to append a (text) message to the structured response.
	 */
	public DebugResponse(int returnCode, int lastLine, 
							Breakpoint[] breakpoints,
						    Watch[] monitors,
						    ThreadObject[] threads,
						    int curThreadIdx,
						    long totalMemory,
						    long freeMemory,
						    String lastFile,
						    int lastFileIndex,
						    String lastProgramFile,
						    int	lastCmd,
						    VarName	varname,
							Tree tree,
							String message) {
	    this(returnCode, lastLine, breakpoints, monitors, threads, curThreadIdx, totalMemory, freeMemory, lastFile, lastFileIndex, lastProgramFile, 0, lastCmd, varname, tree, message);
	}
	
    /**
     * Constructs a debug response object.
     * @param returnCode the return value
     * @param lastLine the currently active source line number
     * @param breakpoints a list of all breakpoints set for display
     * @param monitors a list of all source vars being currently monitored
     * @param threads a list of all currently running threads
     * @param curThreadIdx the index of the currently active thread
     * @param totalMemory total memory
     * @param freeMemory free memory
     * @param lastFile the currenty active source file
     * @param lastFileIndex the currently active source file index
     * @param lastProgramFile the currently active program class
     * @param lastProgramTimestamp the last program class timestamp
     * @param lastCmd the last command type
     * @param varname the variable name
     * @param tree the currently active tree
     * @param message may be used to append a (text) message to the structured response.
     */
	public DebugResponse(int returnCode, int lastLine, 
			Breakpoint[] breakpoints,
		    Watch[] monitors,
		    ThreadObject[] threads,
		    int curThreadIdx,
		    long totalMemory,
		    long freeMemory,
		    String lastFile,
		    int lastFileIndex,
		    String lastProgramFile,
		    long lastProgramTimestamp,
		    int	lastCmd,
		    VarName	varname,
			Tree tree,
			String message) {
	    this(returnCode, lastLine, breakpoints, monitors, threads, curThreadIdx, totalMemory, freeMemory, lastFile, lastFileIndex, lastProgramFile, lastProgramTimestamp, lastCmd, varname, tree == null ? null : new Tree[] {tree}, message);
	}
	
	/**
	 * Constructs a debug response object.
	 * @param returnCode the return value
	 * @param lastLine the currently active source line number
	 * @param breakpoints a list of all breakpoints set for display
	 * @param monitors a list of all source vars being currently monitored
	 * @param threads a list of all currently running threads
	 * @param curThreadIdx the index of the currently active thread
	 * @param totalMemory total memory
	 * @param freeMemory free memory
	 * @param lastFile the currenty active source file
	 * @param lastFileIndex the currently active source file index
	 * @param lastProgramFile the currently active program class
	 * @param lastProgramTimestamp the last program class timestamp
	 * @param lastCmd the last command type
	 * @param varname the variable name
	 * @param trees the currently active trees
	 * @param message may be used to append a (text) message to the structured response.
	 */
	public DebugResponse(int returnCode, int lastLine, 
							Breakpoint[] breakpoints,
						    Watch[] monitors,
						    ThreadObject[] threads,
						    int curThreadIdx,
						    long totalMemory,
						    long freeMemory,
						    String lastFile,
						    int lastFileIndex,
						    String lastProgramFile,
						    long lastProgramTimestamp,
						    int	lastCmd,
						    VarName	varname,
						    Tree[] trees,
						    String message) {
		this.returnCode   = returnCode;
		this.lineNo       = lastLine;
		this.breakpoints  = breakpoints;
		this.watches      = monitors;
		this.threads      = threads;
		this.curThreadIdx = curThreadIdx;
		this.totalMemory  = totalMemory;
		this.freeMemory   = freeMemory;
		this.file		  = lastFile;
		this.fileIndex	  = lastFileIndex;
		if (lastProgramFile != null) {
			this.progFile  = lastProgramFile;
			this.timestamp = lastProgramTimestamp;
		}
		setVarName(varname);
		this.trees        = trees;
		this.lastCmd 	  = lastCmd;
		this.message      = message;
	}
	
	public void setInfo(DebugInfo info) {
		dInfo = info;
	}
	
	/**
	 * Provides access to the embedded DebugInfo object
	 * or null if no debug info was requested. 
	 * @return the embedded DebugInfo object.
	 */
	public DebugInfo getInfo() {
		return dInfo;
	}
	
	/* (non-Javadoc)
     * @see com.veltera.interfaces.debugger.IDebugResponseExtension2#isJumpCommandAllowed()
     */
	public boolean isJumpCommandAllowed() {
        return jumpCommandAllowed;
    }
	
	public void setJumpCommandAllowed(boolean jump) {
	    this.jumpCommandAllowed = jump;
	}

	/**
	 * @return a list of monitored source vars
	 */
	public Watch[] getMonitors() { 
		return watches;
	}
	
	/**
	 * @param monitors a list of monitored source vars
	 */
	public void setMonitors(Watch[] monitors) {
		watches = monitors;
	}

	/**
	 * @return the return value
	 */
	public int getReturnCode() {
		return returnCode;
	}
	
	/**
	 * @param rc the return value
	 */
	public void setReturnCode(int rc) {
		returnCode = rc;
	}

	/**
	 * @return the last command type
	 */
	public int getLastCmd() {
		return lastCmd;
	}
	
	/**
	 * @param lcmd the last command type
	 */
	public void setLastCmd(int lcmd) {
		lastCmd = lcmd;
	}

	/**
	 * @return a list of breakpoints set for display
	 */
	public Breakpoint[] getBreakpoints() { 
		return breakpoints;
	}
	
	/**
	 * @param bps a list of breakpoints set for display
	 */
	public void setBreakpoints(Breakpoint[] bps) {
		breakpoints = bps;
	}

	/**
	 * @return a list of threads objects
	 */
	public ThreadObject[] getThreads() {
	    return threads;
	}
	
	/**
	 * @param tobs a list of thread objects
	 */
	public void setThreads(ThreadObject[] tobs) {
		threads = tobs;
	}

	public ThreadObject getCurrentThread() {
	    if (threads != null 
	            && curThreadIdx >= 0 
	            && curThreadIdx < threads.length) {
	        return threads[curThreadIdx];
	    }
	    return null;
	}

	/**
	 * Sets the current thread index
	 * @param i
	 */
	public void setCurThreadIdx(int i) {
		curThreadIdx = i;
	}
	
	/**
	 * Returns the index of the current thread
	 * @return
	 */
	public int getCurThreadIdx() {
		return curThreadIdx;
	}
	
	/**
	 * @return total memory available to velteRa
	 */
	public long getTotalMemory() {
		return totalMemory;
	}

	/**
	 * @param tm the total memory available to velteRa
	 */
	public void setTotalMemory(long tm) {
		totalMemory = tm;
	}
	
	/**
	 * @return unused memory available to velteRa
	 */
	public long getFreeMemory() {
		return freeMemory;
	}
	
	/**
	 * @param fm the unused memory available to velteRa
	 */
	public void setFreeMemory(long fm) {
		freeMemory = fm;
	}

	/**
	 * @return the trees built
	 */
	public Tree[] getTrees() {
		return trees;
	}
	
	/**
	 * @return the first tree object 
	 */
	public Tree getTree() {
		return 
			trees != null && trees.length > 0 ? 
					trees[0] : null;
	}

	/**
	 * @return an optional message
	 */
	public String getMessage() { 
		return message;
	}
	
	/**
	 * @param msg a (text) message to the structured response
	 */
	public void setMessage(String msg) {
		message = msg;
	}

	/**
	 * @return the line last debugged
	 */
	public int getLine() {
		return lineNo;
	}
	
	/**
	 * @param ln a line last debugged
	 */
	public void setLine(int ln) {
		lineNo = ln;
	}

	/**
	 * @return the name of the source file currently being debugged
	 */
	public String getLastFile() {
		return file;
	}

	/**
	 * @return the index of the file currently being debugged
	 */
	public int getLastFileIndex() {
		return fileIndex;
	}
	
	/**
	 * @param f the index of the file being debugged
	 */
	public void setLastFileIndex(int f) {
		fileIndex = f;
	}
	
	/**
	 * @param s the name of the source file currently being debugged
	 */
	public void setLastFile(String s) {
		file = s;
	}
	
	/**
	 * @return the class name of the program currently being debugged
	 */
	public String getLastProgram() { 
		return progFile;
	}
	
	/* (non-Javadoc)
     * @see com.veltera.interfaces.debugger.IDebugResponseExtension2#getLastProgramTimestamp()
     */
	public long getLastProgramTimestamp() {
		return timestamp;
	}

	/**
	 * @param s the class name of the program currently being debugged
	 */
	public void setLastProgram(String s) {
		progFile = s;
	}
	
	/**
	 * @return a paragraph stack
	 */
	public ParagraphObject[] getParStack() { 
		if (threads != null 
	            && curThreadIdx >= 0 
	            && curThreadIdx < threads.length) {
	        return threads[curThreadIdx].getParStack();
	    }
		return null;
	}

	/**
	 * @return the class name of the program that owns the current paragraph
	 */
	public String getLastClass() {
		ParagraphObject[] parStack;
		if(
			(parStack = getParStack()) != null  &&
			parStack.length > 0
	    ){
			return parStack[parStack.length-1].getProgName();
		}
		return null;
	}
	
	/**
	 * @param v a variable being traced
	 */
	public void setVarName(VarName v) {
		if (v != null) {
			varFullname = v.getFullName();
			varValue    = v.getValue();
			varType     = v.getType();
			varLength   = v.getLength();
			varOffset   = v.getOffset();
		}
	}
	
	/**
	 * @return the type of the variable being traced
	 */
	public int getVarType() { 
		return varType;
	}
	
	/**
	 * @return the length of the variable being traced
	 */
	public int getVarLength() { 
		return varLength;
	}
	
	/**
	 * @return the offset of the variable being traced
	 */
	public int getVarOffset() { 
		return varOffset;
	}
	
	/**
	 * @return the name of the variable being traced
	 */
	public String getVarName() {
		return varFullname;
	}

	/**
	 * @return the value of the variable being traced
	 */
	public String getVarValue() {
		return varValue;
	}
	
	/**
	 * @param val the value of the variable being traced
	 */
	protected void setVarValue(String val) {
		varValue = val;
	}

	/**
	 * @param l the previously debugged line
	 */
	public void setOldLine(int l) {
		oldLineNo = l;
	}
	
	/**
	 * @param f the previously debugged file
	 */
	public void setOldFile(String f) {
		oldFile = f;
	}
	
	/**
	 * @return the previously debugged line
	 */
	public int getOldLine() {
		return oldLineNo;
	}
	
	/**
	 * @return the previously debugged file
	 */
	public String getOldFile() {
		return oldFile;
	}

	public int getOldFileIndex ( ) {
		return oldFileIndex;
	}

	/**
	 * @param oldFileIndex the old file index
	 */
	public void setOldFileIndex(int oldFileIndex) {
		this.oldFileIndex = oldFileIndex;
	}
	
	public String getOldProgram ( ) {
		return oldProgram;
	}

	/**
	 * @param oldProgram the oldProgram
	 */
	public void setOldProgram(String oldProgram) {
		this.oldProgram = oldProgram;
	}

	/**
	 * @param trees the trees to set
	 */
	public void setTrees(Tree[] trees) {
		this.trees = trees;
	}
	
	/**
	 * Checks if returnCode represents an velteRa error code. 
	 * @return true if returnCode represents an velteRa error code
	 */
	public boolean isErrorCode() {
		return isErrorCode(returnCode);
	}
	
	/**
	 * Checks if the specified return code represents an velteRa error code. 
	 * @param returnCode a return code
	 * @return true if returnCode represents an velteRa error code
	 */
	public static boolean isErrorCode(int returnCode) {
		switch(returnCode) {
			case 103:
	      	case 106:
	      	case 201:
	      	case 202:
	      		return true;
	      	default:
	      		return false;
		}
	}
	
	/**
	 * @see com.veltera.interfaces.debugger.IDebugResponseExtension#getFirstBlockMode()
	 */
	public int getFirstBlockMode() {
		return firstBlockMode;
	}
	
	/**
	 * @param firstBlockMode the firstBlockMode to set
	 */
	public void setFirstBlockMode(int firstBlockMode) {
		this.firstBlockMode = firstBlockMode;
	}

	/* (non-Javadoc)
	 * @see DataExternalizable#writeExternal(java.io.DataOutput)
	 */
	public void writeExternal(DataOutput out) throws IOException {
		out.writeBoolean(dInfo != null);
		if (dInfo != null) {
			dInfo.writeExternal(out);
		}
		out.writeInt(returnCode);
		out.writeInt(lineNo);
		RtsUtil.writeUTFOptmz(file, out);
		out.writeInt(fileIndex);
		RtsUtil.writeUTFOptmz(progFile, out);
		out.writeInt(lastCmd);
		RtsUtil.writeUTFOptmz(varFullname, out);
		RtsUtil.writeUTF(varValue, out);
		out.writeInt(varType);
		out.writeInt(varOffset);
		out.writeInt(varLength);
		if (breakpoints != null) {
			out.writeInt(breakpoints.length);
			for (Breakpoint b : breakpoints) {
				b.writeExternal(out);
			}
		} else {
			out.writeInt(0);
		}
		if (watches != null) {
			out.writeInt(watches.length);
			for (Watch w : watches) {
				w.writeExternal(out);
			}
		} else {
			out.writeInt(0);
		}
		if (threads != null) {
			out.writeInt(threads.length);
			for (ThreadObject t : threads) {
				t.writeExternal(out);
			}
		} else {
			out.writeInt(0);
		}
		out.writeInt(curThreadIdx);
		out.writeBoolean(jumpCommandAllowed);
		out.writeLong(totalMemory);
		out.writeLong(freeMemory);
		out.writeLong(timestamp);
		if (trees != null) {
			out.writeInt(trees.length);
			for (Tree t : trees) {
				t.writeExternal(out);
			}
		} else {
			out.writeInt(0);
		}
		RtsUtil.writeUTF(message, out);
		out.writeInt(oldLineNo);
		RtsUtil.writeUTFOptmz(oldFile, out);
		out.writeInt(oldFileIndex);
		RtsUtil.writeUTFOptmz(oldProgram, out);
		out.writeInt(firstBlockMode);
	}

	/* (non-Javadoc)
	 * @see DataExternalizable#readExternal(java.io.DataInput)
	 */
	public void readExternal(DataInput in) throws IOException {
		if (in.readBoolean()) {
			dInfo = new DebugInfo();
			dInfo.readExternal(in);
		}
		returnCode = in.readInt();
		lineNo = in.readInt();
		file = RtsUtil.readUTFOptmz(in);
		fileIndex = in.readInt();
		progFile = RtsUtil.readUTFOptmz(in);
		lastCmd = in.readInt();
		varFullname = RtsUtil.readUTFOptmz(in);
		varValue = RtsUtil.readUTF(in);
		varType = in.readInt();
		varOffset = in.readInt();
		varLength = in.readInt();
		breakpoints = new Breakpoint[in.readInt()];
		for (int i = 0; i < breakpoints.length; i++) {
			breakpoints[i] = new Breakpoint();
			breakpoints[i].readExternal(in);
		}
		watches = new Watch[in.readInt()];
		for (int i = 0; i < watches.length; i++) {
			watches[i] = new Watch();
			watches[i].readExternal(in);
		}
		threads = new ThreadObject[in.readInt()];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new ThreadObject();
			threads[i].readExternal(in);
		}
		curThreadIdx = in.readInt();
		jumpCommandAllowed = in.readBoolean();
		totalMemory = in.readLong();
		freeMemory = in.readLong();
		timestamp = in.readLong();
		trees = new Tree[in.readInt()];
		for (int i = 0; i < trees.length; i++) {
			trees[i] = new Tree();
			trees[i].readExternal(in);
		}
		message = RtsUtil.readUTF(in);
		oldLineNo = in.readInt();
		oldFile = RtsUtil.readUTFOptmz(in);
		oldFileIndex = in.readInt();
		oldProgram = RtsUtil.readUTFOptmz(in);
		firstBlockMode = in.readInt();
	}
}
