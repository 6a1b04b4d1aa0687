/*
 * Getters for a paragraph's name, method name, line, file index, number and flags.
 */
package com.veltera.interfaces.debugger;

public interface IDebugParagraphExtension {
	String getParagraphName();

	String getMethodName();

	int getLineNumber();

	int getFileIndex();

	boolean isInDeclaratives();

	boolean isSection();

	int getParagraphNumber();
}
