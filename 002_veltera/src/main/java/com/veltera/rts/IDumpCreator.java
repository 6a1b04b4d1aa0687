package com.veltera.rts;

/** Builds the dump written with an error report (.exception.dump). */
public interface IDumpCreator {
	void dump(VelteraStackTraceElement[] stackTrace);

	/** the dump text, or null if none was made */
	String getDumpInfo();
}
