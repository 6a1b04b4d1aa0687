package com.veltera.rts;

/** One COBOL frame of an error: program, paragraph and source line. */
public class VelteraStackTraceElement {
	/** the program class */
	public final Class clazz;
	/** the Java class name of the frame, the key of the program in the CallManager */
	public final String declaringClass;
	/** the program name */
	public final String name;
	public final String methodName;
	public final String fileName;
	public final int lineNumber;

	public VelteraStackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber, Class clazz) {
		this(declaringClass, methodName, fileName, lineNumber, clazz, clazz.getName());
	}

	public VelteraStackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber, Class clazz, String name) {
		this.declaringClass = declaringClass;
		this.methodName = methodName;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.clazz = clazz;
		int i = name.lastIndexOf('.');
		this.name = name.substring(i + 1);
	}

	/** PROGRAM.paragraph(file:line), or (Unknown Source) without source information */
	@Override
	public String toString() {
		return name + "." + methodName + (fileName != null ? "(" + fileName + ":" + lineNumber + ")" : "(Unknown Source)");
	}
}
