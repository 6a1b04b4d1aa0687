package com.veltera.rts;

/**
 * A thread group whose run units end by kill(exit code) instead of System.exit.
 */
public abstract class AsKill extends ThreadGroup {
	public AsKill(String name) {
		super(name);
	}

	public abstract void kill(int exitCode);
}
