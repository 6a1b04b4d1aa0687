package com.veltera.rts;

/** Marker: numeric item with a configurable sign encoding. */
public interface SignEncOpt {
}
