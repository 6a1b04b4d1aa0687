package com.veltera.debugger;

/**
 * A position in a COBOL program: line, source file and program.
 */
public interface CobolRef {
	int lineNo();

	String filename();

	String progname();

	int getFileIndex();
}
