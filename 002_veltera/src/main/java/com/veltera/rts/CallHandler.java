package com.veltera.rts;

/**
 * Hooks run around CALL and CANCEL (class named by veltera.call_cancel.hook); a false answer from
 * a before-cancel hook vetoes the cancel.
 */
public interface CallHandler {
	void beforeCall(VelteraCall call, Object[] argv);

	void afterCall(VelteraCall call, Object[] argv);

	boolean beforeCancel(VelteraCall call);

	void afterCancel(VelteraCall call);

	boolean beforeCancelAll();

	void afterCancelAll();
}
