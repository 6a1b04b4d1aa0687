package com.veltera.rts;

/** Marker: a COBOL value. */
public interface CobValue {
}
