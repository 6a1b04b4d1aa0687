package com.veltera.debugger;

/**
 * Error of the debugger's command parser and expression evaluator, identified by a code.
 */
public class DebuggerException extends Exception {
	private static final long serialVersionUID = 1000003L;

	private static String text(int code) {
		switch (code) {
		case 5:
			return "Syntax error";
		case 33:
			return "Unknown command";
		case 34:
			return "Ambiguous command";
		case 35:
			return "Type mismatch in expression";
		default:
			return "Debugger error " + code;
		}
	}

	public DebuggerException(int code) {
		super(text(code));
	}

	public DebuggerException(int code, String detail) {
		super(text(code) + ": " + detail);
	}
}
