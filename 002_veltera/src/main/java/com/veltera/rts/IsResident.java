package com.veltera.rts;

/**
 * Marks a program that CANCEL leaves loaded.
 */
public interface IsResident {
}
