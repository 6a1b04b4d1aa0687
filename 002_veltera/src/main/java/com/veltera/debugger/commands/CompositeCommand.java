/*
 * Bundles a list of debug commands into one command with its own id, 1000, and placeholder text.
 * On write it emits the count, then each command's id followed by that command's own payload. On
 * read it uses each id to choose a class from DebuggerConstants.commandClasses, builds it with its
 * no-arg constructor, and lets it read its payload.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.DebuggerConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Command that groups several commands
 * 
 *
 */
public class CompositeCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
    private Vector<DebugCommand> commandList;
    
    public CompositeCommand() {
    }

    public CompositeCommand(Vector<DebugCommand> commandList) {
        this.commandList = commandList;
    }
    
    public Vector<DebugCommand> getCommandList() {
		return commandList;
	}

	public String getStringId() {
        return "???";
    }
    public String getShortDescription() {
        return "???";
    }
    public String getUsage() {
        return "???";
    }
    public String getHelpPage() {
        return "???";
    }
    public boolean isWholeWord() {
		return false;
	}

	public int getId() {
		return 1000;
	}

	public void writeExternal(DataOutput out) throws IOException {
		// commandList must already be set, by the list constructor or by readExternal, before this
		// is called.
		out.writeInt(commandList.size());
		for (DebugCommand c : commandList) {
			out.writeInt(c.getId());
			c.writeExternal(out);
		}
	}

	public void readExternal(DataInput in) throws IOException {
		commandList = new Vector<DebugCommand>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// The id is read before the payload because it decides which command class reads what
			// follows.
			int id = in.readInt();
			try {
				DebugCommand c = 
					DebuggerConstants.commandClasses.get(id).newInstance();
				c.readExternal(in);
				commandList.addElement(c);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
