package com.veltera.rts;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The runtime configuration: veltera.properties found on the class path (with its
 * veltera.conf.copy includes), then the system properties, which override it. A key that starts
 * with "." is relative to the prefix: ".little_endian" is "veltera.little_endian".
 */
public class Config {
	public static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	private static final String PREFIX = "veltera.";
	private static final Config global = new Config();

	private final Properties props = new Properties();
	private final Hashtable<ByteBuffer, byte[]> putProps = new Hashtable<ByteBuffer, byte[]>();

	private Config() {
		try {
			InputStream in = RtsUtil.class.getClassLoader().getResourceAsStream("veltera.properties");
			if (in != null)
				RtsUtil.loadPropertiesWithImport(props, in);
		} catch (Exception e) {
			System.err.println("veltera.properties: " + e);
		}
		props.putAll(System.getProperties());
	}

	public static String getPrefix() {
		return PREFIX;
	}

	private static String key(String key) {
		return key.startsWith(".") ? PREFIX + key.substring(1) : key;
	}

	private String get(String key) {
		return props.getProperty(key(key));
	}

	public static boolean isTrue(String s) {
		if (s == null)
			return false;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on")
			|| s.equalsIgnoreCase("y") || s.equalsIgnoreCase("t") || s.equals("1");
	}

	private static boolean toBoolean(String v, boolean def) {
		return v == null ? def : isTrue(v);
	}

	private static int toInt(String v, int def) {
		try {
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private String get(String key, String altKey) {
		String v = get(key);
		return v != null ? v : get(altKey);
	}

	public static String getProperty(String key, String def) {
		String v = global.get(key);
		return v != null ? v : def;
	}

	public static boolean getProperty(String key, boolean def) {
		return toBoolean(global.get(key), def);
	}

	public static int getProperty(String key, int def) {
		return toInt(global.get(key), def);
	}

	public static String getProperty(String key, String altKey, String def) {
		String v = global.get(key, altKey);
		return v != null ? v : def;
	}

	public static boolean getProperty(String key, String altKey, boolean def) {
		return toBoolean(global.get(key, altKey), def);
	}

	public static int getProperty(String key, String altKey, int def) {
		return toInt(global.get(key, altKey), def);
	}

	public static String getProperty(Config cf, String key, String def) {
		String v = cf.get(key);
		return v != null ? v : def;
	}

	public static boolean getProperty(Config cf, String key, boolean def) {
		return toBoolean(cf.get(key), def);
	}

	public static int getProperty(Config cf, String key, int def) {
		return toInt(cf.get(key), def);
	}

	public static void setProperty(String key, String value) {
		global.props.setProperty(key(key), value);
	}

	/**
	 * Sets a property; with overwrite false an existing value is kept and false is returned.
	 */
	public static boolean setProperty(String key, String value, boolean overwrite) {
		if (!overwrite && global.get(key) != null)
			return false;
		setProperty(key, value);
		return true;
	}

	public static void unsetProperty(String key) {
		global.props.remove(key(key));
	}

	/**
	 * Keeps a value under a key, both as the caller gives them.
	 */
	public static void putProperty(byte[] key, byte[] value) {
		global.putProps.put(ByteBuffer.wrap(key), value);
	}

	/** All the properties, system ones included. */
	public static Properties getAllProperties() {
		return global.props;
	}

	/** The properties whose names start with the prefix. */
	public static Properties getVelteraProperties() {
		Properties p = new Properties();
		for (Enumeration<?> e = global.props.propertyNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith(PREFIX))
				p.setProperty(k, global.props.getProperty(k));
		}
		return p;
	}

	/**
	 * Called by helper threads (debugger listeners) that run no program; the configuration is
	 * process-wide, so such a thread needs nothing of its own.
	 */
	public static void markNoVelteraRuntimeThread() {
	}
}
