package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebuggerExtension2;

/**
 * Entry point through which the runtime reaches the debugger by reflection.
 */
public class DebuggerImpl implements IDebuggerExtension2 {
	public boolean suspending() {
		return Debugger.suspending();
	}

	public boolean hasVelteraDebugInfos(Object program) {
		return DebugUtilities.getLines(program.getClass()) != null;
	}
}
