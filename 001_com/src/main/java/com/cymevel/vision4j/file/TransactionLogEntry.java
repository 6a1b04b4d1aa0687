/*
 * Holds one logged operation: a type, a file id, the record bytes and a size, all fixed at
 * construction, plus a prev link that chains entries backward. The record array is stored as
 * given.
 */
package com.cymevel.vision4j.file;

public class TransactionLogEntry {
    private final int type;
    private final int fileId;
    private final byte[] record;
    private final int size;
    private TransactionLogEntry prev;

    public TransactionLogEntry(int type, int fileId, byte[] record, int size) {
        this.type = type;
        this.fileId = fileId;
        this.record = record;
        this.size = size;
    }

    /**
     * Package-private, so only code in this package links entries; a new entry's prev stays null
     * until it is set here.
     */
    void setPrev(TransactionLogEntry prev) { this.prev = prev; }

    public int getType() { return type; }

    public int getFileId() { return fileId; }

    public byte[] getRecord() { return record; }

    public int getSize() { return size; }

    /** The entry logged before this one, or null. */
    public TransactionLogEntry getPrev() { return prev; }
}
