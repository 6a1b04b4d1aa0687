package com.veltera.rts;

/** Marker: DBCS (PIC G) item. */
public interface IPicG {
}
