package com.veltera.rts;

/**
 * A program with ENTRY points: CALL of the i-th name of getEntryPoints() runs call(i, argv).
 */
public interface WithEntryPoints extends VelteraCall {
	String[] getEntryPoints();

	Object call(int entryPoint, Object[] argv);
}
