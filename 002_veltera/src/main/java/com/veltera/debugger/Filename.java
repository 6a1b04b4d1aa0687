package com.veltera.debugger;

public class Filename {
	/**
	 * Returns the name of the file without its directories; both '/' and '\' separate them.
	 */
	public static String getBaseName(String fn) {
		return fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
	}
}
