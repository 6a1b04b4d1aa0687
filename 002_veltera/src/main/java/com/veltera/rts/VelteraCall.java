package com.veltera.rts;

/**
 * A program: CALL runs call(argv) with the USING arguments, CANCEL and STOP RUN run finalize().
 */
public interface VelteraCall {
	Object call(Object[] argv);

	void perform(int begin, int end);

	void finalize();
}
