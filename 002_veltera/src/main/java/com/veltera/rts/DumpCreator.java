/*
 * Builds a text report of runtime state for getDumpInfo, but only when dumping is enabled in the
 * configuration. dump takes the program from the first stack trace element and looks up its live
 * instance in the CallManager. It writes the program, the arguments, the runtime and Java
 * versions, and the loaded program names. It then asks each non-final top-level CobolVar field of
 * that instance to dump itself into the same buffer, which each enabled call replaces.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * This is the creator of the dump of the runtime system which is generated when
 * an exception (fatal or not) occurs during the program execution.
 */
public class DumpCreator implements IDumpCreator {
	private StringBuffer dumpInfo;
    
	public DumpCreator() {
	}
	/* (non-Javadoc)
	 * @see com.veltera.rts.IDumpCreator#dump(com.veltera.rts.VelteraStackTraceElement)
	 */
	public void dump(VelteraStackTraceElement[] stackTrace) {
		// With the property off, nothing is built and getDumpInfo keeps returning an earlier
		// report, or null.
		if (!Config.getProperty(".exception.dump", false)) {
			return;
		}
		CallManager calls = Factory.getCalls();
		String eol = System.getProperty("line.separator", "\n");
		dumpInfo = new StringBuffer();
		dumpInfo.append("=== Dump created: ");
		dumpInfo.append(new Date());
		dumpInfo.append(eol);
		if (stackTrace != null && stackTrace.length > 0) {
			Class     classToDump = stackTrace[0].clazz;
			// The key is the declaring class name; a missing entry gives null, which isInstance
			// rejects.
			Object    objectToDump = calls.get(stackTrace[0].declaringClass);
			if (!classToDump.isInstance(objectToDump)) // an INITIAL program is kept as its Class
				objectToDump = null;
			dumpInfo.append("=== Program: ");
			dumpInfo.append(classToDump.getName());
			if (objectToDump instanceof VelteraClass) {
				dumpInfo.append(", compiled: ");
				dumpInfo.append(((VelteraClass)objectToDump).velteraVersion());
				dumpInfo.append(", requires: ");
				dumpInfo.append(((VelteraClass)objectToDump).velteraRequired());
			}
			dumpInfo.append(eol);
			dumpInfo.append("=== Command line arguments: ");
			String[] gArgs = Factory.get().gArgs;
			if (gArgs != null) {
				// Each argument is followed by a space, so the arguments a and b are written as "a
				// b ".
				for (int i = 0; i < gArgs.length; i++) {
					dumpInfo.append(gArgs[i]);
					dumpInfo.append(' ');
				}
			}
			dumpInfo.append(eol);
			dumpInfo.append("=== velteRa Version: ");
			dumpInfo.append(Version.getVersion());
			dumpInfo.append(eol);
			dumpInfo.append("=== Java version: ");
			dumpInfo.append(System.getProperty("java.version"));
			dumpInfo.append(" ");
			dumpInfo.append(System.getProperty("java.vendor"));
			dumpInfo.append(eol);
			dumpInfo.append("=== Current loaded programs ===");
			dumpInfo.append(eol);
			for (String k : calls.keySet()) {
				dumpInfo.append(" ");
				dumpInfo.append(k);
				dumpInfo.append(eol);
			}
			dumpInfo.append("=== Memory dump ===");
			dumpInfo.append(eol);
			// Without a live instance, the memory section stays empty.
			if (objectToDump != null) {
				Field[] fields = classToDump.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					if (CobolVar.class.isAssignableFrom(fields[i].getType())) {
						try {
							fields[i].setAccessible(true);
							CobolVar obj = (CobolVar)fields[i].get(objectToDump);
							if (!obj.isFinal() && obj.getParent() == null) { // only non-final top-level items
								try {
									obj.dump(dumpInfo, eol);
								} catch (Throwable ex) {
									// A failing item is reported on standard output, and the loop
									// goes on to the next field.
									System.out.println(""+fields[i].getName()+","+ex);
								}
							}
						} catch (IllegalAccessException ex){
							// When reflection cannot read the field, a placeholder line replaces
							// its contents.
							dumpInfo.append(fields[i].getName());
							dumpInfo.append("(informations unavailable)");
							dumpInfo.append(eol);
						}
					}
				}
			}
		} else {
			dumpInfo.append("!!! NO INFORMATION AVAILABLE !");
			dumpInfo.append(eol);
		}
	}

	/* (non-Javadoc)
	 * @see com.veltera.rts.IDumpCreator#getDumpInfo()
	 */
	public String getDumpInfo() {
		return dumpInfo != null ? dumpInfo.toString() : null;
	}
}
