/*
 * Records the write, rewrite and delete operations of a transaction as a chain of entries linked
 * backward from the newest, which getLast returns, and keeps the file ids whose close was put off.
 * Each entry holds its own copy of the first size bytes of the record, so later changes to the
 * caller's buffer do not reach the log. clear drops the chain and the postponed list together.
 * nestedIndex is a public counter, and inTransaction reports true while it is above zero.
 */
package com.cymevel.vision4j.file;

import java.util.ArrayList;
import java.util.Arrays;

public class TransactionLog {
    public final static int WRITE = 0;
    public final static int REWRITE = 1;
    public final static int DELETE = 2;

    public int nestedIndex;
    private TransactionLogEntry last;
    private ArrayList<Integer> postponedCloseList;

    public boolean inTransaction() {
        return nestedIndex > 0;
    }

    public TransactionLogEntry getLast() {
        return last;
    }

    /**
     * Returns a new int array each time, in the order the ids were postponed, with any duplicates
     * included; changing the array does not change the list.
     */
    public int[] getPostponedCloseList() {
        return postponedCloseList.stream().mapToInt(Integer::intValue).toArray();
    }

    public TransactionLog() {
        this.postponedCloseList = new ArrayList<>();
    }

    public void init() {

    }

    public void clear() {
        last = null;
        postponedCloseList.clear();
    }

    private void add(TransactionLogEntry entry) {
        if (last != null) {
            // Links the new entry to the previous newest one, so the first entry after
            // construction or clear is left unlinked.
            entry.setPrev(last);
        }
        last = entry;
    }

    public void rewrite(int fileId, byte[] record, int size) {
        add(new TransactionLogEntry(REWRITE, fileId, Arrays.copyOf(record, size), size));
    }

    public void write(int fileId, byte[] record, int size) {
        add(new TransactionLogEntry(WRITE, fileId, Arrays.copyOf(record, size), size));
    }

    public void delete(int fileId, byte[] record, int size) {
        add(new TransactionLogEntry(DELETE, fileId, Arrays.copyOf(record, size), size));
    }

    public void postponedClose(int fileId) {
        postponedCloseList.add(fileId);
    }
}
