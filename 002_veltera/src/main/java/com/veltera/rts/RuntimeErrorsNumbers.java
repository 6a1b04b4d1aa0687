package com.veltera.rts;

/**
 * Implemented by the classes that raise numbered runtime errors.
 */
public interface RuntimeErrorsNumbers {
}
