package com.veltera.rts;

import com.veltera.types.CobolVar;

/**
 * Default IDebuggerHelper, built on CobolVar.getType(): 0 numeric edited, 1-5 numeric display,
 * 6/7 COMP-2 (one digit a byte), 8-10 packed, 11-15 binary and native, 16/17/20 alphanumeric.
 */
public class DebuggerHelper implements IDebuggerHelper {
	private static int type(ICobolVar v) {
		return v instanceof CobolVar ? ((CobolVar) v).getType() : -1;
	}

	public boolean isNumericEdited(ICobolVar v) {
		return type(v) == 0;
	}

	public boolean isBinary(ICobolVar v) {
		int t = type(v);
		return t >= 11 && t <= 15;
	}

	public boolean isDecimalStorage(ICobolVar v) {
		int t = type(v);
		return t == 6 || t == 7;
	}

	public boolean isPackedDecimalStorage(ICobolVar v) {
		int t = type(v);
		return t >= 8 && t <= 10;
	}

	public boolean isAsciiStorage(ICobolVar v) {
		int t = type(v);
		return t >= 1 && t <= 5;
	}

	/** An elementary, non numeric item; a group is none. */
	public boolean isAlphanumeric(ICobolVar v) {
		int t = type(v);
		return (t == 16 || t == 17 || t == 20) && !(v instanceof INumericVar) && !v.getChildren().hasMoreElements();
	}

	public Object getStrLiteral(String s) {
		return Factory.getStrLiteral(s);
	}

	public String acceptFromEnv(String key) {
		return Factory.acceptFromEnv(key);
	}
}
