package com.veltera.rts;

/**
 * A compiled class: the runtime version it was compiled for and the build it requires.
 */
public interface VelteraClass {
	int velteraVersion();

	int velteraRequired();
}
