/*
 * Carries the optional program arguments for starting execution from the debugger, plus the fixed
 * id, name, help and usage text for the run command. writeExternal and readExternal move the
 * arguments over a data stream as a count followed by that many strings, so the two methods must
 * keep the same order.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Run the program from start.
 * 
 */
public class RunCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 2;
	public static final String SHORT_DESCRIPTION = " : start execution";
	public static final String STRING_ID = "run"; 
	public static final String HELP_PAGE = "run.html";
	public static final String USAGE = "usage: run [arg1 ... argN]" + eol;
	
	/**
	 * Command parameters.
	 */
	private String[] args;
	
	public RunCommand() {}
	
	/**
	 * Constructor.
	 * @param args
	 */
	public RunCommand(String[] args) {
		this.args = args;
	}

	/**
	 * Returns the arguments string.
	 * @return the args
	 */
	public String[] getArgs() {
		return args;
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
		// A null argument array is sent as a count of 0, so after readExternal it comes back as an
		// empty array, not null.
		if (args != null) {
			out.writeInt(args.length);
			for (String s : args) {
				RtsUtil.writeUTFOptmz(s, out);
			}
		} else {
			out.writeInt(0);
		}
		
	}

	public void readExternal(DataInput in) throws IOException {
		// The array size comes straight from the stream: for {"a","b"} the writer sent 2, and this
		// loop then reads two strings.
		args = new String[in.readInt()];
		for (int i = 0; i < args.length; i++) {
			args[i] = RtsUtil.readUTFOptmz(in);
		}	
	}

}
