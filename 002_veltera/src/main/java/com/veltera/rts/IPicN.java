package com.veltera.rts;

/** Marker: national (PIC N) item. */
public interface IPicN {
}
