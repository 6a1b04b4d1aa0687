package com.veltera.rts;

/** File names as programs give them: relative names are taken from the current directory. */
public class File {

	/** the file named; "" is the current directory itself */
	public static java.io.File get(String name) {
		java.io.File f = new java.io.File(name);
		return isAbsolute(name, f) ? f : new java.io.File(System.getProperty("user.dir"), name);
	}

	/** the current directory, ending with sep */
	public static String getcwd(String sep) {
		String cwd = System.getProperty("user.dir");
		return cwd.endsWith(sep) ? cwd : cwd + sep;
	}

	public static boolean isAbsolute(String name, java.io.File f) {
		return f.isAbsolute() || name.startsWith("/") || name.startsWith("\\");
	}
}
