/*
 * Wraps an NIO FileLock with the segment and position where it starts, its byte length, and
 * whether it is held for the program, for a transaction or for both. extend attaches a second
 * FileLock and adds its size. release frees both locks and returns false if releasing throws
 * IOException. The start address is fixed at the position of the first lock.
 */
package com.cymevel.vision4j.file.internals;

import java.io.IOException;
import java.nio.channels.FileLock;

public class Lock{
    private final FileLock instance;
    private FileLock extenderInstance;
    private final FileAddress address;
    private long size;
    private LockType type;

    public boolean isProgramLock() {
        return type == LockType.PROGRAM || type == LockType.PROGRAM_AND_TRANSACTION;
    }

    public boolean isTransactionLock() {
        return type == LockType.TRANSACTION || type == LockType.PROGRAM_AND_TRANSACTION;
    }

    /**
     * Merges a new kind into the current one. null clears it, the first non-null kind is taken as
     * it is, and any different kind after that gives PROGRAM_AND_TRANSACTION, which then stays
     * until cleared. Example: PROGRAM followed by TRANSACTION yields PROGRAM_AND_TRANSACTION.
     */
    public void updateType(LockType type) {
        if (type == null) {
            this.type = null;
        } else if (this.type == null) {
            this.type = type;
        } else if (type != this.type) {
            this.type = LockType.PROGRAM_AND_TRANSACTION;
        }
    }

    public void extend(FileLock extenderInstance) {
        this.extenderInstance = extenderInstance;
        // Recomputes the size from the first lock plus this one, so a second call to extend
        // replaces the earlier extender instead of adding to it.
        this.size = instance.size() + extenderInstance.size();
    }

    public boolean release() {
        try {
            // If this first release throws, the extender is not released.
            instance.release();
            if (extenderInstance != null) {
                extenderInstance.release();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Lock(int segment, FileLock instance, LockType type) {
        this.instance = instance;
        this.address = new FileAddress(segment, instance.position());
        this.size = instance.size();
        this.type = type;
    }

    public Lock(int segment, FileLock instance) {
        this(segment, instance, LockType.PROGRAM);
    }

    @Override
    public String toString() {
        return "address: ("+ address +"), size: " + size;
    }

    public FileAddress getAddress() {
        return address;
    }

    public long getSize() {
        return size;
    }

    public LockType getType() {
        return type;
    }
}
