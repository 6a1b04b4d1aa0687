/*
 * Lock kinds: per program, per transaction, or both together.
 */
package com.cymevel.vision4j.file.internals;

public enum LockType {
    PROGRAM, TRANSACTION, PROGRAM_AND_TRANSACTION
}
