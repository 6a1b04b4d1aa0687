/*
 * Requests a dump of the current stack levels and their fields. Its one setting, allInfos, selects
 * the full form and is the whole payload, written and read as a single boolean.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Dump information about the current stack levels and fields on those stacks.
 * 
 */
public class StackInfoCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 15;
	public static final String SHORT_DESCRIPTION = " : display stack information";
 	public static final String STRING_ID = "infostack";
 	public static final String HELP_PAGE = "infostack.html";
 	public static final String ALL_INFOS = "-a";
 	
 	/**
 	 * This defaults to false, so the no-argument form asks for the short form until readExternal
 	 * sets the flag.
 	 */
 	private boolean allInfos;
	
	public StackInfoCommand() {}
	
	/**
	 * Constructor.
	 * @param allInfos true => all stack information.
	 */
	public StackInfoCommand(boolean allInfos) {
		this.allInfos = allInfos;
	}
	
	/**
	 * @return the allInfos
	 */
	public boolean isAllInfos() {
		return allInfos;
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
		return "";
	}
	
	public String getHelpPage() {
		return HELP_PAGE;
	}
	
	public boolean isWholeWord() {
		return false;
	}

	/**
	 * One boolean is the entire wire form, so readExternal reads exactly one back.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		out.writeBoolean(allInfos);
	}

	public void readExternal(DataInput in) throws IOException {
		allInfos = in.readBoolean();
	}
}
