/*
 * Debugger command that either names a thread to switch to or asks for the list of threads,
 * depending on which constructor built it. The listing flag is serialized first and decides
 * whether a thread name follows it, so writeExternal and readExternal must keep the same field
 * order.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ThreadCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public final static int ID = 16;
	public final static String SHORT_DESCRIPTION = " : choose thread to debug";
	public final static String STRING_ID = "thread";
	public final static String HELP_PAGE = "thread.html";
	public final static String USAGE = "usage:"+eol+"   thread "+"threadname"+eol+
		"or thread "+"-l"+" (to list threads)"+eol;
	private String threadName;
	/**
	 * When true, the command carries no thread name and only the flag goes on the stream.
	 */
	private boolean listing;

	public ThreadCommand(){;}

	public ThreadCommand(String th) {
		threadName=th;
	}

	public ThreadCommand(boolean listing) {
		this.listing = listing;
	}

	public String getThreadName() {
		return threadName;
	}
	
	public boolean isListing() {
		return listing;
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
		out.writeBoolean(listing);
		if(!listing) {
			RtsUtil.writeUTFOptmz(threadName, out);
		}
	}
	
	/**
	 * Reads the flag before anything else; when it is true, threadName is left untouched, so a
	 * fresh instance keeps null.
	 */
	public void readExternal(DataInput in) throws IOException {
		listing = in.readBoolean();
		if(!listing) {
			threadName=RtsUtil.readUTFOptmz(in);
		}
	}
}
