/*
 * Defines the debugger command that moves the view one frame lower in the call stack. It takes no
 * arguments, so it holds only fixed identifiers and its serialized form is empty.
 */
package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * DebugCommand used to view the next lower frame of the call stack.
 */
public class DownCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
    public static final int ID = 45;
    public static final String SHORT_DESCRIPTION = " : View the next lower stack frame";
    public static final String STRING_ID = "down";
    public static final String HELP_PAGE = "down.html";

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

    /**
     * Returns an empty usage string because the command takes no arguments.
     */
    @Override
    public String getUsage() {
        return "";
    }

    @Override
    public String getHelpPage() {
        return HELP_PAGE;
    }

    @Override
    public boolean isWholeWord() {
        return false;
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
    }

    /**
     * Empty to match writeExternal: nothing is written, so nothing may be read.
     */
    @Override
    public void readExternal(DataInput in) throws IOException {
    }
}
