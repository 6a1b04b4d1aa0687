package com.veltera.rts;

/**
 * Environment data to release when its VelteraSystem environment is destroyed.
 */
public interface Finalizable {
	void myFinalize();
}
