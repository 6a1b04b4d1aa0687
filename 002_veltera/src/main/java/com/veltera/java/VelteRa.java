package com.veltera.java;

import com.veltera.rts.VelteraCall;

/**
 * An empty program: stands for the caller of a thread started from Java.
 */
public class VelteRa implements VelteraCall {
	public Object call(Object[] argv) {
		return null;
	}

	public void perform(int begin, int end) {
	}

	public void finalize() {
	}
}
