package com.veltera.rts;

/**
 * The version of this runtime. Compiled programs are accepted from build 261 on (Version.checkVersion);
 * this runtime is version 1.0.0 and counts as that build.
 */
public class RuntimeProperties {
	private static final int VERSION = 1;
	private static final int RELEASE = 0;
	private static final int SP = 0;
	private static final int BUILD = 261;

	public static int getVersionNumber() {
		return VERSION;
	}

	public static int getReleaseNumber() {
		return RELEASE;
	}

	public static int getSpNumber() {
		return SP;
	}

	public static int getBuildMainNumber() {
		return BUILD;
	}

	/** version.release.sp.build */
	public static String getShortBuildNumber() {
		return VERSION + "." + RELEASE + "." + SP + "." + BUILD;
	}

	public static String getFullVersionNumber() {
		return "velteRa " + VERSION + "." + RELEASE + "." + SP + " (build " + BUILD + ")";
	}
}
