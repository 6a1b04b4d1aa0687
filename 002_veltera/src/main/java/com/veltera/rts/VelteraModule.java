package com.veltera.rts;

/**
 * Marks the classes of a program's code that are not the program class itself.
 */
public interface VelteraModule {
}
