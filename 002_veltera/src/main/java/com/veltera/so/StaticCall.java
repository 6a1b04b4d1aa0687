package com.veltera.so;

import com.veltera.rts.VelteraCall;
import com.veltera.rts.VelteraRuntimeException;

/**
 * CALL of a routine linked into the runtime's native part. This runtime has no native part, so
 * the call fails with VelteraRuntimeException and CALL goes on to the Java class.
 */
public class StaticCall implements VelteraCall {
	private final String name;

	public StaticCall(String name) {
		this.name = name;
	}

	public Object call(Object[] argv) {
		throw new VelteraRuntimeException(2, name + " (no native static routines)");
	}

	public void perform(int begin, int end) {
	}

	public void finalize() {
	}
}
