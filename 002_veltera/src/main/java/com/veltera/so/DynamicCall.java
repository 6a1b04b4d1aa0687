package com.veltera.so;

import com.veltera.rts.VelteraCall;
import com.veltera.rts.VelteraRuntimeException;

/**
 * CALL of a routine in a shared library. This runtime loads no native libraries, so call and
 * openAndLoad fail with VelteraRuntimeException and CALL goes on to the Java class.
 */
public class DynamicCall implements VelteraCall {
	private final String name;

	public DynamicCall(String name, int callConvention) {
		this.name = name;
	}

	public Object call(Object[] argv) {
		throw new VelteraRuntimeException(2, name + " (no native libraries)");
	}

	public Object openAndLoad(Object[] argv) {
		throw new VelteraRuntimeException(2, name + " (no native libraries)");
	}

	/** Unloads a library; answers the call names to drop, one a line: none here. */
	public static String unload(String name) {
		return "";
	}

	public void perform(int begin, int end) {
	}

	public void finalize() {
	}
}
