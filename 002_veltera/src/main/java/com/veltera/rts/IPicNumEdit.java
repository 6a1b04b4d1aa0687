package com.veltera.rts;

/** Marker: numeric-edited item. */
public interface IPicNumEdit {
}
