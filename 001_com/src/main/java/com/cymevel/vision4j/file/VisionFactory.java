/*
 * Creates, opens, closes, removes, renames and describes indexed files. Each file has a data
 * segment file and, from version 4 up, an index segment file. openFile parses and checks the
 * headers and returns a File that holds the header lock. open then runs size and next-record
 * checks, raises the open counter, registers the handle in the file table and releases the header
 * lock; close reverses those steps. make validates attributes and createEmptyFile writes the
 * preallocated sectors and headers. All operations report through the shared status errno fields
 * and read their switches from config, temporarily flipping V_FORCE_OPEN around lockHeader.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.Block;
import com.cymevel.vision4j.file.internals.BlockType;
import com.cymevel.vision4j.file.internals.CacheDataType;
import com.cymevel.vision4j.file.internals.FileAddress;
import com.cymevel.vision4j.file.internals.FileDescriptor;
import com.cymevel.vision4j.file.internals.KeyInfo;
import com.cymevel.vision4j.file.internals.Lock;
import com.cymevel.vision4j.file.internals.LogicalAttributes;
import com.cymevel.vision4j.file.internals.PhysicalAttributes;
import com.cymevel.vision4j.file.internals.PointerState;

import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class VisionFactory extends Vision {
    /**
     * Returned by open on every failure path; remove and rename compare against it to stop before
     * touching the handle.
     */
    private static final int INVALID_FILE_ID = 0;

    /**
     * Creates a VisionFactory instance.
     *
     * @param config       configuration
     * @param table        file table
     */
    public VisionFactory(Config config, FileTable table) {
        super(config, table);
    }

    /**
     * Returns error code.
     *
     * @return error code
     */
    public int getErrno() {
        return status.getErrno();
    }

    /**
     * Returns internal error code.
     *
     * @return internal error code
     */
    public int getIntErrno() {
        return status.getIntErrno();
    }

    /**
     * Opens a file.
     *
     * @param fileName file name
     * @param openMode open mode
     *
     * @return file id or 0 in case of error
     */
    public int open(final String fileName, final int openMode) {
        // Errno is cleared first so a successful open leaves 0; each failure below sets its own
        // code, and openFile sets codes such as 13 or 17 on several of its own failure paths.
        status.setErrno(0);
        // open main data file
        File visionFile = openFile(fileName, openMode, false);
        // On success openFile returns with the header lock taken through lockHeader, so every exit
        // below must call unlockHeader.
        if (visionFile == null) {
            return INVALID_FILE_ID;
        }
        // retrieve files with state from file sytem cache
        FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        // file open
        // init pointer state (0 clause)
        visionFile.setPointerState(PointerState.AT_START);
        // A fresh handle starts at the beginning on key number 0 with no current record, so the
        // first sequential read starts from the start.
        visionFile.setCurrentKeyNum(0);
        visionFile.getCurrentRecord().invalidate();
        // check file state
        int version = visionFile.getVersion();
        boolean inputOnly = isInputOnly(visionFile.getOpenMode());
        // The integrity checks run for any writable open, and for input-only opens only when
        // V_OPEN_STRICT is on; a plain read-only open goes straight to registration.
        if (!inputOnly || config.V_OPEN_STRICT.isOn()) {
            boolean broken = false;
            // check file size
            if (version == 3) {
                // Version 3 keeps everything in one file, so only data segment 0 is compared
                // against the offset of the header's file size. Later versions check each data
                // segment and then each index segment against its recorded size, and stop at the
                // first mismatch.
                broken = !fileSystemCache
                        .checkSize(retrieveSegment(visionFile, BlockType.DATA, 0), visionFile.getFileSize().getOffset());
            } else {
                int limit = visionFile.getSegmentCount();
                for (int i = 0; !broken && i < limit; i++) {
                    broken = !fileSystemCache
                            .checkSize(retrieveSegment(visionFile, BlockType.DATA, i), visionFile.getSegmentSize(i));
                }
                limit = visionFile.getIndexFile().getSegmentCount();
                for (int j = 0; !broken && j < limit; j++) {
                    broken = !fileSystemCache
                            .checkSize(retrieveSegment(visionFile, BlockType.NODE, j), visionFile.getIndexFile().getSegmentSize(j));
                }
            }
            // A size mismatch fails with errno 6 and internal code 1. The open counter has not
            // been touched yet, so only the extra segments, the header lock and segment 0 need
            // releasing, in that order.
            if (broken) {
                closeAdditionalSegments(visionFile);
                unlockHeader(visionFile, false);
                closeFile(visionFile);
                status.setErrno(6);
                status.setIntErrno(1);
                return INVALID_FILE_ID;
            } else {
                // check next rec
                boolean invalid = false;
                // The next-record pointer must not lie beyond the file size. When it is positive,
                // the bytes just after it must read as zero.
                if (visionFile.getNextRec().gt(visionFile.getFileSize())) {
                    invalid = true;
                } else if (visionFile.getNextRec().gtZero()) {
                    // is next rec not empty
                    int checkAmount = version > 4 ? 4 : 2;
                    // Worked case for version 5 or 6: nextRec at offset 1000 gives endAddr 1004,
                    // checkAmount drops to 3, and bytes 1001 to 1003 are read into positions 1 to
                    // 3 of the block. Versions 3 and 4 use 2, so only byte 1001 is read.
                    Block bytes = new Block(checkAmount);
                    FileAddress endAddr = visionFile.getNextRec().copy();
                    endAddr.incOffset(checkAmount);
                    // In segmented versions 4 and 5 the end address can run past the segment's
                    // maximum size. It then moves to the next segment at offset 512 plus
                    // checkAmount, just past that segment's first 512 bytes.
                    if ((version == 4 || version == 5) && endAddr.getOffset() > visionFile.getMaxSegmentSize()) {
                        endAddr.incSegment();
                        endAddr.setOffset(512 + checkAmount);
                    }
                    // If the end address is not below the file size, nothing past the pointer is
                    // read and the pointer counts as valid.
                    if (endAddr.lt(visionFile.getFileSize())) {
                        FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, endAddr.getSegment());
                        checkAmount--;
                        fileSystemCache.seek(segment, endAddr.getOffset() - checkAmount);
                        // A short read counts as invalid, as does any non-zero byte in the checked
                        // range.
                        if (fileSystemCache.read(segment, bytes, 1, checkAmount, CacheDataType.RECORD) == checkAmount) {
                            for (int i = 1; i <= checkAmount; i++) {
                                if (bytes.get8(i) != 0) {
                                    invalid = true;
                                    break;
                                }
                            }
                        } else {
                            invalid = true;
                        }
                    }
                }
                // Unlike a size mismatch, a suspicious next-record pointer is accepted when
                // V_FORCE_OPEN is on. Otherwise the open fails with errno 6 and internal code 2.
                if (invalid && config.V_FORCE_OPEN.isOff()) {
                    closeAdditionalSegments(visionFile);
                    unlockHeader(visionFile, false);
                    closeFile(visionFile);
                    status.setErrno(6);
                    status.setIntErrno(2);
                    return INVALID_FILE_ID;
                }
            }
        }
        // increment open counter
        if (!inputOnly) {
            // Writable opens bump the open counter in the cached header and save it. close
            // decrements it the same way, and openFile applies its index-version check only when
            // this counter reads 0.
            visionFile.getHeaderCache().put16(Offset.OPEN_CNT.get(visionFile.getVersion()),
                    (short) visionFile.incOpenCounter());
            saveHeader(visionFile, true);
        }
        // add it to the filetable
        int id = fileTable.add(visionFile, config.V_INTERNAL_LOCKS.isOn());
        // Registration is the last step: the header lock is released only after the table accepts
        // the handle, and the id returned is the one the handle reports.
        if (id > 0) {
            unlockHeader(visionFile, false);
            return visionFile.getId();
        } else {
            if (!inputOnly) { // take back the open count raised above
                visionFile.getHeaderCache().put16(Offset.OPEN_CNT.get(version), (short) visionFile.decOpenCounter());
                saveHeader(visionFile, false);
            }
            closeAdditionalSegments(visionFile);
            unlockHeader(visionFile, false);
            closeFile(visionFile);
        }
        // A table result of 0 maps to errno 3; a negative result maps to errno 11.
        status.setErrno(id == 0 ? 3 : 11);
        return INVALID_FILE_ID;
    }

    /**
     * Closes a file.
     *
     * @param fileId         file id
     * @param transactionLog transaction log
     *
     * @return operation result
     */
    public boolean close(final int fileId, final TransactionLog transactionLog) {
        // An unknown id fails with errno 1; errno is reset to 0 only once the handle is found.
        File visionFile = fileTable.get(fileId);
        if (visionFile == null) {
            status.setErrno(1);
            return false;
        }
        status.setErrno(0);
        boolean inputOnly = isInputOnly(visionFile.getOpenMode());

        // While the file has a pending transaction in the log, the close is handed over through
        // postponedClose and reported as successful. The handle stays open and registered.
        if (useTransactionLog(visionFile, transactionLog)) {
            if (visionFile.isPendingTransaction()) {
                transactionLog.postponedClose(fileId);
                return true;
            }
        }
        // we want to clear up all locks
        if (!unlock(visionFile)) {
            // unlock releases every record lock the handle holds before the header is locked. If
            // it fails, close returns with the file still open and registered.
            return false;
        }

        // V_FORCE_OPEN is on only while lockHeader runs, and its earlier value is restored whether
        // or not the lock succeeds. !inputOnly is passed as the third argument, as openFile does.
        boolean forceOpen = config.V_FORCE_OPEN.isOn();
        if (!forceOpen) {
            config.V_FORCE_OPEN.set(true);
        }
        boolean success = lockHeader(visionFile, true, !inputOnly, false);
        config.V_FORCE_OPEN.set(forceOpen);
        if (!success) {
            return false;
        }
        // A failure here is remembered but does not stop the close. The counter update, header
        // unlock, segment 0 close and table removal still happen.
        if (!closeAdditionalSegments(visionFile)) {
            success = false;
        }
        // This mirrors the increment in open. The decremented counter goes into the cached header
        // and is saved with false, the same flag open uses when it takes the count back.
        if (!inputOnly) {
            // modify open counter
            visionFile.getHeaderCache().put16(Offset.OPEN_CNT.get(visionFile.getVersion()),
                    (short) visionFile.decOpenCounter());
            saveHeader(visionFile, false);
        }
        unlockHeader(visionFile, false);
        if (!closeFile(visionFile)) {
            success = false;
        }
        // The handle leaves the file table even when a segment close failed, so the id cannot be
        // used after this call.
        fileTable.remove(visionFile);
        return success;
    }

    /**
     * Removes a file.
     *
     * @param fileName file name
     *
     * @return operation result
     */
    public boolean remove(final String fileName) {
        // open file in input mode
        int fileId = open(fileName, 0);
        // A file that open rejects is not removed, and open's errno stays set.
        if (fileId == INVALID_FILE_ID) {
            return false;
        }
        File visionFile = fileTable.get(fileId);
        // Segment counts are captured while the handle is registered. After close, the handle is
        // used only for its file system cache, which deletes segment files by name.
        int version = visionFile.getVersion();
        int numDataSegments = visionFile.getSegmentCount();
        int numIndexSegments = 0;
        if (version > 3) {
            numIndexSegments = visionFile.getIndexFile().getSegmentCount();
        }
        // close the file
        close(fileId, null);
        // remove each segment of the file
        FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        // Segment 0 is removed first. Further data segments (from 1) and all index segments follow
        // only for version 4 and up. Each loop stops at the first failed removal, so the remaining
        // segment files stay on disk.
        boolean success = fileSystemCache.remove(getDataSegmentName(fileName, 0));
        if (version > 3) {
            for (int i = 1; success && i < numDataSegments; i++) {
                success = fileSystemCache.remove(getDataSegmentName(fileName, i));
            }
            for (int i = 0; success && i < numIndexSegments; i++) {
                success = fileSystemCache.remove(getIndexSegmentName(fileName, i));
            }
        }
        return success;
    }

    /**
     * Returns file information.
     *
     * @param fileId file id
     * @param mode   mode
     * @param arg    segment info argument
     *
     * @return file information or null in case of error
     */
    public byte[] info(final int fileId, final int mode, final byte[] arg) {
        // Modes -11 to -1 select file-wide facts, and modes 0 and up describe one key. The numeric
        // answers are zero-padded ASCII of fixed width.
        File visionFile = fileTable.get(fileId);
        if (visionFile == null) {
            status.setErrno(1);
            return null;
        }
        status.setErrno(0);
        LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        PhysicalAttributes physicalAttributes = visionFile.getPhysicalAttributes();
        switch (mode) {
        // Mode -11 gives the deleted-record count as 10 digits. From version 5, abandoned records
        // are added in: 12 deleted and 3 abandoned give 0000000015.
        case -11:
            if (visionFile.getVersion() < 5) {
                return String.format("%010d", visionFile.getDeletedRecords()).getBytes(StandardCharsets.US_ASCII);
            }
            return String.format("%010d", visionFile.getDeletedRecords() + visionFile.getAbandonedRecords())
                    .getBytes(StandardCharsets.US_ASCII);
        case -10:
            return String.format("%03d", visionFile.getVersion()).getBytes(StandardCharsets.US_ASCII);
        // Mode -9 gives the size as 15 digits. Versions 4 and up add every data and index segment
        // size; version 3 reports the offset part of its file size.
        case -9:
            if (visionFile.getVersion() > 3) {
                long totalSize = 0;
                for (int i = 0; i < visionFile.getSegmentCount(); i++) {
                    totalSize += visionFile.getSegmentSize(i);
                }
                for (int i = 0; i < visionFile.getIndexFile().getSegmentCount(); i++) {
                    totalSize += visionFile.getIndexFile().getSegmentSize(i);
                }
                return String.format("%015d", totalSize).getBytes(StandardCharsets.US_ASCII);
            } else {
                return String.format("%015d", visionFile.getFileSize().getOffset()).getBytes(StandardCharsets.US_ASCII);
            }
        // Mode -8 reads a 1-based segment number and a data-or-index selector from arg. It writes
        // the segment name and size back into arg and returns arg. Version 3 does not read them
        // and always describes its single file. A selector of neither kind, or a number outside 1
        // to the segment count, yields null.
        case -8:
            SegmentInfoHelper segmentInfo = new SegmentInfoHelper(arg);
            if (visionFile.getVersion() == 3) {
                segmentInfo.setSegmentName(visionFile.getName());
                segmentInfo.setSegmentSize(visionFile.getFileSize().getOffset());
            } else {
                int segmentNum = segmentInfo.getSegmentNumber();
                boolean isDataSegment = segmentInfo.isDataSegment();
                if (!isDataSegment && !segmentInfo.isIndexSegment()) {
                    return null;
                }
                if (segmentNum < 1 || (isDataSegment ? segmentNum > visionFile.getSegmentCount()
                        : segmentNum > visionFile.getIndexFile().getSegmentCount())) {
                    return null;
                }
                segmentInfo.setSegmentName(isDataSegment ? getDataSegmentName(visionFile.getName(), segmentNum - 1)
                        : getIndexSegmentName(visionFile.getName(), segmentNum - 1));
                segmentInfo.setSegmentSize(isDataSegment ? visionFile.getSegmentSize(segmentNum - 1)
                        : visionFile.getIndexFile().getSegmentSize(segmentNum - 1));
            }
            return arg;
        // Mode -7 gives the data and index segment counts as DDDDD,IIIII, for example 00002,00001;
        // version 3 reports zeros.
        case -7:
            if (visionFile.getVersion() > 3) {
                return String.format("%05d,%05d", visionFile.getSegmentCount(),
                        visionFile.getIndexFile().getSegmentCount()).getBytes(StandardCharsets.US_ASCII);
            } else {
                return "00000,00000".getBytes(StandardCharsets.US_ASCII);
            }
        // Mode -6 counts lock slots from the front of the lock array up to the first null and
        // reports the count as 4 digits.
        case -6:
            int numLocks = 0;
            Lock[] lock = visionFile.getLocks();
            while (numLocks < lock.length && lock[numLocks] != null) {
                numLocks++;
            }
            return String.format("%04d", numLocks).getBytes(StandardCharsets.US_ASCII);
        // Mode -5 returns a copy of the collating table, or null without setting errno when the
        // file has none.
        case -5:
            if (visionFile.hasCollate()) {
                return visionFile.copyOfCollate();
            } else {
                return null;
            }
        case -4:
            return String.format("%010d", visionFile.getTotalRecords()).getBytes(StandardCharsets.US_ASCII);
        // Mode -3 returns the comment bytes raw from the cached header, with no padding removed.
        case -3:
            // file comment (30 bytes)
            int commentOffset = Offset.COMMENT.get(visionFile.getVersion());
            return Arrays.copyOfRange(visionFile.getHeaderCache().getBytes(), commentOffset, commentOffset + 30);
        // Mode -2 gives the blocking factor, a literal 0 in five digits, the extension factor, the
        // compression factor and a trailing literal 0. Blocking 2, extension 10 and compress 0
        // give 02,00000,10,000,0.
        case -2:
            return String
                    .format("%02d,%05d,%02d,%03d,%1d", physicalAttributes.getBlockingFactor(), 0,
                            physicalAttributes.getExtensionFactor(), logicalAttributes.getCompressFactor(), 0)
                    .getBytes(StandardCharsets.US_ASCII);
        // Mode -1 gives the maximum and minimum record sizes as 10 digits each and the key count
        // as 3, for example 0000000200,0000000050,002.
        case -1:
            return String
                    .format("%010d,%010d,%03d", logicalAttributes.getMaxRecordSize(),
                            logicalAttributes.getMinRecordSize(), logicalAttributes.getNumKeys())
                    .getBytes(StandardCharsets.US_ASCII);
        // A key number at or beyond the key count, or a negative mode outside -11 to -1, sets
        // errno 2 and falls through to the final null. Otherwise the output is the segment count
        // and duplicate flag, then size and offset per segment. Two segments without duplicates,
        // 10 bytes at 0 and 4 bytes at 20, give 02,0,010,0000000000,004,0000000020.
        default:
            if (mode >= visionFile.getLogicalAttributes().getNumKeys() || mode < 0) {
                // illegal value of mode
                status.setErrno(2);
            } else {
                KeyInfo keyInfo = visionFile.getLogicalAttributes().getKey(mode);
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%02d,%1d", keyInfo.getSegments(), keyInfo.isDuplicate() ? 1 : 0));
                for (int i = 0; i < keyInfo.getSegments(); i++) {
                    sb.append(String.format(",%03d,%010d", keyInfo.getSize(i), keyInfo.getOffset(i)));
                }
                return sb.toString().getBytes(StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    /**
     * Writes one key description into block starting at offset: part count, duplicate flag and
     * total size, then each segment's size and offset, spaced SEG_MULT apart. Offsets are 16-bit
     * before version 5 and 32-bit from version 5. make caps segments at 16 and total key size at
     * 250, so the byte fields hold them. retrieveKeyInfo reads this layout back.
     */
    private void storeKeyInfo(final int version, final Block block, final int offset, final KeyInfo keyInfo) {
        int keyOffset = Offset.KOFF.get(version);
        int keySize = Offset.KSIZE.get(version);
        int segMult = Offset.SEG_MULT.get(version);
        int segments = keyInfo.getSegments();
        block.put8(offset + Offset.NPARTS.get(version), (byte) segments);
        block.put8(offset + Offset.KDUP.get(version), (byte) (keyInfo.isDuplicate() ? 1 : 0));
        block.put8(offset + Offset.TOTALSIZE.get(version), (byte) keyInfo.getTotalSize());
        for (int i = 0; i < segments; i++) {
            int segOffset = offset + i * segMult;
            block.put8(segOffset + keySize, (byte) keyInfo.getSize(i));
            if (version < 5) {
                block.put16(segOffset + keyOffset, (short) keyInfo.getOffset(i));
            } else {
                block.put32(segOffset + keyOffset, keyInfo.getOffset(i));
            }
        }
    }

    /**
     * Reads one key description from a buffer that starts at that key's record, as openFile fills
     * it. It returns null, which openFile treats as corruption, when the part count is 0, above 6
     * for version 3, or above 16, or when the stored total size differs from the total the new
     * KeyInfo reports. The masks read byte and short fields as unsigned.
     */
    private KeyInfo retrieveKeyInfo(final int version, final Block block) {
        int segments = block.get8(Offset.NPARTS.get(version)) & 0xFF;
        if (segments < 1 || (version == 3 && segments > 6) || segments > 16) {
            return null;
        }
        int segMult = Offset.SEG_MULT.get(version);

        int[] offsets = new int[segments];
        int[] sizes = new int[segments];
        for (int i = 0; i < segments; i++) {
            int segOffset = i * segMult;
            sizes[i] = block.get8(segOffset + Offset.KSIZE.get(version)) & 0xFF;
            offsets[i] = (version < 5) ? block.get16(segOffset + Offset.KOFF.get(version)) & 0xFFFF
                    : block.get32(segOffset + Offset.KOFF.get(version));
        }
        KeyInfo keyInfo = new KeyInfo(block.get8(Offset.KDUP.get(version)) != 0, offsets, sizes);
        if (keyInfo.getTotalSize() != (block.get8(Offset.TOTALSIZE.get(version)) & 0xFF)) {
            return null;
        }
        // The root offset is an unsigned 32-bit value before version 6 and a 48-bit value in
        // version 6. Only versions 4 and 5 store a root segment; the other versions get segment 0.
        keyInfo.setHeight((short) (block.get8(Offset.KEYHEIGHT.get(version)) & 0xFF));
        keyInfo.getKeyRoot().setOffset((version < 6) ? block.get32(Offset.KEYROOT_OFF.get(version)) & 0xFFFFFFFFL
                : block.get48(Offset.KEYROOT_OFF.get(version)));
        keyInfo.getKeyRoot()
                .setSegment((version == 4 || version == 5) ? block.get16(Offset.KEYROOT_SEG.get(version)) & 0xFFFF : 0);
        return keyInfo;
    }

    /**
     * Makes a file.
     *
     * @param fileName file name
     * @param pp       physical attributes
     * @param lp       logical attributes
     * @param trans    translation table
     *
     * @return TRUE if successful; FALSE otherwise
     */
    public boolean make(final String fileName, PhysicalAttributes pp, final LogicalAttributes lp, final byte[] trans) {
        // Errno is preset to 2 so every validation failure below returns with it. It is cleared
        // only after all checks pass, and createEmptyFile then sets its own codes.
        status.setErrno(2);

        // Missing physical attributes fall back to the no-argument PhysicalAttributes, while
        // missing logical attributes are refused.
        if (pp == null) {
            pp = new PhysicalAttributes();
        }
        if (lp == null) {
            return false;
        }
        // some simple checks
        if (lp.getMinRecordSize() > lp.getMaxRecordSize()) {
            return false;
        }
        if (trans != null && trans.length != 256) {
            return false;
        }
        // set defaults and minimum field positions
        int version = config.V_VERSION.getIntegerValue();
        // The format version comes from V_VERSION, not from the caller. Before version 5, record
        // sizes, prealloc and extension are written as 16-bit fields, so their limits here are
        // tighter.
        if (version < 5) {
            if (lp.getMaxRecordSize() > 32767 || pp.getBlockingFactor() > 2 || pp.getPreallocAmount() > 65535
                    || pp.getExtensionFactor() > 99) {
                return false;
            }
        } else {
            if (lp.getMaxRecordSize() > 67108864
                    || pp.getBlockingFactor() > 16 || pp.getPreallocAmount() > (1024 * 2048)
                    || pp.getExtensionFactor() > (1024 * 2048)) {
                return false;
            }
        }
        // key specifications
        int numKeys = lp.getNumKeys();
        if (numKeys > 120 || numKeys < 1) {
            return false;
        }
        // A version 3 key may have at most 6 segments, the same bound retrieveKeyInfo applies when
        // reading.
        int maxKeySegments = (version == 3) ? 6 : 16;
        // calculate minimal required record size
        int minimalRequiredSize = 0;
        // minimalRequiredSize becomes the furthest byte any key segment reaches. A segment at
        // offset 20 of size 8 needs 28, so a minimum record size below 28 is refused.
        for (int i = 0; i < numKeys; i++) {
            KeyInfo k = lp.getKey(i);
            int nSegs = k.getSegments();
            int keySize = k.getTotalSize();
            if (nSegs > maxKeySegments || keySize > 250) {
                // invalid key specs
                return false;
            }
            for (int y = 0; y < nSegs; y++) {
                int tmp = k.getOffset(y) + k.getSize(y);
                if (tmp > minimalRequiredSize) {
                    minimalRequiredSize = tmp;
                }
            }
        }
        // check min record size
        if (minimalRequiredSize > lp.getMinRecordSize()) {
            return false;
        }
        // strange case - big keys, short blocks - give a little bit more of it
        if (lp.getMaxKeySize() > 125 && pp.getBlockingFactor() < 2) {
            // A key over 125 bytes with a blocking factor below 2 raises the factor to 2 while
            // keeping prealloc and extension, so blocks grow from 512 to 1024 bytes.
            pp = new PhysicalAttributes(2, pp.getPreallocAmount(), pp.getExtensionFactor());
        }
        status.setErrno(0);
        return createEmptyFile(fileName, version, pp, lp, trans);
    }

    /**
     * Builds a new empty file in 512-byte sectors. It sizes the header, key, collate and
     * preallocated areas, fills the data segment and, from version 4, the index segment with blank
     * sectors. It then writes the header sector, any extra key sectors, the collate sector and the
     * index header. Both segment files stay locked through one cache while they are written, and
     * are unlocked and closed at the end.
     */
    private boolean createEmptyFile(final String fileName, final int version, PhysicalAttributes physicalAttributes,
            final LogicalAttributes logicalAttributes, final byte[] trans) {
        int blockingFactor = physicalAttributes.getBlockingFactor();
        int preallocAmount = physicalAttributes.getPreallocAmount();
        int blockSize = blockingFactor * 512; // sector size
        int numberOfSectors = 1; // header is mandatory
        // keys required?
        int nkeys = logicalAttributes.getNumKeys();
        int blk1K = Offset.BLK_1_KEYS.get(version);
        int blkNK = Offset.BLK_N_KEYS.get(version);
        // Keys that do not fit in the header sector need extra sectors, rounded up. With room for
        // 10 keys in the first sector and 15 in each further one, 40 keys need (40 - 10 + 14) / 15
        // = 2 more.
        if (nkeys > blk1K) {
            // add sectors to the header sector
            numberOfSectors += (nkeys - blk1K + blkNK - 1) / blkNK;
        }
        // translation table?
        if (trans != null) {
            // The collate table takes one whole sector after the key sectors.
            numberOfSectors++; // add a sector for it
        }
        // get first allocaton estimates
        // calculate nxtblk offset - first free block after header and trans
        // struct
        long nxtblk = (long) (numberOfSectors + blockingFactor - 1) / blockingFactor * blockingFactor;
        // calculate inxtblk offset - the same for index file
        long inxtblk = (long) (1 + blockingFactor - 1) / blockingFactor * blockingFactor;
        // number of sectors
        long alloc = (long) preallocAmount * blockingFactor;
        // nxtblk rounds the header sectors up to whole blocks: 3 sectors with blocking factor 2
        // give (3 + 1) / 2 * 2 = 4. inxtblk does the same for the index's one header sector, so it
        // equals the blocking factor. If the preallocation is too small to hold the header
        // sectors, it becomes nxtblk.
        if (alloc < numberOfSectors) {
            // we neet at least thie much - header, trans, etc.
            alloc = nxtblk;
        }
        int indexBlockPercent = config.V_INDEX_BLOCK_PERCENT.getIntegerValue();
        // The index gets V_INDEX_BLOCK_PERCENT of the data allocation, rounded half up, with at
        // least one sector. 10 sectors at 25 percent give 2.5 + 0.5, which truncates to 3.
        long ialloc = (long) (alloc * (indexBlockPercent / 100.0) + 0.5);
        if (ialloc < 1) {
            // we always want first block, please
            ialloc = 1;
        }
        // get segment configuration
        int segmentSize = config.V_SEG_SIZE.getIntegerValue();
        // make it multiple of block size
        int fixedSegmentSize = segmentSize / blockSize * blockSize;
        // check segment limits for versions 4 and 5
        if (version == 4 || version == 5) {
            // maximum segment size, just below 2GB
            int fixedMax = 2147482112 / blockSize * blockSize;
            // The segment size was truncated to whole blocks: 1000000 with 1024-byte blocks gives
            // 976 * 1024 = 999424. A V_SEG_SIZE of zero, or one above the cap, selects the largest
            // allowed size.
            if ((fixedSegmentSize > fixedMax) || (segmentSize == 0)) {
                fixedSegmentSize = fixedMax;
            }
            // The lower bound is the smallest whole number of blocks covering 80 KiB. With
            // 1536-byte blocks, 53 blocks give 81408, which falls short, so one block is added for
            // 82944.
            int fixedMin = (80 * 1024) / blockSize * blockSize;
            if (fixedMin < 80 * 1024) {
                fixedMin += blockSize;
            }
            if (fixedSegmentSize < fixedMin) {
                fixedSegmentSize = fixedMin;
            }
            // Neither initial allocation may exceed one segment, so both are capped at the segment
            // size counted in sectors.
            if ((alloc * 512) > fixedSegmentSize) {
                alloc = fixedSegmentSize / 512;
            }
            if ((ialloc * 512) > fixedSegmentSize) {
                ialloc = fixedSegmentSize / 512;
            }
            // The first segment must hold the header area plus one maximum record and 15 more
            // bytes, the same 15 written as record overhead from version 5. Failing this gives
            // errno 17 before anything on disk is touched.
            if (logicalAttributes.getMaxRecordSize() + 15 > fixedSegmentSize - nxtblk * 512) {
                status.setErrno(17);
                return false;
            }
        }
        // create data/first segment
        remove(fileName);
        status.setErrno(0); // remove() of a file that does not exist yet leaves errno 15
        // The new file is written through a fresh cache sharing status, after remove has deleted
        // any existing file of that name and its segments.
        FileSystemCache fileSystemCache = new FileSystemCache(status);
        // Segment 0 is opened and then locked; every later failure unlocks and closes whatever has
        // been opened so far.
        FileDescriptor segment0 = fileSystemCache.open(getDataSegmentName(fileName, 0), 0x201);
        if (segment0 == null) {
            return false;
        }
        FileLock segment0Lock = fileSystemCache.lock(segment0);
        if (segment0Lock == null) {
            fileSystemCache.close(segment0);
            return false;
        }
        // initialize first sector
        Block block = new Block(512);
        // The same 512-byte buffer is written alloc times to fill the preallocated data area. For
        // version 3, byte 0 is set to the EMPTY block type before each write at a block boundary.
        // The buffer is then reused for the index sectors and the header.
        for (int i = 0; i < alloc; i++) {
            if (version == 3 && i % blockingFactor == 0) {
                block.put8(0, BlockType.EMPTY.getVal());
            }
            // A short write aborts creation, leaving what was already written on disk.
            if (fileSystemCache.write(segment0, block, CacheDataType.RECORD) != 512) {
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                return false;
            }
        }
        // create node/index segment
        FileDescriptor ifile = null;
        FileLock ifileLock = null;
        // From version 4, the index segment is created and locked the same way and filled with
        // ialloc sectors from the same buffer, starting at offset 0.
        if (version > 3) {
            ifile = fileSystemCache.open(getIndexSegmentName(fileName, 0), 0x201);
            if (ifile == null) {
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                return false;
            }
            ifileLock = fileSystemCache.lock(ifile);
            if (ifileLock == null) {
                // this is terrible, but we can't undo previous operations
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                fileSystemCache.close(ifile);
                return false;
            }
            // initialize node file
            // set initial segment size and block type
            fileSystemCache.seek(ifile, 0);
            for (int i = 0; i < ialloc; i++) {
                if (fileSystemCache.write(ifile, block, CacheDataType.INDEX) != 512) {
                    fileSystemCache.unlock(segment0Lock);
                    fileSystemCache.close(segment0);
                    fileSystemCache.unlock(ifileLock);
                    fileSystemCache.close(ifile);
                    return false;
                }
            }
        }
        // finally get bytes
        alloc *= 512;
        ialloc *= 512;
        // From here the sizes are in bytes: an nxtblk of 4 sectors becomes 2048.
        nxtblk *= 512;
        inxtblk *= 512;
        // initialize header (block zero)
        if (version == 3) {
            // openFile accepts only these two magic values in the data header, and takes the
            // version from the header only when one of them is present.
            block.put32(Offset.MAGIC.get(version), 269620246);
        } else {
            block.put32(Offset.MAGIC.get(version), 269620249);
            // Versions 4 and 5 store each address as a 32-bit offset plus a 16-bit segment number,
            // and record the segment counts and maximum segment size. Version 6 stores single
            // 48-bit offsets and none of those segment fields.
            if (version < 6) {
                block.put32(Offset.WHOLE_DATA_OFF.get(version), (int) alloc);
                block.put16(Offset.WHOLE_DATA_SEG.get(version), (short) 0);
                block.put32(Offset.WHOLE_INDEX_OFF.get(version), (int) ialloc);
                block.put16(Offset.WHOLE_INDEX_SEG.get(version), (short) 0);
                block.put16(Offset.NXTBLK_SEG.get(version), (short) 0);
            } else {
                block.put48(Offset.WHOLE_DATA_OFF.get(version), alloc);
                block.put48(Offset.WHOLE_INDEX_OFF.get(version), ialloc);
            }
            // index file next block
            if (version == 4) {
                // The index next-block field differs by version: version 4 stores the data nxtblk
                // as 32 bits, version 5 the index inxtblk as 32 bits, and version 6 inxtblk as 48
                // bits.
                block.put32(Offset.I_NXTBLK_OFF.get(version), (int) nxtblk);
            } else if (version == 5) {
                block.put32(Offset.I_NXTBLK_OFF.get(version), (int) inxtblk);
            } else {
                block.put48(Offset.I_NXTBLK_OFF.get(version), inxtblk);
            }
            if (version < 6) {
                block.put16(Offset.I_NXTBLK_SEG.get(version), (short) 0);
                // data file has seg size and number of segs
                block.put16(Offset.DATA_SEGS.get(version), (short) 0);
                block.put16(Offset.INDEX_SEGS.get(version), (short) 0);
                block.put32(Offset.MAX_SEG_SIZE.get(version), fixedSegmentSize);
            }
        }
        // Blocking factor and version are 16-bit in every version. Prealloc and extension are
        // 16-bit before version 5 and 32-bit from 5, matching how openFile reads them back.
        block.put16(Offset.VERSION.get(version), (short) version);
        block.put16(Offset.BLKMULT.get(version), (short) blockingFactor);
        if (version < 5) {
            block.put16(Offset.PREALLOC.get(version), (short) preallocAmount);
            block.put16(Offset.EXTENSION.get(version), (short) physicalAttributes.getExtensionFactor());
        } else {
            block.put32(Offset.PREALLOC.get(version), preallocAmount);
            block.put32(Offset.EXTENSION.get(version), physicalAttributes.getExtensionFactor());
        }
        if (version < 6) {
            block.put32(Offset.FILESIZE.get(version), (int) alloc);
            block.put32(Offset.NXTBLK_OFF.get(version), (int) nxtblk);
        } else {
            block.put48(Offset.FILESIZE.get(version), alloc);
            block.put48(Offset.NXTBLK_OFF.get(version), nxtblk);
        }
        // translation table offset
        if (trans != null) {
            // The table's sector is the last header sector, (numberOfSectors - 1) * 512, which is
            // where the collate block is written below after the key sectors.
            block.put32(Offset.COLLATE.get(version), (numberOfSectors - 1) * 512);
        }
        // duplicate keys
        int duplicates = 0;
        // openFile checks the duplicate count stored here against the key descriptions. Before
        // version 5 it also selects the record overhead: 4 bytes with no duplicate keys, 8 with
        // any. Version 5 and up always use 15.
        for (int i = 0; i < nkeys; i++) {
            if (logicalAttributes.getKey(i).isDuplicate()) {
                duplicates++;
            }
        }
        block.put16(Offset.DUPKEYS.get(version), (short) duplicates);
        // overhead
        if (version < 5) {
            if (duplicates == 0) {
                block.put16(Offset.REC_OVERHEAD.get(version), (short) 4);
            } else {
                block.put16(Offset.REC_OVERHEAD.get(version), (short) 8);
            }
        } else {
            block.put16(Offset.REC_OVERHEAD.get(version), (short) 15);
        }
        // min / max record size
        if (version < 5) {
            block.put16(Offset.MAXREC.get(version), (short) logicalAttributes.getMaxRecordSize());
            block.put16(Offset.MINREC.get(version), (short) logicalAttributes.getMinRecordSize());
        } else {
            block.put32(Offset.MAXREC.get(version), logicalAttributes.getMaxRecordSize());
            block.put32(Offset.MINREC.get(version), logicalAttributes.getMinRecordSize());
        }
        // number of keys
        block.put8(Offset.NKEYS.get(version), (byte) nkeys);
        // maximum key size
        block.put8(Offset.MAXKSIZE.get(version), (byte) logicalAttributes.getMaxKeySize());
        // record compression factor
        int compressFactor = logicalAttributes.getCompressFactor();
        // A compression factor of 0 becomes 1 when V_COMPRESS_FILES is on. openFile replaces a
        // stored 1 with V_COMPRESS_FACTOR, so a stored 1 means the configured factor at open time.
        if (compressFactor == 0 && config.V_COMPRESS_FILES.isOn()) {
            compressFactor = 1;
        }
        block.put8(Offset.COMPRESS.get(version), (byte) compressFactor);
        // encryption - N/A
        block.put8(Offset.ENCRYPT.get(version), (byte) 0);
        // begining comment
        if (config.V_APPLY_SIGNATURE.isOn()) {
            // The first 30 bytes of DEFAULT_COMMENT fill the comment field that info mode -3
            // returns.
            block.copy(Offset.COMMENT.get(version), DEFAULT_COMMENT, 0, 30);
        }
        // store key info
        int offsetKeyInfo = Offset.KEYINFO.get(version);
        int firstBlockSpace = Offset.BLK_1_KEYS.get(version);
        int keyMult = Offset.KEY_MULT.get(version);
        int i;
        // Descriptions are placed KEY_MULT apart from KEYINFO, at most BLK_1_KEYS of them. i
        // carries over so the loop below continues with the next key.
        for (i = 0; (i < nkeys) && (i < firstBlockSpace); i++) {
            storeKeyInfo(version, block, offsetKeyInfo, logicalAttributes.getKey(i));
            offsetKeyInfo += keyMult;
        }
        // The header overwrites the first blank sector written above.
        fileSystemCache.seek(segment0, 0);
        fileSystemCache.write(segment0, block, CacheDataType.HEADER);
        int additionalBlockCounter = 0;
        int additionalBlockSpace = Offset.BLK_N_KEYS.get(version);
        // Remaining keys fill further sectors at 512, 1024 and so on, BLK_N_KEYS per sector from
        // offset 0. openFile reads them back by moving to the next sector whenever a description
        // would not fit in the rest of the current one.
        while (i < nkeys) {
            offsetKeyInfo = 0;
            Block additionalBlock = new Block(512);
            for (int x = 0; (i < nkeys) && (x < additionalBlockSpace); x++, i++) {
                storeKeyInfo(version, additionalBlock, offsetKeyInfo, logicalAttributes.getKey(i));
                offsetKeyInfo += keyMult;
            }
            additionalBlockCounter++;
            fileSystemCache.seek(segment0, additionalBlockCounter * 512);
            fileSystemCache.write(segment0, additionalBlock, CacheDataType.HEADER);
        }
        // create translation table sector
        if (trans != null) {
            // allocate another sector
            Block collating = new Block(512);
            // clear rest of sector
            if (version != 4) {
                // Every version except 4 tags the sector's first byte with the COLLATE block type.
                collating.put8(0, BlockType.COLLATE.getVal());
            }
            // The 256-byte table starts at byte 16, the same place openFile reads from: the
            // collate offset plus 16.
            collating.copy(16, trans, 0, 256);
            additionalBlockCounter++;
            fileSystemCache.seek(segment0, additionalBlockCounter * 512);
            fileSystemCache.write(segment0, collating, CacheDataType.HEADER);
        }
        // initialize node file if we have one
        if (version > 3) {
            // create node file header
            Block iblock = new Block(512);
            // openFile rejects the index unless this magic value and the version match, and,
            // before version 6, unless the header's segment number reads 0.
            iblock.put32(Offset.I_MAGIC.get(version), 269620248);
            iblock.put16(Offset.I_VERSION.get(version), (short) version);
            if (version < 6) {
                iblock.put32(Offset.I_FILESIZE.get(version), (int) ialloc);
            } else {
                iblock.put48(Offset.I_FILESIZE.get(version), ialloc);
            }
            fileSystemCache.seek(ifile, 0);
            fileSystemCache.write(ifile, iblock, CacheDataType.HEADER);
        }
        // release and close
        fileSystemCache.unlock(segment0Lock);
        if (version > 3) {
            fileSystemCache.unlock(ifileLock);
        }
        // Both files are closed even after the locks are released; failing to close either one
        // gives errno 10.
        if (!fileSystemCache.close(segment0) || (version > 3 && !fileSystemCache.close(ifile))) {
            status.setErrno(10);
            return false;
        }
        return true;
    }

    /**
     * Opens and locks data segment 0, reads and checks its header and key descriptions, and reads
     * the collate table if present. Unless rebuildMode is set, it also opens and checks index
     * segment 0. It then builds a File with V_LOCKS_PER_FILE lock slots for multi-lock modes, or
     * one slot otherwise. Each failure releases what is open and returns null, some with errno
     * set. The segment file locks are dropped once parsing ends; the returned File holds the
     * header lock from lockHeader instead.
     */
    private File openFile(final String fileName, final int openMode, final boolean rebuildMode) {
        FileSystemCache fileSystemCache = new FileSystemCache(status);
        // open and lock data/first segment
        FileDescriptor segment0 = fileSystemCache.open(getDataSegmentName(fileName, 0),
                standardizeOpenMode(openMode));
        if (segment0 == null) {
            return null;
        }
        FileLock segment0Lock = fileSystemCache.lock(segment0);
        if (segment0Lock == null) {
            fileSystemCache.close(segment0);
            return null;
        }

        // read header
        Block header = new Block(512);
        fileSystemCache.seek(segment0, 0);
        if (fileSystemCache.read(segment0, header, CacheDataType.HEADER) < 512) {
            // incomplete, fail
            fileSystemCache.unlock(segment0Lock);
            fileSystemCache.close(segment0);
            status.setErrno(13);
            return null;
        }
        // check version and magic number
        int version = 0;
        // An unknown magic value leaves version 0, so it fails with errno 13 along with any
        // version outside 3 to 6.
        int magic = header.get32(0);
        if (magic == 269620246 || magic == 269620249) {
            version = header.get16(4);
        }
        if (version < 3 || version > 6) {
            fileSystemCache.unlock(segment0Lock);
            fileSystemCache.close(segment0);
            status.setErrno(13);
            return null;
        }
        // check encryption - we can't do anything if the file is encrypted
        if (header.get8(Offset.ENCRYPT.get(version)) != 0) {
            // we have a crypted file, whatever this means
            fileSystemCache.unlock(segment0Lock);
            fileSystemCache.close(segment0);
            status.setErrno(17);
            return null;
        }
        // prepare physical parameters
        PhysicalAttributes physicalAttributes = new PhysicalAttributes(header.get16(Offset.BLKMULT.get(version)),
                (version < 5) ? header.get16(Offset.PREALLOC.get(version)) : header.get32(Offset.PREALLOC.get(version)),
                (version < 5) ? header.get16(Offset.EXTENSION.get(version))
                        : header.get32(Offset.EXTENSION.get(version)));
        // prepare logical parameters
        int maxRecSize;
        int minRecSize;
        // Before version 5 the record sizes are 16-bit fields; from version 5 they are 32-bit, as
        // createEmptyFile writes them.
        if (version < 5) {
            maxRecSize = header.get16(Offset.MAXREC.get(version));
            minRecSize = header.get16(Offset.MINREC.get(version));
        } else {
            maxRecSize = header.get32(Offset.MAXREC.get(version));
            minRecSize = header.get32(Offset.MINREC.get(version));
        }
        // retrieve compress factor
        int compressFactor = header.get8(Offset.COMPRESS.get(version)) & 0xFF;
        // Values other than 1 are used as stored.
        if (compressFactor == 1) {
            compressFactor = config.V_COMPRESS_FACTOR.getIntegerValue();
        }
        // get number of keys
        int numKeys = header.get8(Offset.NKEYS.get(version)) & 0xFF;
        // retrieve key info
        KeyInfo[] keys = new KeyInfo[numKeys];
        int offset = Offset.KEYINFO.get(version);
        int keyMult = Offset.KEY_MULT.get(version);
        Block tmp = new Block(keyMult);
        for (int i = 0; i < numKeys; i++) {
            // key descriptions do not cross sector boundaries
            int spaceLeft = 512 - offset % 512;
            // If KEY_MULT were 48 and offset were 500, only 12 bytes would remain, so reading
            // would move to 512.
            if (spaceLeft < keyMult) {
                offset += spaceLeft;
            }
            // read key info
            fileSystemCache.seek(segment0, offset);
            // A short read fails with errno 6 and internal code 8; a description that
            // retrieveKeyInfo rejects fails with internal code 23.
            if (fileSystemCache.read(segment0, tmp, CacheDataType.HEADER) != keyMult) {
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                status.setErrno(6);
                status.setIntErrno(8);
                return null;
            }
            offset += keyMult;
            keys[i] = retrieveKeyInfo(version, tmp);
            if (keys[i] == null) {
                // error
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                status.setErrno(6);
                status.setIntErrno(23);
                return null;
            }
        }
        // construct logical parms
        LogicalAttributes logicalAttributes = new LogicalAttributes(minRecSize, maxRecSize, keys, compressFactor);
        // check maximum key length and duplicates
        if (logicalAttributes.getMaxKeySize() != (header.get8(Offset.MAXKSIZE.get(version)) & 0xFF)
                || logicalAttributes.getDuplicates() != header.get16(Offset.DUPKEYS.get(version))) {
            // file corrupted
            fileSystemCache.unlock(segment0Lock);
            // The maximum key size and duplicate count computed from the descriptions must equal
            // the header's own fields, or the open fails with the same errno 6 and internal code
            // 23.
            fileSystemCache.close(segment0);
            status.setErrno(6);
            status.setIntErrno(23);
            return null;
        }
        // collating sequence
        Block collate = null;
        // A zero collate offset means the file has no table. Otherwise 256 bytes are read from 16
        // bytes into that sector, and a short read returns null without setting errno here.
        long collateSectorOffset = header.get32(Offset.COLLATE.get(version)) & 0xFFFFFFFFL;
        if (collateSectorOffset != 0) {
            collate = new Block(256);
            fileSystemCache.seek(segment0, collateSectorOffset + 16);
            if (fileSystemCache.read(segment0, collate, CacheDataType.HEADER) != 256) {
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                return null;
            }
        }
        FileDescriptor indexSegment0 = null;
        FileLock indexSegment0Lock;
        // open/lock index/node file
        if (version > 3 && !rebuildMode) {
            // Version 3 has no index segment, and rebuildMode skips it, leaving indexSegment0 null
            // in the File.
            indexSegment0 = fileSystemCache.open(getIndexSegmentName(fileName, 0), standardizeOpenMode(openMode));
            if (indexSegment0 == null) {
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                if (status.getErrno() == 15) {
                    // possible errno translation
                    status.setErrno(6);
                    status.setIntErrno(69);
                }
                return null;
            }
            indexSegment0Lock = fileSystemCache.lock(indexSegment0);
            if (indexSegment0Lock == null) {
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                fileSystemCache.close(indexSegment0);
                return null;
            }
            // check the index file header
            Block indexHeader = new Block(512);
            if (fileSystemCache.read(indexSegment0, indexHeader, CacheDataType.HEADER) != 512) {
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                fileSystemCache.unlock(indexSegment0Lock);
                fileSystemCache.close(indexSegment0);
                return null;
            }
            int imagic = indexHeader.get32(Offset.I_MAGIC.get(version));
            int iversion = indexHeader.get16(Offset.I_VERSION.get(version));
            // Only versions 4 and 5 have a segment number in the index header, and it must be 0
            // for the first index segment.
            int iseg = 0;
            if (version < 6) {
                iseg = indexHeader.get16(Offset.I_SEGNUM.get(version)) & 0xFFFF;
            }
            if ((imagic != 269620248) || iversion != version || iseg != 0) {
                // broken file
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                fileSystemCache.unlock(indexSegment0Lock);
                fileSystemCache.close(indexSegment0);
                status.setErrno(13);
                return null;
            }
            // When the header's open counter is 0 and the open is strict or not forced, the data
            // header's IVERSION must equal the index header's I_IVERSION, which closeSegment
            // stamps with the tree version. A mismatch fails with errno 6 and internal code 89.
            int openCounter = header.get16(Offset.OPEN_CNT.get(version)) & 0xFFFF;
            if (openCounter == 0 && (config.V_OPEN_STRICT.isOn() || config.V_FORCE_OPEN.isOff())
                    && (header.get32(Offset.IVERSION.get(version)) & 0xFFFFFFFFL) != (indexHeader
                            .get32(Offset.I_IVERSION.get(version)) & 0xFFFFFFFFL)) {
                // broken file
                fileSystemCache.unlock(segment0Lock);
                fileSystemCache.close(segment0);
                fileSystemCache.unlock(indexSegment0Lock);
                fileSystemCache.close(indexSegment0);
                status.setErrno(6);
                status.setIntErrno(89);
                return null;
            }
            // The index file lock is dropped once its checks pass; the descriptor stays open and
            // goes into the File.
            fileSystemCache.unlock(indexSegment0Lock);
        }
        // record overhead
        short recOverhead = header.get16(Offset.REC_OVERHEAD.get(version));
        // max segment size
        long maxSegmentSize = 0;
        // Only versions 4 and 5 record a maximum segment size; for other versions it stays 0.
        if (version == 4 || version == 5) {
            maxSegmentSize = header.get32(Offset.MAX_SEG_SIZE.get(version)) & 0xFFFFFFFFL;
        }
        // instantiate file object
        File visionFile = new File(fileName, openMode, version, header, physicalAttributes, logicalAttributes,
                segment0, indexSegment0, collate, recOverhead, maxSegmentSize,
                isMultiLock(openMode) ? config.V_LOCKS_PER_FILE.getIntegerValue() : 1, canRollback(openMode),
                fileSystemCache);

        // try to lock header
        boolean inputOnly = isInputOnly(openMode);
        // For a non-strict input-only open, V_FORCE_OPEN is on just while lockHeader runs and is
        // restored afterwards.
        boolean forceOpen = config.V_FORCE_OPEN.isOn();
        if (!forceOpen && inputOnly && config.V_OPEN_STRICT.isOff()) {
            config.V_FORCE_OPEN.set(true);
        }
        // The segment 0 file lock is dropped before the header is locked through lockHeader.
        fileSystemCache.unlock(segment0Lock);
        boolean success = lockHeader(visionFile, true, !inputOnly, false);
        config.V_FORCE_OPEN.set(forceOpen);
        // On failure unlockHeader is still called, then both segment files are closed.
        if (!success) {
            unlockHeader(visionFile, false);
            fileSystemCache.close(segment0);
            if (indexSegment0 != null) {
                fileSystemCache.close(indexSegment0);
            }
            return null;
        }
        return visionFile;
    }

    /**
     * Closes every index segment from last to first, and every data segment from last down to 1;
     * segment 0 is left for closeFile. Version 3 has no extra segments. Every close is attempted,
     * and the result is false if any one failed.
     */
    private boolean closeAdditionalSegments(final File visionFile) {
        if (visionFile.getVersion() == 3) {
            return true;
        }
        boolean success = true;
        for (int i = visionFile.getIndexFile().getSegmentCount() - 1; i >= 0; i--) {
            if (!closeSegment(visionFile, BlockType.NODE, i)) {
                success = false;
            }
        }
        for (int i = visionFile.getSegmentCount() - 1; i >= 1; i--) {
            if (!closeSegment(visionFile, BlockType.DATA, i)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Closes data segment 0, the descriptor still open after closeAdditionalSegments.
     */
    private boolean closeFile(final File visionFile) {
        return visionFile.getFileSystemCache().close(retrieveSegment(visionFile, BlockType.DATA, 0));
    }

    /**
     * For writable opens, writes the tree version, cut to 32 bits, into the segment's header
     * before closing. It goes at D_IVERSION for data segments or I_IVERSION for index segments.
     * The close is attempted even if that write fails.
     */
    private boolean closeSegment(final File visionFile, final BlockType type, final int segmentNumber) {
        FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        FileDescriptor segment = retrieveSegment(visionFile, type, segmentNumber);
        boolean success = true;
        if (!isInputOnly(visionFile.getOpenMode())) {
            int offset = type == BlockType.DATA ? Offset.D_IVERSION.get(visionFile.getVersion())
                    : Offset.I_IVERSION.get(visionFile.getVersion());
            Block buffer = new Block(4);
            buffer.put32(0, (int) visionFile.getTreeVersion());
            fileSystemCache.seek(segment, offset);
            success = fileSystemCache.write(segment, buffer, CacheDataType.HEADER) == 4;
        }
        if (!fileSystemCache.close(segment)) {
            success = false;
        }
        return success;
    }

    /**
     * Returns file information.
     *
     * @param fileId file id
     *
     * @return file information; null in case of error
     */
    public FileInfoHelper getFileInfo(final int fileId) {
        // Bundles the logical attributes with the total record count. An unknown id gives errno 1
        // and null; errno is not reset on success.
        File visionFile = fileTable.get(fileId);
        if (visionFile == null) {
            status.setErrno(1);
            return null;
        }
        return new FileInfoHelper(visionFile.getLogicalAttributes(), visionFile.getTotalRecords());
    }

    /**
     * Renames this file with the name passed as an argument.
     *
     * @param oldName old name
     * @param newName new name
     *
     * @return TRUE if successful; FALSE otherwise
     */
    public boolean rename(final String oldName, final String newName) {
        status.setErrno(0);
        // open file in input mode
        int fileId = open(oldName, 0);
        // Renaming follows the same pattern as remove: open to learn the segment counts, read them
        // while registered, close, then rename by name. A file that open rejects is not renamed,
        // and open's errno stays set.
        if (fileId == INVALID_FILE_ID) {
            return false;
        }
        File visionFile = fileTable.get(fileId);
        int version = visionFile.getVersion();
        int numDataSegments = visionFile.getSegmentCount();
        int numIndexSegments = 0;
        if (version > 3) {
            numIndexSegments = visionFile.getIndexFile().getSegmentCount();
        }
        // close the file
        close(fileId, null);
        // rename each segment of the file
        FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        // Segment 0 is renamed first, then from version 4 each further data segment and each index
        // segment. Renaming stops at the first failure, so earlier segments may already carry the
        // new name while later ones keep the old one.
        boolean success = fileSystemCache.rename(getDataSegmentName(oldName, 0), getDataSegmentName(newName, 0));
        if (version > 3) {
            for (int i = 1; success && i < numDataSegments; i++) {
                success = fileSystemCache.rename(getDataSegmentName(oldName, i), getDataSegmentName(newName, i));
            }
            for (int i = 0; success && i < numIndexSegments; i++) {
                success = fileSystemCache.rename(getIndexSegmentName(oldName, i), getIndexSegmentName(newName, i));
            }
        }
        return success;
    }
}
