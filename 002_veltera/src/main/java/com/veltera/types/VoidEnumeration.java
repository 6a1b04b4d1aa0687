/*
 * An Enumeration that is always empty: hasMoreElements answers false and nextElement always
 * throws.
 */
package com.veltera.types;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** An Enumeration with no elements. */
public class VoidEnumeration implements Enumeration {
	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		throw new NoSuchElementException();
	}
}
