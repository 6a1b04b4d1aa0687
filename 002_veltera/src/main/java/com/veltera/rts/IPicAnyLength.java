package com.veltera.rts;

/** Marker: ANY LENGTH item. */
public interface IPicAnyLength {
}
