/*
 * Mutable header values of one record: size, used, a compression flag, a unique id, a status and
 * the address of the next deleted record.
 */
package com.cymevel.vision4j.file.internals;

public class RecordHeader {
    private int size;
    private int used;
    private boolean uncompressed;
    private long uniqueId;
    /**
     * Starts as NO_STATUS, so a fresh header's status is not null.
     */
    private RecordStatus status = RecordStatus.NO_STATUS;
    /**
     * Final with no setter: callers change the returned FileAddress in place.
     */
    private final FileAddress nextDeleted = new FileAddress();

    public int getSize() { return size; }

    public void setSize(int size) { this.size = size; }

    public int getUsed() { return used; }

    public void setUsed(int used) { this.used = used; }

    public boolean isUncompressed() { return uncompressed; }

    public void setUncompressed(boolean uncompressed) { this.uncompressed = uncompressed; }

    public long getUniqueId() { return uniqueId; }

    public void setUniqueId(long uniqueId) { this.uniqueId = uniqueId; }

    public RecordStatus getStatus() { return status; }

    public void setStatus(RecordStatus status) { this.status = status; }

    public FileAddress getNextDeleted() { return nextDeleted; }
}
