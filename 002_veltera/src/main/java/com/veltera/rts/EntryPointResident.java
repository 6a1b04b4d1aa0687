package com.veltera.rts;

/**
 * An ENTRY point of a resident program.
 */
public class EntryPointResident extends EntryPoint {
	public EntryPointResident(WithEntryPoints call, int index) {
		super(call, index);
	}
}
