/*
 * Gives programs a replaceable environment for standard error output and property lookup, kept in
 * VelteraSystem under its class so that set can install another instance.
 */
package com.veltera.rts;

public class ContextEnv {

	public void displayUponSysErr(boolean flush, String text, boolean eol) {
		if (eol) {
			System.err.println(text);
		} else {
			System.err.print(text);
		}
	}
	public String getProperty(String propName) {
		return System.getenv(propName);
	}
	public static ContextEnv get() {
		ContextEnv ce = (ContextEnv)VelteraSystem.get(ContextEnv.class);
		if (ce == null) {
			VelteraSystem.set(ContextEnv.class, ce = new ContextEnv());
		}
		return ce;
	}
	public static void set(ContextEnv ce) {
		VelteraSystem.set(ContextEnv.class, ce);
	}
}
