/*
 * Static runtime helpers for compiled COBOL programs. They compare byte ranges, padding the
 * shorter side with spaces and optionally using a collating table, and check a program's compile
 * flags against configured mandatory and prohibited lists. They also call methods by reflection,
 * converting COBOL variables to Java argument types, and launch the software updater. The static
 * flags sqlCallInt and sqlcaDb2 start from configuration or false, and only checkCompileFlags
 * changes them, only to true, so every program in the JVM shares them. Per-thread state such as
 * the exit procedure and the call manager is reached through getd(true).getTdd().
 */
package com.veltera.rts;
import com.veltera.types.CobolVar;
import com.veltera.types.PicInt;
import com.veltera.types.PicLong;
import com.veltera.types.PicShort;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class Factory implements RuntimeErrorsNumbers, Serializable {

	/**
	 * Padding byte for the cmp overloads that take two lengths: the shorter operand is compared as
	 * if filled with this value.
	 */
	public final static byte		SPACE			= getStrLiteral(" ").tobyte();

	/**
	 * Metodo di conversione maiuscolo/minuscolo letto dalla property
	 * veltera.upper_lower_method: 1 (default) utilizza i metodi toUpperCase e
	 * toLowerCase della classe String, 2 converte la stringa carattere per
	 * carattere.
	 */
	public static final int			upper_lower_method = Config.getProperty("veltera.upper_lower_method", 1);

	/**
	 * Starts from the property, default false, and checkCompileFlags sets it to true when a
	 * program's flags include -csora; nothing shown sets it back to false.
	 */
	public static boolean			sqlCallInt = Config.getProperty("veltera.oracle.sqlcall.internal", false);
	/**
	 * Set to true only by checkCompileFlags on seeing -csdb2.
	 */
	public static boolean			sqlcaDb2 = false;

		
	/**
	 * Flag 0 records exitProc for the current thread. Flag 1 clears it only when the same name is
	 * passed, so ending a different procedure leaves the record alone; exitProc must be non-null
	 * in that case because equals is called on it. Other flag values change nothing.
	 */
	public static void setExitProc(int flag, String exitProc, int runUnit) {
		ThreadDependingData tdd = getd(true).getTdd();
		if (flag == 0) // start
			tdd.exitProc = exitProc;
		else if (flag == 1 // exit
				&& exitProc.equals(tdd.exitProc))
			tdd.exitProc = null;

	}
	
	/**
	 * Returns the call manager stored in the ThreadDependingData reached through getd(true).
	 */
	public static CallManager getCalls() {
		return getd(true).getTdd().calls;
	}

	/**
	 * Alias for rightTrim.
	 */
	public static final String rTrimSpc(String s) {
		return rightTrim(s);
	}
	
	/** L:local offset O:otherside offset */
	final public static int cmp(byte[] l, int ol, byte r, int len) {
		// Compares len bytes of l from ol against the single byte r repeated. Bytes are taken as
		// unsigned 0 to 255, so 0x80 ranks above 0x41. The result is the difference at the first
		// mismatch (negative when l is lower), or 0 when every byte equals r.
		for (int i = 0; i < len; i++, ol++) {
			if (l[ol] != r)
				return (l[ol] & 0xff) - (r & 0xff);
		}
		return 0;
	}

	/** L:local offset O:otherside offset */
	final public static int cmp(byte l, byte[] r, int or, int len) {
		// Mirror of the previous overload with the repeated byte on the left: a negative result
		// means l is below r's byte at the first mismatch.
		for (int i = 0; i < len; i++, or++) {
			if (l != r[or])
				return (l & 0xff) - (r[or] & 0xff);
		}
		return 0;
	}

	/**
	 * Equal-length unsigned comparison of two ranges; with len 0 the result is 0.
	 */
	final public static int cmp(byte[] l, int ol, byte[] r, int or, int len) {
		for (int i = 0; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return (l[ol] & 0xff) - (r[or] & 0xff);
		}
		return 0;
	}

	/**
	 * Compares the common prefix byte by byte, then compares the extra tail of the longer range
	 * against SPACE. Example: "AB" (ll 2) vs "AB  " (lr 4) gives 0 because the tail is all spaces.
	 * "AB" vs "ABC" reaches the tail, finds 'C' and returns unsigned SPACE minus unsigned 'C'.
	 */
	final public static int cmp(byte[] l, int ol, int ll, byte[] r, int or, int lr) {
		int i = 0, len = ll < lr ? ll : lr;
		for (; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return (l[ol] & 0xff) - (r[or] & 0xff);
		}
		// With equal lengths the else branch runs, but its loop does no iterations because i
		// already equals ll.
		if (ll < lr) {
			for (; i < lr; i++, or++) {
				if (r[or] != SPACE)
					return (SPACE & 0xff) - (r[or] & 0xff);
			}
		} else {
			for (; i < ll; i++, ol++) {
				if (l[ol] != SPACE)
					return (l[ol] & 0xff) - (SPACE & 0xff);
			}
		}
		return 0;
	}

	/** L:local offset O:otherside offset */
	final public static int cmp(byte[] l, int ol, byte r, int len, int[] cs) {
		// Like the first overload, but the result is the difference of the two bytes' weights in
		// cs. cs is indexed by unsigned byte value, so it needs at least 256 entries.
		for (int i = 0; i < len; i++, ol++) {
			if (l[ol] != r)
				return cs[l[ol] & 0xff] - cs[r & 0xff];
		}
		return 0;
	}

	/** L:local offset O:otherside offset */
	final public static int cmp(byte l, byte[] r, int or, int len, int[] cs) {
		// Collating-table version of the comparison with the repeated byte on the left.
		for (int i = 0; i < len; i++, or++) {
			if (l != r[or])
				return cs[l & 0xff] - cs[r[or] & 0xff];
		}
		return 0;
	}

	/**
	 * Collating-table version of the equal-length comparison: raw bytes decide where the loop
	 * stops, and the cs weights decide the sign and size of the result.
	 */
	final public static int cmp(byte[] l, int ol, byte[] r, int or, int len, int[] cs) {
		for (int i = 0; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return cs[l[ol] & 0xff] - cs[r[or] & 0xff];
		}
		return 0;
	}

	/**
	 * Collating-table version of the space-padded comparison; the tail of the longer range is
	 * weighed against cs[SPACE], not against the raw space byte.
	 */
	final static public int cmp(byte[] l, int ol, int ll, byte[] r, int or, int lr, int[] cs) {
		int i = 0, len = ll < lr ? ll : lr;
		for (; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return cs[l[ol] & 0xff] - cs[r[or] & 0xff];
		}
		if (ll < lr) {
			for (; i < lr; i++, or++) {
				if (r[or] != SPACE)
					return cs[SPACE & 0xff] - cs[r[or] & 0xff];
			}
		} else {
			for (; i < ll; i++, ol++) {
				if (l[ol] != SPACE)
					return cs[l[ol] & 0xff] - cs[SPACE & 0xff];
			}
		}
		return 0;
	}

	/**
	 * Element 0 is never checked as a flag: every loop stops at index 1, and element 0 goes into
	 * the error text after the offending flag. First, -csora and -csdb2 switch on the shared SQL
	 * flags. Then each whitespace-separated token of the mandatory property must be present, or
	 * error 26 is thrown. Finally, any token of the prohibited property that is present throws
	 * error 27. A one-element array fails every mandatory token.
	 */
	public static void checkCompileFlags(String[] compFlags) {
		int i;
		for (i = compFlags.length-1; i > 0; i--) {
			if (compFlags[i].equals("-csora"))
				sqlCallInt = true;
			else if (compFlags[i].equals("-csdb2"))
				sqlcaDb2 = true;
		}
		String p = Config.getProperty(".runtime.compile_flags.mandatory", null);
		if (p != null) {
			StringTokenizer st = new StringTokenizer(p);
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				// Searching downward, i reaches 0 only when no element from index 1 up matched,
				// which is what the test below checks.
				for (i = compFlags.length-1; i > 0; i--) {
					if (compFlags[i].equals(t))
						break;
				}
				if (i == 0)
					throw new VelteraRuntimeException(26, t + ", " + compFlags[0]);
			}
		}
		p = Config.getProperty(".runtime.compile_flags.prohibited", null);
		if (p != null) {
			StringTokenizer st = new StringTokenizer(p);
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				for (i = compFlags.length-1; i > 0; i--) {
					if (compFlags[i].equals(t))
						throw new VelteraRuntimeException(27, t + ", " + compFlags[0]);
				}
			}
		}
	}

	/**
	 * Calls the program's _setCommandLineArgs by reflection. A Boolean true result returns args,
	 * false returns null, and any other result is cast and returned as the new array. If the
	 * method is missing or the call fails, the original args come back unchanged.
	 */
	public static Object[] setCommandLineArgs(Object velteraCall, String[] args) {
		try {
			Method meth = velteraCall.getClass().getDeclaredMethod("_setCommandLineArgs", new Class[] { String[].class });
			Object r = meth.invoke(velteraCall, new Object[] { args });
			if (r instanceof Boolean) {
				if (((Boolean)r).booleanValue())
					return args;
				return null;
			}
			return (Object[]) r;
		} catch (Exception ex) {
		}
		return args;
	}

	/**
	 * Scans the public methods of obj and calls the first one whose name and argument count match
	 * and whose parameters accept every argument. An ICobolVar is converted by its to* method for
	 * a primitive parameter, by toString for String, and passed as is for an ICobolVar parameter.
	 * Any other argument needs the exact wrapper for a primitive parameter, so an Integer does not
	 * match a long. A null args means no arguments.
	 */
	public static Object univInvoke(Object obj, String mthdName, Object[] args) throws VelteraRuntimeException {
		Class clazz = obj.getClass();
		Method mthd[] = clazz.getMethods();
		if (args == null)
			args = new Object[0];
		Object arg2pass[] = new Object[args.length];
		for (int i = 0; i < mthd.length; i++) {
			if (mthdName.equals(mthd[i].getName())) {
				Class mpar[] = mthd[i].getParameterTypes();
				if (mpar.length != args.length)
					continue;
				int j = 0;
				// A mismatch breaks out with j below args.length, and the outer loop moves on to
				// the next method.
				for (j = 0; j < args.length; j++) {
					if (args[j] instanceof ICobolVar) {
						if (mpar[j].isPrimitive()) {
							if (int.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Integer(((ICobolVar) args[j]).toint());
							else if (long.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Long(((ICobolVar) args[j]).tolong());
							else if (short.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Short(((ICobolVar) args[j]).toshort());
							else if (char.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Character(((ICobolVar) args[j]).tochar());
							else if (byte.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Byte(((ICobolVar) args[j]).tobyte());
							else if (double.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Double(((ICobolVar) args[j]).todouble());
							else if (float.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Float(((ICobolVar) args[j]).tofloat());
							else
								throw new RuntimeException("primitive " + mpar[j]);
							continue;
						}
						if (String.class.isAssignableFrom(mpar[j])) {
							arg2pass[j] = ((ICobolVar) args[j]).toString();
							continue;
						}
						if (ICobolVar.class.isAssignableFrom(mpar[j])) {
							arg2pass[j] = args[j];
							continue;
						}
						// An ICobolVar matches no other reference parameter type.
						break;
					} else {
						if (mpar[j].isPrimitive()) {
							if (int.class.isAssignableFrom(mpar[j]) && args[j] instanceof Integer
									|| long.class.isAssignableFrom(mpar[j]) && args[j] instanceof Long
									|| short.class.isAssignableFrom(mpar[j]) && args[j] instanceof Short
									|| char.class.isAssignableFrom(mpar[j]) && args[j] instanceof Character
									|| byte.class.isAssignableFrom(mpar[j]) && args[j] instanceof Byte
									|| double.class.isAssignableFrom(mpar[j]) && args[j] instanceof Double
									|| float.class.isAssignableFrom(mpar[j]) && args[j] instanceof Float) {
								arg2pass[j] = args[j];
								continue;
							}
							break;
						} else if (args[j].getClass().isAssignableFrom(mpar[j])) {
							arg2pass[j] = args[j];
							continue;
						}
						break;
					}
				}
				// j reaches args.length only when every argument found a conversion; arg2pass is
				// filled in full before the call.
				if (j == args.length) {
					try {
						return mthd[i].invoke(obj, arg2pass);
					} catch (IllegalAccessException ex) {
						throw new VelteraRuntimeException(7, ex);
					} catch (InvocationTargetException ex) {
						// A RuntimeException thrown by the target method is rethrown unchanged;
						// any other cause, or a missing one, is wrapped as runtime error 7.
						Throwable toThrow = ex.getTargetException();
						if (toThrow != null) {
							if (toThrow instanceof RuntimeException) {
								throw (RuntimeException) toThrow;
							}
							throw new VelteraRuntimeException(7, toThrow);
						}
						throw new VelteraRuntimeException(7, ex);
					}
				}
			}
		}
		// No method matched, so error 6 carries a signature such as
		// Foo.bar(java.lang.String,java.lang.Integer), built from each argument's runtime class.
		String msg = obj.getClass().getName();
		msg += ".";
		msg += mthdName;
		msg += "(";
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				msg += ",";
			msg += args[i].getClass().getName();
		}
		msg += ")";
		throw new VelteraRuntimeException(6, msg);
	}

	/**
	 * Loads the updater implementation by class name, which throws if the class is absent. When no
	 * file name is given, it uses the updater's own search for one. Properties are loaded, and
	 * later written back, only when a file name is known.
	 */
	public static boolean launchSoftwareUpdater(final String swurl, final String mainClass,
			final String[] args, final boolean forceRunMainClass, String propFileName) throws Exception {
		final SoftwareUpdaterIntf sw = (SoftwareUpdaterIntf)
				Class.forName("com.veltera.updater.SoftwareUpdater").newInstance();
		if (propFileName == null) {
			propFileName = sw.findPropertiesFileName();
		}
		Properties props = null;
		if (propFileName != null) {
			props = new Properties();
			RtsUtil.loadProperties(props, propFileName);
		}
		
		return launchSoftwareUpdater(sw, propFileName, props, swurl, mainClass, args, forceRunMainClass);
	}
	
	public static boolean launchSoftwareUpdater(final SoftwareUpdaterIntf sw, String propFileName,
			Properties props, final String swurl, final String mainClass,
			final String[] args, final boolean forceRunMainClass) throws Exception {
		// Defaults for the runtime's build number and install directories; the loaded properties
		// are copied over them below, so file values win.
		Properties swprops = new Properties();
		if (swurl != null) {
			swprops.setProperty("swupdater.site", swurl);
		}
		String velteraVersion = RuntimeProperties.getShortBuildNumber();
		String velteraInstallLocation = RtsUtil.getVelteraInstallLocation();
		
		swprops.setProperty("swupdater.version.veltera", velteraVersion);
		swprops.setProperty("swupdater.directory.veltera",
				velteraInstallLocation + java.io.File.separator + "lib");
		swprops.setProperty("swupdater.directory.clean.veltera", "true");
		swprops.setProperty("swupdater.version.velteraNative", velteraVersion);
		String velteraNativeLocation;
		// Native libraries sit under bin on Windows and under native/lib elsewhere.
		if (OSValidator.isWindows())
			velteraNativeLocation = velteraInstallLocation + java.io.File.separator + "bin";
		else
			velteraNativeLocation = velteraInstallLocation + java.io.File.separator +
			"native" + java.io.File.separator + "lib";
		swprops.setProperty("swupdater.directory.velteraNative", velteraNativeLocation);
		swprops.setProperty("swupdater.directory.clean.velteraNative", "true");
		
		if (props != null) {
			swprops.putAll(props);
			// Any main class named in the properties is dropped, so the class to run comes only
			// from mainClass.
			swprops.remove("swupdater.mainclass");
		}

		sw.setConnectionTimeout(1000);
		sw.setLocalProperties(swprops);
		
		sw.start(null, null, false, false);
		sw.cleanDirectories();
		// After at least one successful update the file is rewritten. Only keys it already
		// contained are saved, each with its value now in swprops, the object passed to the
		// updater. Defaults set above are not added to the file.
		if (propFileName != null && sw.getSuccessfulUpdateCount() > 0) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(propFileName);
				Enumeration en = props.propertyNames();
				while (en.hasMoreElements()) {
					String p = (String) en.nextElement();
					String v = swprops.getProperty(p);
					if (v != null) {
						props.setProperty(p, v);
					}
				}
				props.store(out, "Automatically updated");
			} catch (IOException e) {
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
		// Runs the main class with -noupdate placed before the caller's arguments, e.g. {"a"}
		// becomes {"-noupdate","a"}. Returns true whenever this branch runs, even if the run
		// throws. Returns false when nothing was updated and no run was forced.
		if (forceRunMainClass || sw.getSuccessfulUpdateCount() > 0) {
			String[] swargs = new String[args.length + 1];
			swargs[0] = "-noupdate";
			System.arraycopy(args, 0, swargs, 1, args.length);
			try {
				sw.runMainClass(mainClass, swargs);
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a JVM argument list from the current JVM's input arguments followed by the tokens of
	 * .jvm_options. The -cp and -classpath flags, -Xdebug and -Xrunjdwp are dropped. The current
	 * -Xmx and -Xms (default 128m each) are held back and appended only when the options don't set
	 * their own. Example: running with -Xmx512m and options "-Xms64m" ends the list with -Xms64m,
	 * then -Xmx512m.
	 */
	public static List<String> getJVMArguments() {
		RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
		List<String> Return = new ArrayList<String>();
		String xmx = "-Xmx128m";
		String xms = "-Xms128m";
		String arg;
		if (mxbean != null) {
			for (java.util.Iterator it = mxbean.getInputArguments().iterator(); it
					.hasNext();) {
				arg = (String) it.next();
				if ("-cp".equals(arg) || "-classpath".equals(arg)
						|| "-Xdebug".equals(arg) || arg.startsWith("-Xrunjdwp"))
					continue;
				if (arg.startsWith("-Xmx")) {
					xmx = arg;
					continue;
				}
				if (arg.startsWith("-Xms")) {
					xms = arg;
					continue;
				}

				Return.add(arg);
			}
		}
		String jvmOpt = Config.getProperty(".jvm_options", null);
		boolean foundXmx = false, foundXms = false;
		if (jvmOpt != null) {
			StringTokenizer stn = new StringTokenizer(jvmOpt);
			while (stn.hasMoreTokens()) {
				arg = stn.nextToken();
				if ("-cp".equals(arg) || "-classpath".equals(arg))
					continue;
				if (arg.startsWith("-Xmx")) {
					foundXmx = true;
				} else if (arg.startsWith("-Xms")) {
					foundXms = true;
				}

				Return.add(arg);
			}
		}
		if (!foundXmx)
			Return.add(xmx);
		if (!foundXms)
			Return.add(xms);
		
		return Return;
	}
	/**
	 * Will return the Class of the given <code>name</code>. It will try to
	 * load the Class using the ContextClassLoader, and if the ContextLoader
	 * is unavailable it will load it using Class.forName.
	 * @param name class to retrieve.
	 *
	 * @return the class, never null
	 * @throws ClassNotFoundException If Class not found
	 */
	public static Class classForName(String name)
			throws ClassNotFoundException {
		// Any Throwable while reading the context loader is ignored and treated as no loader; both
		// paths initialize the class.
		ClassLoader cl = null;
		try
		{
			 cl = Thread.currentThread().getContextClassLoader();
		} catch (Throwable t) {}
		return (cl != null) ? Class.forName(name, true, cl) : Class.forName( name );
	}

	
	/**
	 * Uses the mode read once from veltera.upper_lower_method when the class loads.
	 */
	public static String toUpperCase(String str) {
		return toUpperCase(str, upper_lower_method);
	}

	/**
	 * Mode 2 maps each char on its own, so the result always has str's length. Any other value
	 * uses String.toUpperCase, which follows the default locale and can change the length, e.g.
	 * "ß" becomes "SS".
	 */
	public static String toUpperCase(String str, int ul_mth) {
		if (ul_mth == 2) {
			StringBuilder sb = new StringBuilder();
			char[] chars = str.toCharArray();
			for (char c : chars) {
				sb.append(Character.toUpperCase(c));
			}
			return sb.toString();
		} else {
			return str.toUpperCase();
		}
	}

	public static String toLowerCase(String str) {
		return toLowerCase(str, upper_lower_method);
	}

	/**
	 * Mode 2 maps char by char; other values use the locale-sensitive String.toLowerCase.
	 */
	public static String toLowerCase(String str, int ul_mth) {
		if (ul_mth == 2) {
			StringBuilder sb = new StringBuilder();
			char[] chars = str.toCharArray();
			for (char c : chars) {
				sb.append(Character.toLowerCase(c));
			}
			return sb.toString();
		} else {
			return str.toLowerCase();
		}
	}

	
	/**
	 * Delegates to the log method of the object returned by getd(true).
	 */
	public static void log(String str) {
		getd(true).log(str);
	}

	/**
	 * Reads the property on every call; the value is not cached.
	 */
	public static boolean mustExecuteDebugCode() {
		return Config.getProperty("veltera.use_for_debugging", false);
	}

	/**
	 * Adds only the Native marker interface to PicShort; both constructors pass every argument
	 * through.
	 */
	private static class PicShortBE extends PicShort implements Native {
		private static final long serialVersionUID = 123L;

		public PicShortBE(byte[] mem, int offs, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(mem, offs, il, dimSize, dim, name, pComma);

		}
		
		public PicShortBE(CobolVar parent, int offset, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(parent, offset, il, dimSize, dim, name, pComma);

		}
	}

	/**
	 * Adds only the Native marker interface to PicInt.
	 */
	private static class PicIntBE extends PicInt implements Native {
		private static final long serialVersionUID = 123L;

		public PicIntBE(byte[] mem, int offs, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(mem, offs, il, dimSize, dim, name, pComma);

		}
		
		public PicIntBE(CobolVar parent, int offset, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(parent, offset, il, dimSize, dim, name, pComma);

		}
	}

	/**
	 * Adds only the Native marker interface to PicLong.
	 */
	private static class PicLongBE extends PicLong implements Native {
		private static final long serialVersionUID = 123L;

		public PicLongBE(byte[] mem, int offs, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(mem, offs, il, dimSize, dim, name, pComma);

		}
		
		public PicLongBE(CobolVar parent, int offset, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(parent, offset, il, dimSize, dim, name, pComma);

		}
	}

	/**
	 * Needs an accessible no-argument constructor; the instance is created only to be described.
	 */
	public static String info(Class clazz) throws InstantiationException, IllegalAccessException {
		return info(clazz.newInstance());
	}

	/**
	 * Describes a compiled class: the path of its .class resource, then, for VelteraClass
	 * instances, the build it was compiled with, the minimum build required, a debug marker, its
	 * compile flags, its included resources in sorted order and its compile time. Any part that
	 * throws while being read is left out of the text.
	 */
	public static String info(Object obj) {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);

		String prg = null;
		Class clazz = obj.getClass();
		Class velteraDebugger = null;
		try {
			velteraDebugger = Class.forName("com.veltera.debugger.VelteraDebugger");
		} catch (Exception ex) {}
		String fileName;
		// The simple name plus .class is resolved against the class's own package, giving the
		// location of the loaded class file.
		int idx = clazz.getName().lastIndexOf('.');
		
		if (idx >= 0) {
			fileName = clazz.getName().substring(idx + 1) + ".class";
		} else {
			fileName = clazz.getName() + ".class";
		}
		URL url = clazz.getResource(fileName);
		prg = url.getFile();
		if (obj instanceof VelteraClass) {
			VelteraClass ic = (VelteraClass) obj;
			int requiredVersion = ic.velteraRequired();
			out.print(prg + ": compiled with velteRa build #" + ic.velteraVersion()
			          + ", minimum required #" + requiredVersion
			          + (velteraDebugger != null && velteraDebugger.isAssignableFrom(clazz) ? ", debug " : ""));
			Field cf;
			String v[];
			try {
				// Element 0 of the flags array is skipped, matching how checkCompileFlags treats
				// it.
				if ((cf = obj.getClass().getField("$comp_flags$")) != null
						&& (v = (String[]) cf.get(obj)) != null) {
					out.println();
					out.print("Compile flags:");
					for (int j = 1; j < v.length; j++) {
						out.print(" ");
						out.print(v[j]);
					}
				}
			} catch (Exception ex) {
			}
			
			InputStream is = null;
			try {
				is = url.openStream();
				// The class file is read again as a stream and parsed for its included resources
				// and timestamp.
				SMAPReader sr = new SMAPReader(is);
				Map<String, byte[]> copyResources = sr.getCopyResources();
				if (copyResources != null && copyResources.size() > 0) {
					out.println();
					out.print("Included resources:");
					TreeSet<String> ts = new TreeSet<String>(copyResources.keySet());
					for (String fn: ts) {
						out.println();
						out.print("   " + fn);
					}
				}
				long timestamp = sr.getTimestamp();
				// A timestamp of zero or less is not printed.
				if (timestamp > 0) {
					out.println();
					out.print("Compiled on: " + DateFormat
							.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.ENGLISH)
							.format(new Date(timestamp)));
				}
			} catch (Exception ex) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// Objects that are not VelteraClass get only their path.
			out.print(prg + ": Unknown file type");
		}
		out.close();
		return sw.toString();
	}
	
}
