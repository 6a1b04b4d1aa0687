/*
 * Wraps a Throwable and rebuilds its Java stack as a list of COBOL-level frames for error reports.
 * Unless ".exception.java" is set, the constructor loads each frame's class and reads its SMAP
 * data to map Java lines to COBOL source lines. It keeps frames of VelteraCall or VelteraModule
 * classes and of classes that fail to load, and keeps plain Java frames above the first such frame
 * as a separate top trace. With ".exception.java" set and message mode 3, it only records the
 * first qualifying class name. getName, toString and printStackTrace read these results and fall
 * back to the plain exception when stackTrace is null.
 */
package com.veltera.rts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class LayoutExceptionCobol {
	public static final String	eol		= System.getProperty("line.separator", "\n");
	private Throwable			exc;
	private String				javaName;
	private VelteraStackTraceElement[]	stackTrace; // contiene le chiamate cobol
	private StackTraceElement[]			javaTopTrace; // contiene la "testa" di chiamate java
	private String				msg;
	private final IDumpCreator	dumpCreator;
	/**
	 * Set to true once any frame's class yields a SMAP reader whose isOk() is true.
	 */
	private boolean				SMAPInfo;
	/**
	 * Per-class cache entry, so repeated frames from one class are loaded and parsed once; smap
	 * stays null when no class bytes are found.
	 */
	private static class ClassAndSmap {
		Class clazz;
		SMAPReader smap;
		
	}
	/**
	 * Accepts anything Double.parseDouble parses, such as "42" or "1e3"; such messages get the
	 * exception class name added.
	 */
	static boolean isNumber(String msg) {
		try {
			Double.parseDouble(msg);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public LayoutExceptionCobol(Throwable e) {
		this(e, null);
	}

	public LayoutExceptionCobol(Throwable e, IDumpCreator dumpCreator) {
		this.dumpCreator = dumpCreator;
		exc = e;
		msg = e.getLocalizedMessage();
		// For example, an IOException with message "42" becomes "java.io.IOException caught!
		// (42)", and a null message gives "... caught! (null)".
		if (msg == null || msg.length() == 0 || isNumber(msg)) {
			msg = e.getClass().getName()+" caught! ("+msg+")";
		}
		if (!Config.getProperty(".exception.java", false)) {
			Map<String, ClassAndSmap> classes = new HashMap<String, ClassAndSmap>();			
			// Construct the VelteraStackTraceElement list
			try {
				StackTraceElement[] st = e.getStackTrace();
				Vector cobSt = new Vector();
				Vector javaSt = new Vector();
				boolean foundCobol = false;
				CallLoader ld = Factory.getLoader();
				for (int i = 0; i < st.length; i++) {
					String s = st[i].getClassName();
					ClassAndSmap cas;
					if ((cas = classes.get(s)) == null) {
						cas = new ClassAndSmap();
						try {				
							if (ld != null) {
								// The trace level is forced to 0 while loading and restored in
								// finally, even when loading throws.
								int traceLevel = Config.getProperty(
										".tracelevel", 0);
								try {
									Config.setProperty(".tracelevel", "0");
									cas.clazz = ld.loadClass(s);
								} catch (ClassNotFoundException cnfe) {
									cas.clazz = Class.forName(s);
								} finally {
									Config.setProperty(".tracelevel",
											Integer.toString(traceLevel));
								}
							} else {
								cas.clazz = Factory.classForName(s);
							}
						} catch (NoClassDefFoundError err) {
							cas.clazz = Unloaded.class;
						} catch (ClassNotFoundException err) {
							cas.clazz = Unloaded.class;
						}
						InputStream is;
						// For classes from a coverage loader, SMAP data is read from the bytes
						// that loader returns as original; a null result leaves no SMAP.
						if (cas.clazz.getClassLoader() instanceof ICoverageClassLoader) {
							byte[] bytes = ((ICoverageClassLoader) cas.clazz
									.getClassLoader()).getOriginalBytes(cas.clazz
									.getName());
							if (bytes != null) {
								is = new ByteArrayInputStream(bytes);
							} else {
								is = null;
							}
						} else {
							// The resource name is the simple class name; for a VelteraModule the
							// part from '$' onward is cut, so "a.b.PROG$Inner" reads "PROG.class".
							String res = cas.clazz.getName();
							int j = res.lastIndexOf('.');
							if (j >= 0) {
								res = res.substring(j + 1, res.length());
							}
							if (VelteraModule.class.isAssignableFrom(cas.clazz)) {
								j = res.indexOf('$');
								if (j > 0) {
									res = res.substring(0, j);
								}
							}
							res += ".class";
							is = cas.clazz.getResourceAsStream(res);
						}
						if (is != null) {
							try {
								cas.smap = new SMAPReader(is);
							} catch (IOException ioe) {}
						}
						classes.put(s, cas);
					}
					if (cas.smap != null && cas.smap.isOk() ) {					
						SMAPReader.CobolInfo ci = cas.smap.getLineInfo(st[i].getLineNumber());
						SMAPInfo = true;
						foundCobol = true;
						if (VelteraCall.class.isAssignableFrom(cas.clazz) || VelteraModule.class.isAssignableFrom(cas.clazz)) {
							String mthd = st[i].getMethodName();
							char firstChar = mthd.charAt(0);
							// Only methods whose name starts with '_' or an uppercase letter
							// become COBOL frames; other methods of these classes are dropped.
							if (firstChar == '_' || Character.isUpperCase(firstChar)) {
								cobSt.addElement(new VelteraStackTraceElement(st[i]
															.getClassName(), st[i]
															.getMethodName(), ci.fileName, ci.line,
															cas.clazz));
							}		
						}	
					}else if (Unloaded.class == cas.clazz) {
						foundCobol = true;
						String mthd = st[i].getMethodName();
						cobSt.addElement(new VelteraStackTraceElement(st[i]
									.getClassName(), mthd, null, 0, cas.clazz, s));
					} else if (VelteraCall.class.isAssignableFrom(cas.clazz)
							|| VelteraModule.class.isAssignableFrom(cas.clazz)) {
						foundCobol = true;
						String mthd = st[i].getMethodName();
						char firstChar = mthd.charAt(0);
						if (firstChar == '_' || Character.isUpperCase(firstChar)) {
							cobSt.addElement(new VelteraStackTraceElement(st[i]
									.getClassName(), mthd, null, 0, cas.clazz));
						}
					} else if (!foundCobol) {
						javaSt.addElement(st[i]);
					}
				}
				stackTrace = new VelteraStackTraceElement[cobSt.size()];
				for (int i = 0; i < stackTrace.length; ++i) {
					stackTrace[i] = (VelteraStackTraceElement) cobSt.elementAt(i);
				}
				javaTopTrace = new StackTraceElement[javaSt.size()];
				for (int i = 0; i < javaTopTrace.length; ++i) {
					javaTopTrace[i] = (StackTraceElement) javaSt.elementAt(i);
				}				
				if (dumpCreator != null) {
					dumpCreator.dump(stackTrace);
				}
			} catch (Throwable ex) {
				System.out.println(ex);
			}
		} else if (Config.getProperty(".exception.message", 0) == 3
				|| Config.getProperty(".exception_message", ".display_message", 0) 
					== 3) {
			Map<String, Class> classes = new HashMap<String, Class>();			
			try {
				StackTraceElement[] st = e.getStackTrace();
				CallLoader ld = Factory.getLoader();
				for (int i = 0; i < st.length; i++) {
					String s = st[i].getClassName();
					Class clazz;
					if ((clazz = classes.get(s)) == null) {
						try {
							if (ld != null) {
								int traceLevel = Config.getProperty(".tracelevel", 0);
								try {
									Config.setProperty(".tracelevel",  "0");
									clazz = ld.loadClass(s);
								} catch (ClassNotFoundException cnfe) {
									clazz = Class.forName(s);
								} finally {
									Config.setProperty(".tracelevel",
											Integer.toString(traceLevel));
								}
							} else {
								clazz = Factory.classForName(s);
							}
						} catch (NoClassDefFoundError err) {
							clazz = Unloaded.class;
						} catch (ClassNotFoundException err) {
							clazz = Unloaded.class;
						}
						classes.put(s, clazz);
					}
					if (VelteraCall.class.isAssignableFrom(clazz) || VelteraModule.class.isAssignableFrom(clazz)) {
						String mthd = st[i].getMethodName();
						char firstChar = mthd.charAt(0);
						if (firstChar == '_' || Character.isUpperCase(firstChar)) {
							javaName = clazz.getName();							
							// Stops at the innermost qualifying frame; stackTrace stays null in
							// this mode.
							return;
						}
					}
				}
			} catch (Throwable ex) {
				System.out.println(ex);
			}
		}
	}
	/**
	 * Prefers the first COBOL frame's name, then javaName, then the literal "ads-dump".
	 */
	public String getName() {
		if (stackTrace != null && stackTrace.length > 0) {
			return stackTrace[0].name;
		} else if (javaName != null) {
			return javaName;
		} else {
			return "ads-dump";
		}
	}

	public String getLocalizedMessage() {
		return msg;
	}

	/**
	 * The writer is not used; the result is the message plus "  in " and the first COBOL frame, if
	 * any.
	 */
	public String toString(PrintWriter pw) {
		if (stackTrace == null) {
			return exc.toString();
		}
		StringBuffer sb = new StringBuffer();
		sb.append(msg);
		if (stackTrace.length > 0) {
			sb.append("  in ");
			sb.append(stackTrace[0].toString());
		}
		return sb.toString();
	}

	/**
	 * Writes the message, the first frame after "  in ", each further frame indented by five
	 * spaces, and then the Java top frames in parentheses under "(Top of stack)". Output goes to
	 * pw, or to System.err when pw is null.
	 */
	public void printStackTrace(PrintWriter pw) {
		if (stackTrace == null) {
			if (pw != null) {
				exc.printStackTrace(pw);
			} else {
				exc.printStackTrace();
			}
			return;
		}
		String msg = this.msg;
		StringBuffer sb = new StringBuffer();
		sb.append(msg);
		sb.append(eol);
		if (stackTrace.length > 0) {
			sb.append("  in ");
			sb.append(stackTrace[0].toString());
			sb.append(eol);
			for (int i = 1; i < stackTrace.length; i++) {
				sb.append("     ");
				sb.append(stackTrace[i].toString());
				sb.append(eol);
			}
		}	
		if (javaTopTrace != null && javaTopTrace.length > 0) {
			sb.append("(Top of stack)");
			sb.append(eol);
			for (int i = 0; i < javaTopTrace.length; i++) {
				sb.append("   (");
				sb.append(javaTopTrace[i].toString());
				sb.append(")");
				sb.append(eol);
			}
		}			
		String dumpInfo;
		// Dump text is appended only when a creator exists and returns non-null info.
		if (dumpCreator != null && (dumpInfo = dumpCreator.getDumpInfo()) != null) {
			sb.append(dumpInfo);
		}
		if (pw != null) {
			pw.print(sb.toString());
		} else {
			System.err.print(sb.toString());
		}
	}
	
	public boolean hasSMAPInfo() {
		return SMAPInfo;
	}
}
