package com.veltera.rts;

/**
 * An ENTRY point of a loaded program, registered under the entry's name.
 */
public class EntryPoint implements VelteraCall {
	private final WithEntryPoints call;
	protected final int index;

	public EntryPoint(WithEntryPoints call, int index) {
		this.call = call;
		this.index = index;
	}

	public WithEntryPoints getCall() {
		return call;
	}

	public Object call(Object[] argv) {
		return getCall().call(index, argv);
	}

	public void perform(int begin, int end) {
		getCall().perform(begin, end);
	}

	/** CANCEL of an entry point has no effect. */
	public void finalize() {
	}
}
