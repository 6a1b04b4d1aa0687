package com.veltera.interfaces.debugger;

public interface IDebuggerExtension2 {
	/**
	 * Asks the debugger to stop the running program at its next statement.
	 * @return true if a debugging session will stop the program
	 */
	boolean suspending();

	/**
	 * @return true if the class of {@code program} carries debugging information
	 */
	boolean hasVelteraDebugInfos(Object program);
}
