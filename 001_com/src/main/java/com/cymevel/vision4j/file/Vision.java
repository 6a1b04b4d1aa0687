/*
 * Provides the record-level operations on an indexed file: write, rewrite, delete, keyed read,
 * positioning with start, sequential next and previous, and unlock, all built on helpers inherited
 * from VisionBase. Each public method turns a file index into a File through fileTable, reports
 * failure through status errno plus a false or 0 result, and clears the read-next address cache
 * before working, except next, which reads it first. Changing operations take the header lock,
 * change the record and its key entries, call saveHeader, then release the header lock before
 * writing the transaction log. start positions a File's current key, and next and previous
 * continue from that key, the pointer state and the unique id stored in the same File, so the
 * File's state carries the position between calls.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.Block;
import com.cymevel.vision4j.file.internals.FileAddress;
import com.cymevel.vision4j.file.internals.FindKeyResult;
import com.cymevel.vision4j.file.internals.KeyEntry;
import com.cymevel.vision4j.file.internals.Lock;
import com.cymevel.vision4j.file.internals.LockType;
import com.cymevel.vision4j.file.internals.LogicalAttributes;
import com.cymevel.vision4j.file.internals.PointerState;
import com.cymevel.vision4j.file.internals.RecordHeader;

/**
 * <p>
 * Sets the methods to operate with a Vision file.
 * </p>
 */
public abstract class Vision extends VisionBase {

    /**
     * Keeps config and the shared file table for the methods below; every public method looks up
     * its File in that table and sets errno 1 when the index has no entry.
     */
    public Vision(Config config, FileTable fileTable) {
        super(config, fileTable);
    }

    /**
     * Appends a record and adds one key entry per key index. It returns false with errno 2 for a
     * bad length, and otherwise with whatever errno the failing helper set. A duplicate on an
     * index that allows duplicates still returns true, but leaves errno 101.
     */
    public boolean write(int fileIndex, byte[] record, int length, TransactionLog transactionLog) {
        File visionFile = fileTable.get(fileIndex);
        if (visionFile == null) {
            status.setErrno(1);
            return false;
        }
        // errno is cleared only after the index check, so a 101 set during key insertion is still
        // visible after a true return.
        status.setErrno(0);

        // Cached next() addresses were taken from a node before this insert; dropping them keeps a
        // later next() from using them.
        invalidateReadNextAddressesCache(visionFile);
        // Acquire write lock
        if (!lockHeader(visionFile, true, true, false)) {
            return false;
        }
        unlockRecord(visionFile);
        // F_NO_LOCK lives in the shared config; write resets it to 0 before touching records, the
        // same value rewrite restores after its own read.
        config.F_NO_LOCK = 0;

        // Determine the length of the record we write

        if (length == 0) {
            // A length of 0 means a full-size record, so with a maximum of 120 bytes the record is
            // written as 120 bytes; any nonzero length outside the min..max range is refused
            // before anything is written.
            length = visionFile.getLogicalAttributes().getMaxRecordSize();
        } else if (length > visionFile.getLogicalAttributes().getMaxRecordSize()
                || length < visionFile.getLogicalAttributes().getMinRecordSize()) {
            unlockHeader(visionFile, false);
            status.setErrno(2);
            return false;
        }

        // Write the actual record first
        FileAddress recordAddress = appendRecord(visionFile, record, length);
        // A zero address is how appendRecord reports failure; nothing else has changed yet, so
        // only the header lock needs releasing.
        if (recordAddress.isZero()) {
            unlockHeader(visionFile, false);
            return false;
        }

        boolean tlog = useTransactionLog(visionFile, transactionLog);
        if (tlog) {
            // With a transaction log the new record is locked as TRANSACTION; if that lock read
            // returns 0, the record just appended is deleted and the header saved before failing.
            if (getRecordWithLock(visionFile, null, recordAddress, null, LockType.TRANSACTION) == 0) {
                deleteRecord(visionFile, recordAddress);
                saveHeader(visionFile, true);
                unlockHeader(visionFile, false);
                return false;
            }
        }

        // One 252-byte buffer is reused for every key index; buildKey overwrites it on each pass.
        Block fullKey = new Block(252);
        LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        int n = logicalAttributes.getNumKeys();
        for (int i = 0; i < n; i++) {
            buildKey(visionFile, i, record, fullKey);

            boolean duplicates = logicalAttributes.getKey(i).isDuplicate();
            FileAddress address = recordAddress.copy();
            // Key entries store the record address with its offset flipped; the private read and
            // next's cache path flip it back before fetching the record.
            address.flipOffset();
            visionFile.setFoundExactMatch(false);
            // Indexes that allow duplicates get the file's next unique id, and others get 0. The
            // id is only incremented after the loop, so all keys of this record share one id.
            if (!addKey(visionFile, fullKey, address, duplicates ? visionFile.getNextUniqueId() : 0, duplicates)) {
                // On errno 6 the method returns at once, without removing earlier keys or the
                // appended record and without calling saveHeader.
                if (status.getErrno() == 6) {
                    unlockHeader(visionFile, false);
                    return false;
                }

                // Release the transaction lock taken on the new record
                if (tlog) {
                    unlockRecord(visionFile, recordAddress);
                }

                // Walk through all keys already inserted & delete them!
                for (i--; i >= 0; --i) {
                    buildKey(visionFile, i, record, fullKey);

                    duplicates = logicalAttributes.getKey(i).isDuplicate();
                    // getNextUniqueId has not been incremented yet, so it still equals the id each
                    // of these entries was added with.
                    deleteKey(visionFile, fullKey, duplicates ? visionFile.getNextUniqueId() : 0);
                }

                deleteRecord(visionFile, recordAddress);

                saveHeader(visionFile, true);
                unlockHeader(visionFile, false);
                return false;
            }
            // An exact match only marks errno 101; the loop goes on and the write still succeeds.
            if (visionFile.isFoundExactMatch()) {
                status.setErrno(101); // duplicate
            }
        }
        // Successfully wrote the key; next record will be different
        visionFile.incNextUniqueId();
        saveHeader(visionFile, true);
        unlockHeader(visionFile, false);
        // The log entry is written after the header lock is released and carries the new record
        // and its length.
        if (tlog) {
            visionFile.setPendingTransaction(true);
            transactionLog.write(fileIndex, record, length);
        }
        return true;
    }

    /**
     * Positions the file on a key index without reading a record. On success finishRead records
     * the found key as current, and the header lock is not released in this method.
     */
    public boolean start(int fileIndex, byte[] record, int keyIndex, int partialKeyLength, int relation) {
        File visionFile = fileTable.get(fileIndex);
        if (visionFile == null) {
            status.setErrno(1);
            return false;
        }

        LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        if (keyIndex < 0 || keyIndex >= logicalAttributes.getNumKeys()) {
            status.setErrno(2);
            return false;
        }

        invalidateReadNextAddressesCache(visionFile);

        if (!beginRead(visionFile, false)) {
            return false;
        }

        int keySize = logicalAttributes.getKey(keyIndex).getTotalSize();
        // A prefix length counts only when it lies strictly between 0 and the key size; for a
        // 10-byte key, 4 is partial, while 0, 10 or 12 all mean the whole key.
        boolean partial = partialKeyLength > 0 && partialKeyLength < logicalAttributes.getKey(keyIndex).getTotalSize();
        if (!partial) {
            partialKeyLength = keySize;
        }

        Block fullKey = new Block(252);
        buildKey(visionFile, keyIndex, record, fullKey);
        byte fill = 0;
        long uniqueId = 0;
        // Relations 2 and 4 search with the highest possible suffix and unique id (4294967295, the
        // largest unsigned 32-bit value); the others use zeros and id 0.
        if (relation == 2 || relation == 4) {
            fill = (byte) 0xFF;
            uniqueId = 4294967295L;
        }
        // Key data starts at offset 2, after the length and key-index bytes; with a 10-byte key
        // and prefix 4, bytes 6 to 11 are overwritten and bytes 2 to 5 keep the caller's prefix.
        fullKey.fill(partialKeyLength + 2, keySize - partialKeyLength, fill);

        KeyEntry keyEntry = new KeyEntry();
        FindKeyResult result = findKey(visionFile, fullKey, uniqueId, keyEntry);
        if (result == FindKeyResult.ERROR) {
            unlockHeader(visionFile, true);
            return false;
        }

        // With a partial key and relation 0, a following key that starts
        // with the given prefix counts as a key match.
        if (partial && relation == 0 && result == FindKeyResult.MATCH_NEXT
                && visionFile.getFoundKey().compare(2, fullKey, 2, partialKeyLength) == 0) {
            // The compare skips the two leading bytes and covers only the prefix, so any following
            // key that shares the prefix is accepted for relation 0.
            result = FindKeyResult.KEY_MATCH;
        }
        // Relations 3 and 4 step back to the previous key
        if (result.fastCompare(FindKeyResult.EMPTY) > 0
                && (relation == 3 || relation == 4)) {
            // Only results above EMPTY step back; if findPrevious fails, the header lock is
            // released and its errno is left as set.
            if (!findPrevious(visionFile, keyEntry)) {
                unlockHeader(visionFile, true);
                return false;
            }
            result = FindKeyResult.MATCH_NEXT; // may be false!
        }
        if (result.fastCompare(FindKeyResult.MATCH_NEXT) < 0 // no record
                // found with that
                // criteria
                || visionFile.getFoundKey().get8(1) != fullKey.get8(1) // a record
                // with the
                // same
                // key index
                // was not
                // found
                || (relation == 0 && result.fastCompare(FindKeyResult.KEY_MATCH) < 0)) {
            // errno 8 also covers landing on a key whose index byte differs from the search key's,
            // which findKey can return.
            status.setErrno(8);
            unlockHeader(visionFile, true);
            return false;
        }

        // The unique id is read from the loaded node at the found entry, and the node address is
        // kept so a later next() can search that block first.
        finishRead(visionFile, keyIndex, visionFile.getFoundKey(),
                getUniqueId(visionFile, visionFile.getLoadedNode(), keyEntry.getPhysicalKeyOffset()),
                keyEntry.getNodeAddress(), true);
        return true;
    }

    /**
     * Returns the next record's length, or 0 with errno 8 at the end, errno 9 when the file isn't
     * positioned, or the helper's errno. The loop retries whenever the lockless check or the
     * record read asks for it.
     */
    public int next(int fileIndex, byte[] record) {
        File visionFile = fileTable.get(fileIndex);
        if (visionFile == null) {
            status.setErrno(1);
            return 0;
        }

        for (;;) {
            int keyIndex = visionFile.getCurrentKeyNum();
            PointerState pointerState = visionFile.getPointerState();
            // The block is copied before beginRead, so the value used below is the one from the
            // previous call.
            FileAddress lastReadBlock = visionFile.getLastReadBlock().copy();

            if (!beginRead(visionFile, true)) {
                return 0;
            }

            LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();

            // From AT_START a lowest key is built. For an 8-byte key the length byte is 9, byte 1
            // holds the index, bytes 2 to 9 are zero, and the unique id is 0.
            if (pointerState == PointerState.AT_START) {
                int keySize = logicalAttributes.getKey(keyIndex).getTotalSize();
                visionFile.getCurrentKey().put8(0, (byte) (keySize + 1));
                visionFile.getCurrentKey().put8(1, (byte) keyIndex);
                visionFile.getCurrentKey().fill(2, keySize, (byte) 0x00);
                visionFile.setCurrentUniqueId(0);
                visionFile.setCurrentIsNext(true);
                pointerState = PointerState.HAS_CUR_REC;
            }

            // Any state other than HAS_CUR_REC (for example AT_END) is written back unchanged and
            // refused with errno 9.
            if (pointerState != PointerState.HAS_CUR_REC) {
                visionFile.setPointerState(pointerState);
                unlockHeader(visionFile, true);
                status.setErrno(9);
                return 0;
            }

            // Changed current unique id when switching to *next* calls
            if (!visionFile.isCurrentIsNext()) {
                // After previous() left currentIsNext false, the unique id is raised by one before
                // searching for the following entry.
                visionFile.incCurrentUniqueId();
            }

            KeyEntry keyEntry = new KeyEntry();
            FindKeyResult result;
            // The last read block is only reused while the tree version is unchanged since that
            // read; otherwise a full findKey is done below.
            if (lastReadBlock.isZero() || visionFile.getLastReadTreeVersion() != visionFile.getTreeVersion()) {
                result = FindKeyResult.NO_MATCH;
            } else {
                FileAddress next = getReadNextCachedAddress(visionFile);
                if (next != null) {
                    // Try the record cached by the previous read first
                    RecordHeader rh = new RecordHeader();
                    // Cached addresses are stored unflipped by the private read, so the offset is
                    // flipped here before fetching.
                    FileAddress nextCached = getReadNextCachedAddress(visionFile).copy();
                    nextCached.flipOffset();
                    int lengthNext = getRecordWithLock(visionFile, record, nextCached, rh, LockType.PROGRAM);
                    if (lengthNext > 0) {
                        // The cached record is used only if the lockless check passes; otherwise
                        // the code falls through to the node search, leaving the record already
                        // read in the caller's buffer.
                        if (locklessReadCheck(visionFile)) {
                            // Make sure we adjust the current_key to reflect this
                            // record because this is what we're going to search for the
                            // next one ...
                            buildKey(visionFile, keyIndex, record, visionFile.getCurrentKey());
                            // The current key is rebuilt from the cached record, because the next
                            // search starts from it.
                            finishRead(visionFile, keyIndex, visionFile.getCurrentKey(),
                                    logicalAttributes.getKey(keyIndex).isDuplicate() ? rh.getUniqueId() : 0, lastReadBlock, false);
                            // Removing the used address lets the following next() take the address
                            // after it.
                            popReadNextCachedAddress(visionFile);
                            return lengthNext;
                        }
                    }
                }
                //setKeyNum for use with the following searchInNode subroutine
                setKey(visionFile, keyIndex);

                // searchInNode looks only inside lastReadBlock; a NO_MATCH there falls back to a
                // full findKey.
                result = searchInNode(visionFile, visionFile.getCurrentKey(), visionFile.getCurrentUniqueId(), lastReadBlock, keyEntry);
            }

            if (result == FindKeyResult.NO_MATCH) {
                result = findKey(visionFile, visionFile.getCurrentKey(), visionFile.getCurrentUniqueId(), keyEntry);
            }

            // Whichever path was taken, the cache is cleared here; only a successful private read
            // refills it.
            invalidateReadNextAddressesCache(visionFile);

            // The result is accepted if it is not MATCH_NEXT and stays on the same key index, or
            // if the lockless check passes; otherwise the loop retries from the current record.
            if ((result != FindKeyResult.MATCH_NEXT && visionFile.getFoundKey().get8(1) == visionFile.getCurrentKey().get8(1))
                    || locklessReadCheck(visionFile)) {
                if (result == FindKeyResult.ERROR) {
                    unlockHeader(visionFile, true);
                    return 0;
                }

                if (result.fastCompare(FindKeyResult.MATCH_NEXT) >= 0
                        && visionFile.getFoundKey().get8(1) == visionFile.getCurrentKey().get8(1)) {
                    // Passing true for both flags fills the read-next cache and checks for a
                    // following duplicate; -1 means the record has to be fetched again.
                    int length = read(visionFile, visionFile.getFoundKey(), keyEntry, record, keyIndex, true, true);
                    if (length < 0) {
                        // Record must be reread: stay on the current record and try again
                        visionFile.setCurrentIsNext(true);
                        visionFile.setPointerState(PointerState.HAS_CUR_REC);
                        continue;
                    }
                    return length;
                }

                // No more records exist with this key index
                visionFile.setPointerState(PointerState.AT_END);
                unlockHeader(visionFile, true);
                status.setErrno(8);
                return 0;
            }
            // Keep the pointer on the current record and try again
            visionFile.setCurrentIsNext(true);
            visionFile.setPointerState(PointerState.HAS_CUR_REC);
        }
    }

    /**
     * Returns the previous record's length, or 0 with errno 8 at the start or errno 9 when the
     * file isn't positioned. It has no retry loop, so a -1 from the private read is returned as 0.
     */
    public int previous(int fileIndex, byte[] record) {
        File visionFile = fileTable.get(fileIndex);
        if (visionFile == null) {
            status.setErrno(1);
            return 0;
        }

        invalidateReadNextAddressesCache(visionFile);
        int keyIndex = visionFile.getCurrentKeyNum();
        PointerState pointerState = visionFile.getPointerState();

        if (!beginRead(visionFile, false)) {
            return 0;
        }

        LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();

        // From AT_END a highest key is built: all key bytes 0xFF, unique id 4294967295, and
        // currentIsNext false.
        if (pointerState == PointerState.AT_END) {
            int keySize = logicalAttributes.getKey(keyIndex).getTotalSize();
            visionFile.getCurrentKey().put8(0, (byte) (keySize + 1));
            visionFile.getCurrentKey().put8(1, (byte) keyIndex);
            visionFile.getCurrentKey().fill(2, keySize, (byte) 0xFF);
            visionFile.setCurrentUniqueId(4294967295L);
            visionFile.setCurrentIsNext(false);
            pointerState = PointerState.HAS_CUR_REC;
        }

        if (pointerState != PointerState.HAS_CUR_REC) {
            visionFile.setPointerState(pointerState);
            unlockHeader(visionFile, true);
            status.setErrno(9);
            return 0;
        }

        KeyEntry keyEntry = new KeyEntry();
        FindKeyResult result = findKey(visionFile, visionFile.getCurrentKey(), visionFile.getCurrentUniqueId(), keyEntry);
        if (result == FindKeyResult.ERROR) {
            unlockHeader(visionFile, true);
            return 0;
        }

        // No entry at or after the current key: the pointer moves to AT_START and errno 8 is set.
        if (result.fastCompare(FindKeyResult.MATCH_NEXT) < 0) {
            // No key found, nothing to report back
            // besides the properly set EOF flag
            visionFile.setPointerState(PointerState.AT_START);
            unlockHeader(visionFile, true);
            status.setErrno(8);
            return 0;
        } else if (!visionFile.isCurrentIsNext() || result != FindKeyResult.FULL_MATCH) {
            if (!findPrevious(visionFile, keyEntry)) {
                if (status.getErrno() == 8) { // no previous record
                    visionFile.setPointerState(PointerState.AT_START);
                }
                unlockHeader(visionFile, true);
                return 0;
            }

            // Stepping back can cross into another key index's entries, which counts as the start
            // of this index.
            if (visionFile.getFoundKey().get8(1) != visionFile.getCurrentKey().get8(1)) {
                // Previous record had a different key index:
                // correct the position and report EOF.
                visionFile.setPointerState(PointerState.AT_START);
                unlockHeader(visionFile, true);
                status.setErrno(8);
                return 0;
            }
        }

        // Neither the read-next cache nor the duplicate check is used when moving backward.
        int length = read(visionFile, visionFile.getFoundKey(), keyEntry, record, keyIndex, false, false);
        if (length <= 0) {
            return 0;
        }
        return length;
    }

    /**
     * Reads the record whose key at keyIndex matches the one built from the caller's record, and
     * returns its length. It returns 0 with errno 8 when no key matches, and 0 with the helper's
     * errno otherwise.
     */
    public int read(int fileIndex, byte[] record, int keyIndex) {
        File visionFile = fileTable.get(fileIndex);
        if (visionFile == null) {
            status.setErrno(1);
            return 0;
        }

        LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        if (keyIndex < 0 || keyIndex >= logicalAttributes.getNumKeys()) {
            status.setErrno(2);
            return 0;
        }

        for (;;) {
            invalidateReadNextAddressesCache(visionFile);
            if (!beginRead(visionFile, true)) {
                return 0;
            }

            KeyEntry keyEntry = new KeyEntry();
            Block fullKey = new Block(252);
            buildKey(visionFile, keyIndex, record, fullKey);

            // The search uses unique id 0, the same lowest value next() uses from AT_START.
            FindKeyResult result = findKey(visionFile, fullKey, 0, keyEntry);
            // A miss that fails the lockless check loops and searches again instead of reporting
            // not found.
            if (result.fastCompare(FindKeyResult.KEY_MATCH) >= 0 || locklessReadCheck(visionFile)) {
                if (result == FindKeyResult.ERROR) {
                    unlockHeader(visionFile, true);
                    return 0;
                } else if (result.fastCompare(FindKeyResult.KEY_MATCH) < 0) {
                    unlockHeader(visionFile, true);
                    status.setErrno(8);
                    return 0;
                }
                // A -1 from the private read falls out of this block and the loop starts over.
                int length = read(visionFile, visionFile.getFoundKey(), keyEntry, record, keyIndex, false, true);
                if (length >= 0) {
                    return length;
                }
            }
        }
    }

    /**
     * This function finishes 'next', 'prev' and 'read' calls.
     *
     * It fetches the record with a lock and sets the 'current record'.
     * For 'next' calls it can fill the read-next cache.
     * Returns -1 when the record needs to be reread.
     *
     */
    private int read(File visionFile, Block foundKey, KeyEntry keyEntry, byte[] record, int keyIndex, boolean changeCacheForNext, boolean validateDuplicates) {
        // The record address is taken from the loaded node at the found entry; the duplicate check
        // and cache fill below read that node too.
        FileAddress recordAddress = new FileAddress();
        getLeftAddress(visionFile, visionFile.getLoadedNode(), keyEntry.getPhysicalKeyOffset(), recordAddress);
        recordAddress.flipOffset();
        RecordHeader recordHeader = new RecordHeader();
        int length = getRecordWithLock(visionFile, record, recordAddress, recordHeader, LockType.PROGRAM);
        // A zero length is reported only when the lockless check passes; otherwise -1 asks for a
        // retry. With errno 5 the position is still moved to the entry before returning 0.
        if (length == 0) {
            if (locklessReadCheck(visionFile)) {
                if (status.getErrno() == 5) {
                    // Still position on this record so that
                    // a following call starts from it
                    finishRead(visionFile, keyIndex, foundKey,
                            getUniqueId(visionFile, visionFile.getLoadedNode(), keyEntry.getPhysicalKeyOffset()),
                            keyEntry.getNodeAddress(), true);
                    return 0;
                } else {
                    unlockHeader(visionFile, true);
                    return 0;
                }
            } else {
                return -1; // Indicate to the caller that this record needs to be reread
            }
        }

        LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        if (validateDuplicates && logicalAttributes.getKey(keyIndex).isDuplicate()) {
            /* Code below checks if the following key has the same value,
             * to report a duplicate.
             */
            Block loadedNode = visionFile.getLoadedNode();
            // The 16-bit value at offset 1 counts bytes after a 3-byte node start, so a value of
            // 200 puts the node end at 203.
            int nodeEnd = 3 + (loadedNode.get16(1) & 0xffff);
            int keyOffset = keyEntry.getPhysicalKeyOffset();
            // An entry's size is the fixed overhead plus the byte at keyEntryOffset within the
            // entry.
            int keySize = visionFile.getKeyEntryOverhead() + (loadedNode.get8(keyOffset + visionFile.getKeyEntryOffset()) & 0xff);
            // If the next entry would start at or past the node end, the following key is in
            // another node and has to be searched for.
            if (keyOffset + keySize >= nodeEnd) {
                // The key is the last one in this node:
                // search for the following unique id.
                long uniqueId = getUniqueId(visionFile, loadedNode, keyEntry.getPhysicalKeyOffset());
                KeyEntry keyEntry1 = new KeyEntry();
                foundKey = foundKey.copy();
                // Searching the same key with unique id + 1 finds any entry with an equal key and
                // a higher id; the key is copied first so foundKey itself is left unchanged.
                FindKeyResult findResult = findKey(visionFile, foundKey, uniqueId + 1, keyEntry1);
                if (findResult.fastCompare(FindKeyResult.KEY_MATCH) >= 0) {
                    status.setErrno(101); // duplicate
                }
                // findKey replaced the loaded node, and finishRead and the unique-id lookup below
                // read from it, so the original node is loaded again.
                loadNode(visionFile, keyEntry.getNodeAddress()); // load node again for correct further operation
            } else { // compare with the following key in current node
                // middle starts one past the count in the following entry's second byte, and size
                // is foundKey's length byte minus that count. For length 9 and count 5, middle is
                // 6 and size is 4; with a stored length of 5, keySize2 is also 4, and foundKey
                // bytes 6 to 9 are compared with the entry's bytes from offset 2.
                int keyOffsetFull = keyOffset + keySize + visionFile.getKeyEntryOffset();
                int middle = (loadedNode.get8(keyOffsetFull + 1) & 0xff) + 1;
                int i = 2;
                int size = (foundKey.get8(0) & 0xff) - (middle - 1);
                int keySize2 = (loadedNode.get8(keyOffsetFull) & 0xff) - 1;

                if (keySize2 == size) {
                    while (true) {
                        if (size == 0) {
                            status.setErrno(101); // duplicate
                            break;
                        }
                        if (foundKey.get8(middle) != loadedNode.get8(keyOffsetFull + i)) {
                            break; // different key
                        }
                        middle++;
                        i++;
                        size--;
                    }
                }
            }
            // When the duplicate check ran, the read-next cache is not filled.
            changeCacheForNext = false;
        }
        // The lockless check comes after all node reads, so the record and duplicate result are
        // dropped with -1 if it fails.
        if (!locklessReadCheck(visionFile)) {
            return -1; // Indicate to the caller that this record needs to be reread
        }

        if (changeCacheForNext) {
            // Read-cache up to the next 10 record addresses from this node
            // for use with following calls to next().

            int maxcount = 10;

            // Up to 10 following entries of the loaded node are cached; the walk stops at the node
            // end or at an entry whose second key byte is 0.
            Block loadedNode = visionFile.getLoadedNode();
            int nodeEnd = 3 + (loadedNode.get16(1) & 0xffff);
            int keyOffset = keyEntry.getPhysicalKeyOffset();
            int keyOffsetFull = keyOffset + visionFile.getKeyEntryOffset();
            int i = 0;
            for (; i < maxcount; i++) {
                // Each step moves past the previous entry using its size byte, which the loop
                // reads before updating keyOffsetFull.
                keyOffset += visionFile.getKeyEntryOverhead() + (loadedNode.get8(keyOffsetFull) & 0xff);
                if (keyOffset >= nodeEnd) {
                    break;
                }
                keyOffsetFull = keyOffset + visionFile.getKeyEntryOffset();
                int keySize = loadedNode.get8(keyOffsetFull + 1) & 0xff;
                if (keySize == 0) {
                    break;
                }
                FileAddress childAddress = new FileAddress();
                getLeftAddress(visionFile, loadedNode, keyOffset, childAddress);

                // Addresses are stored as they sit in the node; next() flips the offset when it
                // uses one.
                storeReadNextCachedAddress(visionFile, i, childAddress);
            }
            // Purging from i on drops any entries left from an earlier, longer fill.
            purgeReadNextCachedAddress(visionFile, i);
        }
        // The node address passed here is what next() later keeps as the last read block.
        finishRead(visionFile, keyIndex, foundKey,
                getUniqueId(visionFile, visionFile.getLoadedNode(), keyEntry.getPhysicalKeyOffset()),
                keyEntry.getNodeAddress(), false);
        return length;
    }

    /**
     * Deletes the record the caller holds locked, or else the one whose key 0 fully matches the
     * caller's record. It then removes every key entry and the record, and logs the old record
     * image.
     */
    public boolean delete(int fileIndex, byte[] record, TransactionLog transactionLog) {
        File uisFile = fileTable.get(fileIndex);
        if (uisFile == null) {
            status.setErrno(1);
            return false;
        }
        status.setErrno(0);

        invalidateReadNextAddressesCache(uisFile);
        /* Acquire write lock */
        if (!lockHeader(uisFile, true, true, false)) {
            return false;
        }
        // A record the caller has locked is used directly and skips the key-0 search.
        FileAddress targetRec = isCurrentLockedRecord(uisFile, record);
        unlockRecord(uisFile);
        config.F_NO_LOCK = 0;

        Block fullKey = new Block(252);
        boolean found = (targetRec != null);
        // Only a FULL_MATCH on key 0 counts; a KEY_MATCH leaves the record not found and sets
        // errno 8.
        if (!found) {
            // Search key by key #0 related to this file by
            // searching the root node
            buildKey(uisFile, 0, record, fullKey);
            KeyEntry keyEntry = new KeyEntry();
            FindKeyResult result = findKey(uisFile, fullKey, 0, keyEntry);
            if (result == FindKeyResult.ERROR) {
                unlockHeader(uisFile, false);
                return false;
            }

            // We want an exact key match.
            if (result == FindKeyResult.FULL_MATCH) {
                // Get hold of the address of the record.
                found = true;
                targetRec = new FileAddress();
                getLeftAddress(uisFile, uisFile.getLoadedNode(), keyEntry.getPhysicalKeyOffset(), targetRec);
                targetRec.flipOffset();
            }
        }

        if (!found) {
            unlockHeader(uisFile, false);
            status.setErrno(8);
            return false;
        }

        RecordHeader recordHeader = new RecordHeader();
        // The stored record is read into the temporary record; the keys removed below come from
        // this copy, not from the caller's buffer.
        int length = getRecordWithLock(uisFile, uisFile.getTemporaryRecord(), targetRec, recordHeader, LockType.PROGRAM);
        if (length == 0) {
            unlockHeader(uisFile, false);
            // The errno set by the read is left as is.
            return false;
        }

        // The record lock is released before key entries and record are removed.
        unlockRecord(uisFile, targetRec);

        LogicalAttributes logicalAttributes = uisFile.getLogicalAttributes();
        for (int i = 0; i < logicalAttributes.getNumKeys(); i++) {
            buildKey(uisFile, i, uisFile.getTemporaryRecord(), fullKey);
            boolean duplicates = logicalAttributes.getKey(i).isDuplicate();

            // Duplicate-allowing indexes need the stored record's unique id to find the exact
            // entry. A failure here returns with lower-indexed keys already removed.
            if (!deleteKey(uisFile, fullKey, duplicates ? recordHeader.getUniqueId() : 0)) {
                unlockHeader(uisFile, false);
                return false;
            }
        }

        if (!deleteRecord(uisFile, targetRec)) {
            unlockHeader(uisFile, false);
            return false;
        }
        saveHeader(uisFile, true);
        unlockHeader(uisFile, false);
        // The log receives the old record and its stored length.
        if (useTransactionLog(uisFile, transactionLog)) {
            uisFile.setPendingTransaction(true);
            transactionLog.delete(fileIndex, uisFile.getTemporaryRecord(), length);
        }
        return true;
    }

    /**
     * Replaces a record found like delete's and updates only the key entries that changed, or all
     * of them if the record moved. It refuses, before changing anything, a changed key that would
     * duplicate an existing one where duplicates are not allowed.
     */
    public boolean rewrite(int fileIndex, byte[] record, int length, TransactionLog transactionLog) {
        File visionFile = fileTable.get(fileIndex);
        if (visionFile == null) {
            status.setErrno(1);
            return false;
        }
        status.setErrno(0);

        invalidateReadNextAddressesCache(visionFile);
        // Acquire write lock
        if (!lockHeader(visionFile, true, true, false)) {
            return false;
        }
        // The lookup is the same as in delete: a locked current record first, then a FULL_MATCH on
        // key 0.
        FileAddress recordAddress = isCurrentLockedRecord(visionFile, record);
        unlockRecord(visionFile);

        // Determine the length of the record we write
        if (length == 0) {
            length = visionFile.getLogicalAttributes().getMaxRecordSize();
        } else if (length > visionFile.getLogicalAttributes().getMaxRecordSize()
                || length < visionFile.getLogicalAttributes().getMinRecordSize()) {
            unlockHeader(visionFile, false);
            status.setErrno(2);
            return false;
        }

        Block fullKey = new Block(252);
        boolean found = (recordAddress != null);
        if (!found) {
            /*
             * Search key by key #0 related to this file by searching the root node
             */
            buildKey(visionFile, 0, record, fullKey);

            KeyEntry keyEntry = new KeyEntry();
            FindKeyResult result = findKey(visionFile, fullKey, 0, keyEntry);
            if (result == FindKeyResult.ERROR) {
                unlockHeader(visionFile, false);
                return false;
            }

            /*
             * We want an exact key match.
             */
            if (result == FindKeyResult.FULL_MATCH) {
                // Get hold of the address of the record.
                found = true;
                recordAddress = new FileAddress();
                getLeftAddress(visionFile, visionFile.getLoadedNode(), keyEntry.getPhysicalKeyOffset(), recordAddress);
                recordAddress.flipOffset();
            }
        }

        if (!found) {
            unlockHeader(visionFile, false);
            status.setErrno(8);
            return false;
        }

        // F_NO_LOCK is set to -1 only around this one read and only when no transaction log is
        // used.
        boolean tlog = useTransactionLog(visionFile, transactionLog);
        if (tlog) {
            // force record locking
            config.F_NO_LOCK = 0;
        } else {
            config.F_NO_LOCK = -1;
        }
        /*
         * "Copy" the old record for transactions.  We do this because rewrites can be "in-place"
         * and we may not have a separate copy of the old record elsewhere.
         */
        RecordHeader recordHeader = new RecordHeader();
        // The old record goes into the temporary record; it is needed later to rebuild old keys
        // and as the transaction log image.
        int lengthof_old_rec = getRecordWithLock(visionFile, visionFile.getTemporaryRecord(), recordAddress, recordHeader,
                tlog ? LockType.TRANSACTION : LockType.PROGRAM);
        config.F_NO_LOCK = 0; // the lock test above must not stop later reads from keeping their locks
        if (lengthof_old_rec == 0) {
            unlockHeader(visionFile, false);
            // The errno set by the read is left as is.
            return false;
        }

        /* Find out which alternate keys change, and refuse changed keys
         * that would duplicate an existing key where duplicates are not allowed.
         */
        KeyEntry keyEntry = new KeyEntry();
        Block fullKey2 = new Block(252);
        LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        boolean[] sameKeyFlags = new boolean[logicalAttributes.getNumKeys()];
        // Key 0 is never compared, so its entry is rebuilt only when the record is relocated.
        sameKeyFlags[0] = true; // doesn't matter, skip zero key
        for (int i = 1; i < sameKeyFlags.length; i++) {
            sameKeyFlags[i] = true;
            buildKey(visionFile, i, record, fullKey);
            buildKey(visionFile, i, visionFile.getTemporaryRecord(), fullKey2);

            // The compare covers the length byte, the index byte and the key data; a 10-byte key
            // has length byte 11, so 12 bytes are compared.
            if (fullKey.compare(0, fullKey2, 0, (fullKey.get8(0) & 0xff) + 1) != 0) {
                sameKeyFlags[i] = false;
            }
            // A changed key without duplicates allowed must not exist yet
            if (!sameKeyFlags[i] && !logicalAttributes.getKey(i).isDuplicate()) {
                // This runs before any write, so errno 7 leaves the file unchanged.
                FindKeyResult result = findKey(visionFile, fullKey, 0, keyEntry);
                if (result.fastCompare(FindKeyResult.KEY_MATCH) >= 0) {
                    unlockHeader(visionFile, false);
                    status.setErrno(7);
                    return false;
                }
            }
        }
        // The old unique id is reused for the new key entries, so duplicate entries keep the
        // record's id.
        long oldUniqueId = recordHeader.getUniqueId();

        // Write the record.  Rewrite in-place possibly.
        FileAddress oldRecordAddress = recordAddress.copy();
        // rewriteRecord updates recordAddress in place; a zero address means it failed.
        rewriteRecord(visionFile, record, length, recordHeader, recordAddress);
        if (recordAddress.isZero()) {
            unlockHeader(visionFile, false);
            return false;
        }

        // Successfully rewrote the record. Update file lock status for possibly pending transactions.
        boolean relocatedRecord = !recordAddress.eq(oldRecordAddress);
        // If the record moved, its lock and the file's current record follow it to the new
        // address.
        if (relocatedRecord) {
            moveLock(visionFile, oldRecordAddress, recordAddress);
            visionFile.getCurrentRecord().copyFrom(recordAddress);
        }

        // Update keys. Delete and add only keys that have been modified,
        // or all keys if the record has been relocated.
        for (int i = 0; i < sameKeyFlags.length; i++) {
            // A record that stayed in place keeps the entries of unchanged keys.
            if (!relocatedRecord && sameKeyFlags[i]) {
                continue;
            }
            boolean duplicates = logicalAttributes.getKey(i).isDuplicate();
            // The old entry has to be removed with the old key before the new one is added.
            buildKey(visionFile, i, visionFile.getTemporaryRecord(), fullKey); // fullKey is old
            if (!deleteKey(visionFile, fullKey, duplicates ? oldUniqueId : 0)) {
                unlockHeader(visionFile, false);
                return false;
            }
            buildKey(visionFile, i, record, fullKey); // fullKey is new
            FileAddress address = recordAddress.copy();
            address.flipOffset();
            visionFile.setFoundExactMatch(false);
            // A failure here returns after the old entry for this index is already gone.
            if (!addKey(visionFile, fullKey, address, duplicates ? oldUniqueId : 0, duplicates)) {
                unlockHeader(visionFile, false);
                return false;
            }
            if (visionFile.isFoundExactMatch()) {
                status.setErrno(101); // duplicate
            }
        }
        saveHeader(visionFile, true);
        unlockHeader(visionFile, false);
        if (tlog) {
            visionFile.setPendingTransaction(true);
            // The log gets the old record image and old length, not the new record.
            transactionLog.rewrite(fileIndex, visionFile.getTemporaryRecord(), lengthof_old_rec);
        }
        return true;
    }

    /**
     * Public entry that resolves the file index and clears errno before releasing the file's
     * record locks.
     */
    public boolean unlock(int fileIndex) {
        File uisFile = fileTable.get(fileIndex);
        if (uisFile == null) {
            status.setErrno(1);
            return false;
        }
        status.setErrno(0);
        return unlock(uisFile);
    }

    /**
     * Releases every record lock under a header lock and invalidates the current record, so a
     * following delete or rewrite has no locked record to use directly.
     */
    protected boolean unlock(File visionFile) {
        if (!lockHeader(visionFile, false, false, true)) {
            return false;
        }
        Lock[] locks = visionFile.getLocks();
        int maxLocks = locks.length;
        // Locks are assumed packed from index 0; the loop stops at the first empty slot.
        for (int i = 0; i < maxLocks && locks[i] != null; i++) {
            locks[i].release();
            locks[i] = null;
        }
        visionFile.getCurrentRecord().invalidate();

        unlockHeader(visionFile, false);
        return true;
    }

    /**
     * Does nothing here; subclasses may override it to flush data.
     */
    public void sync() {
        // Nothing to do here; subclasses may override
    }

}
