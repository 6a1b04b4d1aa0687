package com.veltera.debugger;

import com.veltera.io.BaseFile;

public class Filename {
	/**
	 * Returns the name of the file without its directories; both '/' and '\' separate them.
	 */
	public static String getBaseName(String fn) {
		return BaseFile.getBasename(fn);
	}
}
