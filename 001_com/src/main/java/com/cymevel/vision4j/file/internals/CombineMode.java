/*
 * Four combine modes: NONE, LEFT, RIGHT and ERROR.
 */
package com.cymevel.vision4j.file.internals;

public enum CombineMode {
    NONE, LEFT, RIGHT, ERROR
}
