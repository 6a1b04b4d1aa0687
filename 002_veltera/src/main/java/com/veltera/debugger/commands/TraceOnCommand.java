/*
 * Debugger command that starts tracing at a given level, optionally to a log file, and carries
 * both values across the stream.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TraceOnCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public final static int ID = 17;
	public final static String SHORT_DESCRIPTION = " : start tracing program execution";
	public final static String STRING_ID = "tron";
	public final static String HELP_PAGE = "tron.html";
	public final static String USAGE = "usage: tron tracelevel [logfile]"+eol;

	private String logfile;
	private int traceLevel;
	
	public TraceOnCommand(){;}

	/**
	 * Both values are stored without checks, and no range for the trace level is enforced here.
	 */
	public TraceOnCommand(int tl, String  lf) {
		traceLevel=tl;
		logfile=lf;
	}

	public int getTraceLevel() {
		return traceLevel;
	}
	
	public String getLogfileName() {
		return logfile;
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

	/**
	 * Writes the int level first and then the file name; readExternal reads them back in exactly
	 * this order, and swapping either side would misread the int bytes as string data.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		out.writeInt(traceLevel);
		RtsUtil.writeUTFOptmz(logfile, out);
	}
	
	public void readExternal(DataInput in) throws IOException {
		traceLevel = in.readInt();
		logfile = RtsUtil.readUTFOptmz(in);
	}
}
