/*
 * Builds exception messages from a numeric code: the private text method maps each known code to a
 * fixed English phrase through a switch. Both constructors pass that phrase to Exception, and the
 * second appends ": " and a detail.
 */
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
		case 36:
			return "No statement at";
		case 37:
			return "No breakpoint at";
		case 38:
			return "Jump not allowed in";
		case 39:
			return "Unknown program";
		case 40:
			return "Bad value";
		case 41:
			return "Unknown variable";
		case 42:
			return "Ambiguous variable";
		case 43:
			return "Bad subscript or reference modification";
		case 44:
			return "No monitor on";
		case 45:
			return "No more frames";
		case 46:
			return "Unknown thread";
		case 47:
			return "Not found";
		case 48:
			return "Cannot read or write the file";
		case 49:
			return "Source file not found";
		case 50:
			return "No line";
		// Codes without a case still give a message rather than failing; for example, 99 gives
		// "Debugger error 99".
		default:
			return "Debugger error " + code;
		}
	}

	public DebuggerException(int code) {
		super(text(code));
	}

	/**
	 * For example, code 41 with detail ABC gives "Unknown variable: ABC".
	 */
	public DebuggerException(int code, String detail) {
		super(text(code) + ": " + detail);
	}
}
