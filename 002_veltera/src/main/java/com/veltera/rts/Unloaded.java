package com.veltera.rts;

/**
 * Stands for a class of a stack trace that can no longer be loaded.
 */
public final class Unloaded {
	private Unloaded() {
	}
}
