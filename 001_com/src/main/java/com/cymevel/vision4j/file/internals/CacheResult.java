/*
 * Three cache outcomes, from NONE through PARTIAL to FULL.
 */
package com.cymevel.vision4j.file.internals;

public enum CacheResult {
    NONE, PARTIAL, FULL
}
