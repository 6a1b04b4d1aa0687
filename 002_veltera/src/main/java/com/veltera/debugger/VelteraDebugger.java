package com.veltera.debugger;

/**
 * Marks a program class compiled with debugging information.
 */
public interface VelteraDebugger {
}
