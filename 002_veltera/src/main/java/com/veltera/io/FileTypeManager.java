package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.VelteraRuntimeException;

/** Maps the name of an indexed-file engine (.file.index) to its class. */
public class FileTypeManager {

	/** The engine named by .file.index (default "jisam"). */
	public static Class getIndex() {
		return getIndex(Config.getProperty(".file.index", "jisam"));
	}

	/** "jisam" (or null), "vision", "vconnector", or a class name. */
	public static Class getIndex(String name) {
		if (name == null || name.trim().equalsIgnoreCase("jisam"))
			return DynamicJIsam.class;
		name = name.trim();
		if (name.equalsIgnoreCase("vision"))
			return DynamicVision.class;
		if (name.equalsIgnoreCase("vconnector"))
			return DynamicVConnector.class;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new VelteraRuntimeException(5, name + " (" + ex + ")");
		}
	}

	/** The engine that handles "@host:" paths itself; none is configured, so null. */
	public static Class getIndexIn() {
		return null;
	}
}
