/*
 * Asks the debugger to execute a given number of statements. The count is the only data and
 * crosses the stream as a single int.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Execute n statements.
 * 
 */
public class StepIntoCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 3;
	public static final String SHORT_DESCRIPTION = " : execute n statements";
	public static final String STRING_ID = "step";
	public static final String HELP_PAGE = "step.html";
	public static final String USAGE = "usage:" + eol + "   step [n]" + eol;

	/**
	 * Starts at 1, so the no-argument constructor means one step until readExternal overwrites it.
	 * The int constructor stores any value as given, including zero or a negative number.
	 */
	private int stepNumber = 1;

	public StepIntoCommand() {}
	
	/**
	 * Constructor.
	 * @param stepNumber number of steps.
	 */
	public StepIntoCommand(int stepNumber) {
		this.stepNumber = stepNumber;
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
	 * @return the stepNumber
	 */
	public int getStepNumber() {
		return stepNumber;
	}

	public void writeExternal(DataOutput out) throws IOException {
		out.writeInt(stepNumber);

	}

	public void readExternal(DataInput in) throws IOException {
		// Replaces the default of 1 with whatever int the writer sent, for example 5 for "step 5".
		stepNumber = in.readInt();
	}

}
