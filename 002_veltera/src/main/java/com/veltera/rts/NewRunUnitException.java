package com.veltera.rts;

/**
 * Leaves the run unit for a new one (CALL PROGRAM, CHAIN) that runs call with argv.
 */
public class NewRunUnitException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient VelteraCall call;
	private final transient Object[] argv;

	public NewRunUnitException(VelteraCall call, Object[] argv) {
		this.call = call;
		this.argv = argv;
	}

	public VelteraCall getCall() {
		return call;
	}

	public Object[] getArgv() {
		return argv;
	}
}
