package com.veltera.rts;

/**
 * What the debugger asks of the runtime about a program's data items.
 */
public interface IDebuggerHelper {
	boolean isNumericEdited(ICobolVar v);

	boolean isBinary(ICobolVar v);

	boolean isDecimalStorage(ICobolVar v);

	boolean isPackedDecimalStorage(ICobolVar v);

	boolean isAsciiStorage(ICobolVar v);

	boolean isAlphanumeric(ICobolVar v);

	/** @return an alphanumeric item holding {@code s} */
	Object getStrLiteral(String s);

	/** @return the value of the runtime property {@code key}, as ACCEPT FROM ENVIRONMENT */
	String acceptFromEnv(String key);
}
