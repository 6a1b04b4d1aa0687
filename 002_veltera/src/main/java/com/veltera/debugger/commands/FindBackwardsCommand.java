/*
 * Carries a text search that runs backwards, with the search text as its only state. Its usage
 * string requires one text argument. The text is serialized on its own with RtsUtil's writeUTF and
 * readUTF pair.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FindBackwardsCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 32;
    public static final String SHORT_DESCRIPTION = " : find backwards";
    public static final String STRING_ID = "fb";
    public static final String HELP_PAGE = "fb.html";
    public static final String USAGE = "usage: " + STRING_ID + " text" + DebugCommand.eol;

    private String text;
    
    public FindBackwardsCommand() {
        super();
    }
    
	public FindBackwardsCommand(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}

	@Override
	public int getId() {
		return ID;
	}

	@Override
	public String getStringId() {
		return STRING_ID;
	}

	@Override
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	@Override
	public String getUsage() {
		return USAGE;
	}

	@Override
	public String getHelpPage() {
		return HELP_PAGE;
	}

	@Override
	public boolean isWholeWord() {
		// Returns true, unlike the display, env and exit commands, which return false.
		return true;
	}

	@Override
	public void writeExternal(DataOutput out) throws IOException {
	    // Uses writeUTF, not the writeUTFOptmz used by the env and help commands. readExternal
	    // must use the matching readUTF so the formats agree.
	    RtsUtil.writeUTF(this.text, out);
	}

	@Override
	public void readExternal(DataInput in) throws IOException {
		this.text = RtsUtil.readUTF(in);
	}
}
