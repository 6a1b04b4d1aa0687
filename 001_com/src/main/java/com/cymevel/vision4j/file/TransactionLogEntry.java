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

    void setPrev(TransactionLogEntry prev) { this.prev = prev; }
}
