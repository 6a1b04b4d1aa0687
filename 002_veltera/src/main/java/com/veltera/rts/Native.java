package com.veltera.rts;

/** Marker: native (machine byte order) binary item. */
public interface Native {
}
