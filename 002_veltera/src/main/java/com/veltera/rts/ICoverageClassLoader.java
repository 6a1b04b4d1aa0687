package com.veltera.rts;

/**
 * A class loader that changes the classes it loads; it gives back their original bytes.
 */
public interface ICoverageClassLoader {
	byte[] getOriginalBytes(String className);
}
