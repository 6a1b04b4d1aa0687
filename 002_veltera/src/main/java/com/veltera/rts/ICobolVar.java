/*
 * Gives the other packages one type for a data item, with no dependence on its implementation:
 * each set overload returns a boolean and takes a String, bytes (whole, or a range with a filling
 * flag), an int or a CobolNum; other methods convert to String and each Java primitive, compare,
 * copy, and walk children, redefines, parent and indexed elements by an int or an int array.
 */
package com.veltera.rts;

import com.veltera.types.CobolNum;

import java.util.Enumeration;

/** The view of a data item that rts, io and the debugger use; implemented by types.CobolVar. */
public interface ICobolVar {
	ICobolVar xmlClone();

	int compareTo(CobolNum cn);

	String basicToString();

	int compare(ICobolVar cv);

	byte[] getBytes();

	Enumeration getChildren();

	Enumeration getRedefines();

	int[] getDimensions();

	int getLastDimension();

	int getDynamicCapacity(int[] idxs, boolean recur);

	ICobolVar getIParent();

	IXMLAttributes getIXMLAttributes();

	int getLength();

	int getMemoryLength();

	int getOffset();

	int length();

	String getName();

	void initialize(int[] categories, ICobolVar[] src, boolean withFiller);

	ICobolVar intIAt(int idx);

	ICobolVar intIAt(int[] idxs);

	ICobolVar intICopy();

	ICobolVar intISub(int start);

	boolean isDecimalPointComma();

	boolean isFinal();

	boolean isInDynamicTable();

	ICobolVar moveTo(ICobolVar cv);

	boolean set(String s);

	boolean set(byte[] b);

	boolean set(int i);

	boolean set(CobolNum cn);

	boolean set(byte[] src, int srcStart, int srcLen, boolean filling);

	boolean setUsingMaxLen(byte[] src);

	void setValue(ICobolVar src);

	String toStringNoGui();

	byte tobyte();

	char tochar();

	short toshort();

	int toint();

	long tolong();

	float tofloat();

	double todouble();
}
