/*
 * Three kinds of cached data: header, index and record.
 */
package com.cymevel.vision4j.file.internals;

public enum CacheDataType {
    HEADER, INDEX, RECORD
}
