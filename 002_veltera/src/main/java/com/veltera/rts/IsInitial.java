package com.veltera.rts;

/**
 * Marks an INITIAL program: every CALL runs a fresh instance.
 */
public interface IsInitial {
}
