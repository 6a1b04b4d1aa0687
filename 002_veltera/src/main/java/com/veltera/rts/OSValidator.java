package com.veltera.rts;

/** The operating system the runtime runs on. */
public class OSValidator {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	/** true on a 64-bit JVM/system */
	public static boolean is64bit() {
		String model = System.getProperty("sun.arch.data.model");
		return model != null ? model.equals("64") : System.getProperty("os.arch", "").contains("64");
	}
}
