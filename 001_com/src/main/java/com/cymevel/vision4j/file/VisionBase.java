/*
 * Implements the storage layer of an indexed record file in format versions 3 to 6, switching on
 * visionFile.getVersion() for field widths and layouts. It covers header locking and caching, data
 * and index segment files, block allocation, record storage with optional run-length compression
 * and free lists, and a prefix-compressed index tree per key. Every method works on a File passed
 * in, which holds the shared state: the header cache, one loaded index node with its address, the
 * node path of the last search, the lock table, and the free-list and counter values. Failures are
 * reported through the shared Status. A caller locks the header with lockHeader (or beginRead),
 * reads or changes records and keys, writes the header cache with saveHeader when something
 * changed, and ends with unlockHeader; key changes start from findKey, which selects the key
 * layout through setKey and leaves the loaded node and path that insertKey, splitNode,
 * combineNodes and deleteKeyEntry then edit.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.Block;
import com.cymevel.vision4j.file.internals.BlockType;
import com.cymevel.vision4j.file.internals.CacheDataType;
import com.cymevel.vision4j.file.internals.CombineMode;
import com.cymevel.vision4j.file.internals.FileAddress;
import com.cymevel.vision4j.file.internals.FileDescriptor;
import com.cymevel.vision4j.file.internals.FindKeyResult;
import com.cymevel.vision4j.file.internals.KeyEntry;
import com.cymevel.vision4j.file.internals.KeyInfo;
import com.cymevel.vision4j.file.internals.Lock;
import com.cymevel.vision4j.file.internals.LockType;
import com.cymevel.vision4j.file.internals.LogicalAttributes;
import com.cymevel.vision4j.file.internals.PointerState;
import com.cymevel.vision4j.file.internals.RecordHeader;
import com.cymevel.vision4j.file.internals.RecordStatus;

import java.nio.channels.FileLock;

/**
 * Shared base for the record and key operations. Failure is reported by returning false, 0, null
 * or a zeroed FileAddress after an error number, often with an internal error number, is stored in
 * status. unlockHeader reads status to decide whether to mark the file broken, so an operation's
 * error must still be there when it runs.
 */
public abstract class VisionBase implements Constants {
    /**
     * A key of length 1 whose only byte is 0x7f, the same key makeRoot gives a new root's stopper
     * entry. Key bytes start with the key number, so it sorts after keys whose number byte is
     * below 0x7f. findPrevious searches child nodes with it so that the entry reported before the
     * search position is the child's last one.
     */
    private static final Block FULL_STOPPER_KEY = new Block(new byte[]{1, (byte) 0x7f}); // end of the super sequence
    /**
     * Indexed by 0xfe minus a run marker in inflate: 0xfd picks the space, 0xfc the '0' character
     * and 0xfb the zero byte. Index 0 is not reached because a 0xfe run carries its byte
     * explicitly.
     */
    private static final byte[] COMPRESSED_VALUES = {0, ' ', '0', 0x00};

    /**
     * Read at call time for every behaviour switch, such as extension stripping, lock method,
     * forced or strict opening and corruption marking.
     */
    protected final Config config;
    /**
     * Error state for the last operation; helpers set errno and an internal errno here instead of
     * throwing.
     */
    protected final Status status = new Status();

    protected final FileTable fileTable;

    // CONSTRUCTORS
    public VisionBase(final Config config, final FileTable fileTable) {
        this.config = config;
        this.fileTable = fileTable;
    }

    // HELPERS
    private String stripFileExtension(final String filePath) {
        // Only a dot after the last slash or backslash counts as an extension. "data.dat" gives
        // "data", while "dir.v1/data" (dot at 3, name starting at 7) and "a/.hidden" (dot at 2,
        // name starting at 2) come back unchanged.
        int lastDot = filePath.lastIndexOf('.');
        // must check the scope to not cross path boundaries
        final int startingOffset = Math.max(filePath.lastIndexOf('\\'), filePath.lastIndexOf('/')) + 1;

        return (lastDot > startingOffset) ? filePath.substring(0, lastDot) : filePath;
    }

    protected int standardizeOpenMode(int openMode) {
        // Keeps only the access bits 0x0003, the bits 0x0300 and the bits 0x4010, and turns access
        // values 1 and 3 into 2 while 0 and 2 pass through. For example 0x0101 becomes 0x0102 and
        // 0x4013 becomes 0x4012. It is applied to the mode used to open additional segment files.
        final int open = openMode & 0x0003;
        final int lock = openMode & 0x0300;
        final int multiLock = openMode & 0x4010;
        return ((open == 1) || (open == 3) ? 2 : open) | lock | multiLock;
    }

    /**
     * The low two bits of the open mode select the access: the checks below treat 0 as input-only,
     * 1 as output-only and 3 as extend-only.
     */
    protected boolean isInputOnly(int openMode) {
        return (openMode & 0x0003) == 0;
    }

    protected boolean isOutputOnly(int openMode) {
        return (openMode & 0x0003) == 1;
    }

    protected boolean isExtendOnly(int openMode) {
        return (openMode & 0x0003) == 3;
    }

    /**
     * Bit 0x10 alone marks multi-record locking here; isMultiLock also accepts bit 0x4000, the
     * same bit canRollback tests.
     */
    protected boolean isMultiLockOnly(int openMode) {
        return (openMode & 0x10) != 0;
    }

    protected boolean isMultiLock(int openMode) {
        return ((openMode & 0x10) != 0) || ((openMode & 0x4000) != 0);
    }

    protected boolean canRollback(int openMode) {    // with the transaction log...
        return (openMode & 0x4000) != 0;
    }

    /**
     * The transaction log is used only when one is given, it has an open transaction, the file
     * allows rollback and the file was not opened input-only; any false condition skips logging.
     */
    protected boolean useTransactionLog(final File visionFile, final TransactionLog transactionLog) {
        return (transactionLog != null) && transactionLog.inTransaction() &&
                visionFile.isRollbackable() && !isInputOnly(visionFile.getOpenMode());
    }

    protected String getDataSegmentName(String fileName, final int segment) {
        if (segment == 0)
            return fileName;

        // segment 0 keeps the full name, the extension can be stripped only for segments > 0
        if (config.V_STRIP_DOT_EXTENSION.isOn())
            fileName = stripFileExtension(fileName);

        // Segments below 256 use two hex digits and higher ones four. With stripping on,
        // "data.dat" segment 10 becomes "data.d0a" and segment 300 becomes "data.d012c".
        fileName = fileName + ((segment < 256) ? String.format(".d%02x", segment) : String.format(".d%04x", segment));
        return fileName;
    }

    protected String getIndexSegmentName(String fileName, final int segment) {
        // Unlike data segments, stripping applies to every index segment including 0. With
        // V_STRIP_DOT_EXTENSION on, "data.dat" gets "data.vix"; with it off it gets
        // "data.dat.vix". Segment 1 gets ".v01".
        if (config.V_STRIP_DOT_EXTENSION.isOn())
            fileName = stripFileExtension(fileName);

        if (segment == 0)
            fileName = fileName + ".vix";
        else
            fileName = fileName + ((segment < 256) ? String.format(".v%02x", segment) : String.format(".v%04x", segment));
        return fileName;
    }

    protected String getSegmentName(final String fileName, final BlockType type, final int segment) {
        // Only NODE blocks live in index segments; any other block type is named as a data
        // segment.
        return type == BlockType.NODE ? getIndexSegmentName(fileName, segment) : getDataSegmentName(fileName, segment);
    }

    private boolean hold(final File file) {
        return hold(file, 0);
    }

    /**
     * Takes the whole-file lock on one segment through the file system cache and keeps it in the
     * descriptor. A second call finds it there and succeeds at once; release drops it.
     */
    private boolean hold(final File file, final int segment) {
        final FileDescriptor fileDescriptor = file.getSegment(segment);
        Lock exclusiveLock = fileDescriptor.getExclusiveLock();

        if (exclusiveLock == null) {
            final int openMode = file.getOpenMode();
            // With open-mode bit 0x100 or 0x200 set, no lock is taken at all and the hold counts
            // as granted; getRecordWithLock treats the same bits as exclusive access.
            if ((openMode & 0x200) != 0 || (openMode & 0x100) != 0)
                return true;

            final FileLock nioLock = file.getFileSystemCache().lock(fileDescriptor);
            // A null NIO lock means the lock could not be had; the descriptor is left without a
            // lock and the caller fails.
            if (nioLock == null) return false;
            fileDescriptor.setExclusiveLock(new Lock(0, nioLock));
        }
        return true;
    }

    private boolean release(final File file) {
        return release(file, 0);
    }

    private boolean release(final File file, final int segment) {
        // Calling this when nothing is held does nothing and still returns true.
        final FileDescriptor fileDescriptor = file.getSegment(segment);
        Lock exclusiveLock = fileDescriptor.getExclusiveLock();

        if (exclusiveLock != null) {
            exclusiveLock.release();
            fileDescriptor.setExclusiveLock(null);
        }
        return true;
    }

    /**
     * Makes the in-memory header current before an operation. It takes the header lock, or with
     * V_LOCK_METHOD 1 on a read reads without it, then re-reads the fixed header, refreshes
     * segment sizes and loads newly created segments. With refresh it also reloads every
     * allocation pointer and counter and checks the broken flag; key roots are reloaded only when
     * their version changed. Returns true with isHeaderLocked set, and the caller must end with
     * unlockHeader, preceded by saveHeader when it changed anything.
     */
    protected boolean lockHeader(final File visionFile, final boolean refresh, final boolean updateAllowed, final boolean readOrReadNext) {
        // Already locked normally, so there is nothing to reread. A header held in lockless mode
        // falls through so a write or a second read can take the real lock.
        if (visionFile.isHeaderLocked() && !visionFile.isUnlockedHeaderRead())
            return true;

        // The first lockless read only flips the flag and skips hold. Any other call takes the
        // lock, and if it follows a lockless read the current node is invalidated so loadNode
        // rereads a node cached without the lock.
        if (readOrReadNext && config.V_LOCK_METHOD.is(1) && !visionFile.isUnlockedHeaderRead()) {
            visionFile.setUnlockedHeaderRead(true);
        } else {
            if (visionFile.isUnlockedHeaderRead())
                visionFile.getCurrentNode().invalidate();
            visionFile.setUnlockedHeaderRead(false);
            if (!hold(visionFile))
                return false;
        }

        final FileDescriptor segment0 = visionFile.getSegment(0);
        final int version = visionFile.getVersion();
        // The read goes from file offset 4 into cache offset 4, so the count leaves out the first
        // 4 bytes, which are filled from the version right after the read.
        final int headerSize = Offset.PHDR_SIZE.get(version) - 4;
        final Block headerCache = visionFile.getHeaderCache();
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

        boolean retry;

        do {
            retry = false;
            // now read the file header
            fileSystemCache.seek(segment0, 4);
            if (fileSystemCache.read(segment0, headerCache, 4, headerSize, CacheDataType.HEADER) != headerSize) {
                release(visionFile);
                return false;
            }
            // The first header word is set from the version rather than read: one constant for
            // version 3, another for the rest.
            headerCache.put32(0, visionFile.getVersion() == 3 ? 269620246 : 269620249);

            // During a lockless read, a non-zero UPDATING field was set by a lockHeader call with
            // updates allowed and lock method 1, and not yet cleared by saveHeader. The loop then
            // takes the real lock and reads again; the flag is false after that, so the loop runs
            // at most twice.
            if (visionFile.isUnlockedHeaderRead()) {
                if (headerCache.get16(Offset.UPDATING.get(version)) != 0) {
                    visionFile.setUnlockedHeaderRead(false);
                    if (!hold(visionFile)) return false;
                    retry = true;
                }
            }

        } while (retry);

        // The tree version is an unsigned 32-bit value kept in a long. saveHeader writes it back
        // and loadAdditionalSegment compares segment headers against it.
        visionFile.setTreeVersion(headerCache.get32(Offset.IVERSION.get(version)) & 0xffffffffL);
        fileSystemCache.checkCacheVersion(visionFile.getTreeVersion());

        // Versions above 3 split data and index into separate, possibly multi-segment files, so
        // their sizes and segment counts are refreshed on every lock, not only with refresh.
        if (version > 3) {
            int segmentIndex, isegmentIndex;

            segmentIndex = visionFile.getSegmentCount() - 1;
            // The size of the last data segment comes from the main header when only segment 0
            // exists (32 bits before version 6, 48 bits from 6). Otherwise it comes from the
            // 4-byte size field in the last segment's own header, which updateSegmentSize and
            // createAdditionalSegment write.
            if (segmentIndex == 0) {
                // the file size in the main header is used for segment 0
                if (version < 6)
                    visionFile.setSegmentSize(0, headerCache.get32(Offset.FILESIZE.get(version)) & 0xffffffffL);
                else
                    visionFile.setSegmentSize(0, headerCache.get48(Offset.FILESIZE.get(version)));
            } else {
                // the file size is in the beginning of the data file for segment > 0
                final Block size = new Block(4);
                final FileDescriptor lastSegment = visionFile.getSegment(segmentIndex);

                fileSystemCache.seek(lastSegment, Offset.D_FILESIZE.get(version));
                fileSystemCache.read(lastSegment, size, CacheDataType.HEADER);
                visionFile.setSegmentSize(segmentIndex, size.get32(0) & 0xffffffffL);
            }

            int wholeSegs = 0, segs = 0;

            // Before version 6 the header records the whole-data end segment and the highest data
            // segment number. Version 6 leaves both at 0, so it never loads extra data segments
            // here and its end address always lies in segment 0.
            if (version < 6) {
                wholeSegs = headerCache.get16(Offset.WHOLE_DATA_SEG.get(version)) & 0xffff;
                segs = headerCache.get16(Offset.DATA_SEGS.get(version)) & 0xffff;
            }

            // Loads each segment not yet open up to segs: with 1 segment open and segs 2, segments
            // 1 and 2 are opened in turn. Any failure releases the header lock.
            while (visionFile.getSegmentCount() <= segs)
                if (!loadAdditionalSegment(visionFile, false, visionFile.getSegmentCount())) {
                    release(visionFile);
                    return false;
                }

            // FileSize is the (segment, offset) end of the written data, compared against the
            // next-block pointer in newBlock.
            visionFile.getFileSize().setSegment(wholeSegs);

            if (version < 6)
                visionFile.getFileSize().setOffset(headerCache.get32(Offset.WHOLE_DATA_OFF.get(version)) & 0xffffffffL);
            else
                visionFile.getFileSize().setOffset(headerCache.get48(Offset.WHOLE_DATA_OFF.get(version)));

            final IndexFile indexFile = visionFile.getIndexFile();

            // The index size field sits at I_FILESIZE in the last index segment, 4 bytes wide
            // before version 6 and 6 bytes from 6; the seek is shared by both widths.
            isegmentIndex = indexFile.getSegmentCount() - 1;
            final FileDescriptor lastSegment = indexFile.getSegment(isegmentIndex);
            fileSystemCache.seek(lastSegment, Offset.I_FILESIZE.get(version));
            if (version < 6) {
                final Block size = new Block(4);
                fileSystemCache.read(lastSegment, size, CacheDataType.HEADER);
                indexFile.setSegmentSize(isegmentIndex, size.get32(0) & 0xffffffffL);
            } else {
                final Block size = new Block(6);
                fileSystemCache.read(lastSegment, size, CacheDataType.HEADER);
                indexFile.setSegmentSize(isegmentIndex, size.get48(0));
            }

            wholeSegs = 0;
            segs = 0;

            if (version < 6) {
                wholeSegs = headerCache.get16(Offset.WHOLE_INDEX_SEG.get(version)) & 0xffff;
                segs = headerCache.get16(Offset.INDEX_SEGS.get(version)) & 0xffff;
            }

            // Same catch-up as for data segments, using the index segment count from the header.
            while (indexFile.getSegmentCount() <= segs)
                if (!loadAdditionalSegment(visionFile, true, indexFile.getSegmentCount())) {
                    release(visionFile);
                    return false;
                }

            indexFile.getFileSize().setSegment(wholeSegs);

            if (version < 6)
                indexFile.getFileSize().setOffset(headerCache.get32(Offset.WHOLE_INDEX_OFF.get(version)) & 0xffffffffL);
            else
                indexFile.getFileSize().setOffset(headerCache.get48(Offset.WHOLE_INDEX_OFF.get(version)));
        }

        // With refresh, the free-list heads, next-record and next-block pointers and all counters
        // are copied from the header cache into the File. This overwrites any values changed in
        // memory since the last saveHeader.
        if (refresh) {
            // Version 3 has one segment, so every pointer is forced to segment 0 and the file end
            // comes from FILESIZE. It has no separate index next-block pointer because index nodes
            // are allocated from the data file's next block.
            if (visionFile.getVersion() == 3) {
                visionFile.getFileSize().setOffset(headerCache.get32(Offset.FILESIZE.get(version)) & 0xffffffffL);
                visionFile.getFileSize().setSegment(0);
                visionFile.getNextBlock().setSegment(0);
                visionFile.getNextRec().setSegment(0);
                visionFile.getFreeRec().setSegment(0);
                visionFile.getAbandonedRec().setSegment(0);
                visionFile.getFreeNode().setSegment(0);
            } else if (version < 6) {
                visionFile.getNextBlock().setSegment(headerCache.get16(Offset.NXTBLK_SEG.get(version)) & 0xffff);
                visionFile.getNextRec().setSegment(headerCache.get16(Offset.NXTREC_SEG.get(version)) & 0xffff);
                visionFile.getFreeRec().setSegment(headerCache.get16(Offset.FREEREC_SEG.get(version)) & 0xffff);
                visionFile.getFreeNode().setSegment(headerCache.get16(Offset.FREENODE_SEG.get(version)) & 0xffff);

                final IndexFile indexFile = visionFile.getIndexFile();

                indexFile.getNextBlock().setOffset(headerCache.get32(Offset.I_NXTBLK_OFF.get(version)) & 0xffffffffL);
                indexFile.getNextBlock().setSegment(headerCache.get16(Offset.I_NXTBLK_SEG.get(version)) & 0xffff);
            } else {
                visionFile.getNextBlock().setSegment(0);
                visionFile.getNextRec().setSegment(0);
                visionFile.getFreeRec().setSegment(0);
                visionFile.getFreeNode().setSegment(0);

                final IndexFile indexFile = visionFile.getIndexFile();

                indexFile.getNextBlock().setOffset(headerCache.get48(Offset.I_NXTBLK_OFF.get(version)));
                indexFile.getNextBlock().setSegment(0);
            }

            if (version < 6) {
                visionFile.getNextBlock().setOffset(headerCache.get32(Offset.NXTBLK_OFF.get(version)) & 0xffffffffL);
                visionFile.getNextRec().setOffset(headerCache.get32(Offset.NXTREC_OFF.get(version)) & 0xffffffffL);
                visionFile.getFreeRec().setOffset(headerCache.get32(Offset.FREEREC_OFF.get(version)) & 0xffffffffL);
                visionFile.getFreeNode().setOffset(headerCache.get32(Offset.FREENODE_OFF.get(version)) & 0xffffffffL);
            } else {
                visionFile.getNextBlock().setOffset(headerCache.get48(Offset.NXTBLK_OFF.get(version)));
                visionFile.getNextRec().setOffset(headerCache.get48(Offset.NXTREC_OFF.get(version)));
                visionFile.getFreeRec().setOffset(headerCache.get48(Offset.FREEREC_OFF.get(version)));
                visionFile.getFreeNode().setOffset(headerCache.get48(Offset.FREENODE_OFF.get(version)));
            }
            // Counter widths grow with the version. Used and free node counts are 16 bits before
            // 5, 32 bits in 5 and 48 bits in 6; node usage is 32 bits before 5 and 48 bits
            // afterwards.
            visionFile.setTotalRecords(headerCache.get32(Offset.RECCOUNT.get(version)) & 0xffffffffL);
            visionFile.setDeletedRecords(headerCache.get32(Offset.DELCOUNT.get(version)) & 0xffffffffL);
            visionFile.setNextUniqueId(headerCache.get32(Offset.NEXTUNIQ.get(version)) & 0xffffffffL);
            visionFile.setFreeFailures(headerCache.get16(Offset.FREEFAILS.get(version)) & 0xffff);
            visionFile.setOpenCounter(headerCache.get16(Offset.OPEN_CNT.get(version)) & 0xffff);
            if (version < 5) {
                visionFile.setUsedNodes(headerCache.get16(Offset.NODES_USED.get(version)) & 0xffff);
                visionFile.setFreeNodes(headerCache.get16(Offset.NODES_FREE.get(version)) & 0xffff);
                visionFile.setNodeUsage(headerCache.get32(Offset.NODE_USAGE.get(version)) & 0xffffffffL);
            } else {
                visionFile.setNodeUsage(headerCache.get48(Offset.NODE_USAGE.get(version)));

                if (version < 6) {
                    visionFile.setUsedNodes(headerCache.get32(Offset.NODES_USED.get(version)) & 0xffffffffL);
                    visionFile.setFreeNodes(headerCache.get32(Offset.NODES_FREE.get(version)) & 0xffffffffL);
                    visionFile.getAbandonedRec().setOffset(headerCache.get32(Offset.ABREC_OFF.get(version)) & 0xffffffffL);
                    visionFile.getAbandonedRec().setSegment(headerCache.get16(Offset.ABREC_SEG.get(version)) & 0xffff);
                } else {
                    visionFile.setUsedNodes(headerCache.get48(Offset.NODES_USED.get(version)));
                    visionFile.setFreeNodes(headerCache.get48(Offset.NODES_FREE.get(version)));
                    visionFile.getAbandonedRec().setOffset(headerCache.get48(Offset.ABREC_OFF.get(version)));
                    visionFile.getAbandonedRec().setSegment(0);
                }
                // Abandoned records exist only from version 5, where appendRecord chains free
                // records that keep failing to fit onto that list.
                visionFile.setAbandonedRecords(headerCache.get32(Offset.ABCOUNT.get(version)) & 0xffffffffL);
            }

            // A non-zero broken code fails the open with errno 6 and the stored code as internal
            // errno, unless V_FORCE_OPEN is on. In that case the header is used anyway and the
            // unique-id check below is skipped.
            final short broken = headerCache.get16(Offset.BROKEN.get(version));
            if (broken != 0) {
                if (config.V_FORCE_OPEN.isOff()) {
                    release(visionFile);
                    status.setErrno(6);
                    status.setIntErrno(broken);
                    return false;
                }
            } else if (visionFile.getNextUniqueId() == 0xffffffffL) {
                if (updateAllowed) {
                    final Block tmp = new Block(2);
                    tmp.put16(0, (short) 42);
                    fileSystemCache.seek(segment0, Offset.BROKEN.get(version));
                    fileSystemCache.write(segment0, tmp, CacheDataType.HEADER);
                }
                release(visionFile);
                status.setErrno(6);
                status.setIntErrno(42);
                return false;
            }

            // With lock method 1, an updating holder raises UPDATING in the cache and writes the
            // whole fixed header from offset 0. Lockless readers (the retry above,
            // locklessReadCheck) then see it until saveHeader writes the header with the flag
            // cleared.
            if (updateAllowed && config.V_LOCK_METHOD.is(1)) {
                headerCache.put16(Offset.UPDATING.get(version), (short) 1);
                fileSystemCache.seek(segment0, 0);
                fileSystemCache.write(segment0, headerCache, 0, Offset.PHDR_SIZE.get(version), CacheDataType.HEADER);
            }
        }

        // Key roots change only when makeRoot or combineNodes bump ROOT_VERS, so the per-key info
        // is reread only when that version differs from the one last loaded.
        final long keyRootVersion = headerCache.get32(Offset.ROOT_VERS.get(version)) & 0xffffffffL;

        if (keyRootVersion != visionFile.getKeyRootVersion()) {
            visionFile.setKeyRootVersion(keyRootVersion);
            int offset = Offset.KEYINFO.get(version);
            final int keyMult = Offset.KEY_MULT.get(version);
            final Block tmp = new Block(keyMult);
            final LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();

            for (int i = 0; i < logicalAttributes.getNumKeys(); ++i) {
                // A key info entry never crosses a 512-byte sector: with offset 500 and a 20-byte
                // entry only 12 bytes remain, so the read moves to 512.
                final int spaceLeft = 512 - offset % 512;
                if (spaceLeft < keyMult) offset += spaceLeft;
                fileSystemCache.seek(segment0, offset);
                fileSystemCache.read(segment0, tmp, CacheDataType.HEADER);
                offset += keyMult;
                final KeyInfo keyInfo = logicalAttributes.getKey(i);
                if (version < 6)
                    keyInfo.getKeyRoot().setOffset(tmp.get32(Offset.KEYROOT_OFF.get(version)) & 0xffffffffL);
                else
                    keyInfo.getKeyRoot().setOffset(tmp.get48(Offset.KEYROOT_OFF.get(version)));

                // Only versions 4 and 5 store a root segment; the height is one unsigned byte.
                if (version == 4 || version == 5)
                    keyInfo.getKeyRoot().setSegment(tmp.get16(Offset.KEYROOT_SEG.get(version)) & 0xffff);
                else
                    keyInfo.getKeyRoot().setSegment(0);
                keyInfo.setHeight((short) (tmp.get8(Offset.KEYHEIGHT.get(version)) & 0xff));
            }
        }

        // Set only after every step succeeded; failures above leave it false.
        visionFile.setHeaderLocked(true);
        return true;
    }

    /**
     * In lockless mode, re-reads the fixed header and reports false when UPDATING is set or the
     * tree version differs from the one lockHeader saw, since data read without the lock may then
     * not match. With the lock held, or no lockless read in progress, it returns true without
     * reading.
     */
    public boolean locklessReadCheck(final File visionFile) {
        if (visionFile.isUnlockedHeaderRead()) {
            final int version = visionFile.getVersion();
            final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, 0);
            final Block header = visionFile.getHeaderCache();
            final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

            fileSystemCache.seek(segment, 4);
            fileSystemCache.read(segment, header, 4, Offset.PHDR_SIZE.get(version) - 4, CacheDataType.HEADER);
            final long treeVersion = header.get32(Offset.IVERSION.get(version)) & 0xffffffffL;

            if ((header.get16(Offset.UPDATING.get(version))) > 0 || (treeVersion != visionFile.getTreeVersion()))
                return false;
        }
        return true;
    }

    /**
     * Opens segment n of the data or index and takes its lock only for the header check. It
     * validates the 512-byte segment header and registers the segment with its stored size; the
     * lock is dropped at the end but the descriptor stays open. Callers pass the current segment
     * count as n, so segments are added in order.
     */
    private boolean loadAdditionalSegment(final File visionFile, final boolean asIndexSegment, final int segment) {
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

        final FileDescriptor newSegment = fileSystemCache.open(asIndexSegment ? getIndexSegmentName(visionFile.getName(), segment) : getDataSegmentName(visionFile.getName(), segment), standardizeOpenMode(visionFile.getOpenMode()));
        if (newSegment == null) {
            // Only errno 15 from the open becomes a corruption error (6 with internal 68 for data,
            // 69 for index); other open errors are left as set.
            if (status.getErrno() == 15) {
                status.setErrno(6);
                status.setIntErrno(asIndexSegment ? 69 : 68);
            }
            return false;
        }

        final FileLock newSegmentLock = fileSystemCache.lock(newSegment);
        if (newSegmentLock == null) {
            fileSystemCache.close(newSegment);
            return false;
        }

        final Block segmentHeader = new Block(512);

        if (fileSystemCache.read(newSegment, segmentHeader, CacheDataType.HEADER) != 512) {
            fileSystemCache.unlock(newSegmentLock);
            fileSystemCache.close(newSegment);
            return false;
        }

        final int version = visionFile.getVersion();
        final int openCounter = visionFile.getHeaderCache().get16(Offset.OPEN_CNT.get(version)) & 0xffff;

        // The tree-version cross-check runs only when the header's open counter is 0 and either
        // V_OPEN_STRICT is on or V_FORCE_OPEN is off.
        final boolean checkTreeVersion = (openCounter == 0) && (config.V_OPEN_STRICT.isOn() || config.V_FORCE_OPEN.isOff());

        if (asIndexSegment) {
            final int imagic, iversion, iseg;

            imagic = segmentHeader.get32(Offset.I_MAGIC.get(version));
            iversion = segmentHeader.get16(Offset.I_VERSION.get(version));
            iseg = segmentHeader.get16(Offset.I_SEGNUM.get(version));

            // Magic, format version and segment number must all match, else errno 13. The index
            // and data magic constants differ and equal those createAdditionalSegment writes.
            if (imagic != 269620248 || iversion != version || iseg != segment) {
                fileSystemCache.unlock(newSegmentLock);
                fileSystemCache.close(newSegment);
                status.setErrno(13);
                return false;
            }

            // A segment header whose tree version differs from the main header's fails with
            // internal errno 90 here (89 for data).
            if ((checkTreeVersion) && (visionFile.getTreeVersion() != (segmentHeader.get32(Offset.I_IVERSION.get(version)) & 0xffffffffL))) {
                fileSystemCache.unlock(newSegmentLock);
                fileSystemCache.close(newSegment);
                status.setErrno(6);
                status.setIntErrno(90);
                return false;
            }

            final IndexFile indexFile = visionFile.getIndexFile();

            indexFile.addSegment(newSegment);
            // Segment sizes from segment headers are read as 32-bit values in both branches.
            indexFile.setSegmentSize(segment, segmentHeader.get32(Offset.I_FILESIZE.get(version)) & 0xffffffffL);

        } else {
            final int dmagic, dversion, dseg;

            dmagic = segmentHeader.get32(Offset.D_MAGIC.get(version));
            dversion = segmentHeader.get16(Offset.D_VERSION.get(version));
            dseg = segmentHeader.get16(Offset.D_SEGNUM.get(version));

            if (dmagic != 269620247 || dversion != version || dseg != segment) {
                fileSystemCache.unlock(newSegmentLock);
                fileSystemCache.close(newSegment);
                status.setErrno(13);
                return false;
            }

            if ((checkTreeVersion) && (visionFile.getTreeVersion() != (segmentHeader.get32(Offset.D_IVERSION.get(version)) & 0xffffffffL))) {
                fileSystemCache.unlock(newSegmentLock);
                fileSystemCache.close(newSegment);
                status.setErrno(6);
                status.setIntErrno(89);
                return false;
            }

            visionFile.addSegment(newSegment);
            visionFile.setSegmentSize(segment, segmentHeader.get32(Offset.D_FILESIZE.get(version)) & 0xffffffffL);
        }

        fileSystemCache.unlock(newSegmentLock);

        return true;
    }

    /**
     * Releases the header lock taken by lockHeader. It always drops the cached index node first,
     * so the next loadNode reads from disk. readOrStart is true on read paths (beginRead,
     * finishRead).
     */
    protected boolean unlockHeader(final File visionFile, final boolean readOrStart) {
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        visionFile.getCurrentNode().invalidate();
        if (visionFile.isHeaderLocked()) {
            final FileDescriptor segment0 = visionFile.getSegment(0);
            // When the operation ended with errno 6, the internal code is written into the BROKEN
            // field, so later lockHeader refreshes refuse the file. This happens only for files
            // not opened input-only, and on read paths only when V_MARK_READ_CORRUPT is on.
            if (status.getErrno() == 6 && !isInputOnly(visionFile.getOpenMode())) {
                if (config.V_MARK_READ_CORRUPT.isOn() || (!readOrStart)) {
                    final Block tmp = new Block(2);
                    tmp.put16(0, (short) status.getIntErrno());
                    fileSystemCache.seek(segment0, Offset.BROKEN.get(visionFile.getVersion()));
                    fileSystemCache.write(segment0, tmp, CacheDataType.HEADER);
                }
            }
            // The lockless flag is cleared too, so the next lockHeader starts from scratch.
            release(visionFile);
            visionFile.setHeaderLocked(false);
            visionFile.setUnlockedHeaderRead(false);
        }
        return true;
    }

    /**
     * Copies the File's end addresses, next-record pointer and counters into the header cache and
     * writes the fixed header to the start of segment 0. Free-list heads, next-block pointers, the
     * first record and node counts are not copied here; newBlock, makeNewNode, freeCurrentNode,
     * appendRecord and deleteRecord write them into the cache as they change. bumpVersion raises
     * the tree version first, which the cache and lockless readers compare.
     */
    protected void saveHeader(final File visionFile, final boolean bumpVersion) {
        final int version = visionFile.getVersion();

        if (bumpVersion) visionFile.incTreeVersion();

        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        fileSystemCache.setCacheVersion(visionFile.getTreeVersion());

        final Block header = visionFile.getHeaderCache();

        // Before version 6 the long offsets are cut to 32 bits by the int cast.
        if (version < 6)
            header.put32(Offset.NXTREC_OFF.get(version), (int) visionFile.getNextRec().getOffset());
        else
            header.put48(Offset.NXTREC_OFF.get(version), visionFile.getNextRec().getOffset());

        // Version 3 has only the single FILESIZE field. Versions 4 and 5 store segment counts as
        // count minus one, the same value lockHeader loops up to.
        if (version == 3)
            header.put32(Offset.FILESIZE.get(version), (int) visionFile.getFileSize().getOffset());
        else {
            if (version < 6) {
                header.put16(Offset.NXTREC_SEG.get(version), (short) visionFile.getNextRec().getSegment());
                header.put32(Offset.WHOLE_DATA_OFF.get(version), (int) visionFile.getFileSize().getOffset());
                header.put16(Offset.WHOLE_DATA_SEG.get(version), (short) visionFile.getFileSize().getSegment());
                header.put32(Offset.WHOLE_INDEX_OFF.get(version), (int) visionFile.getIndexFile().getFileSize().getOffset());
                header.put16(Offset.WHOLE_INDEX_SEG.get(version), (short) visionFile.getIndexFile().getFileSize().getSegment());
                header.put16(Offset.DATA_SEGS.get(version), (short) (visionFile.getSegmentCount() - 1));
                header.put16(Offset.INDEX_SEGS.get(version), (short) (visionFile.getIndexFile().getSegmentCount() - 1));
            } else {
                header.put48(Offset.WHOLE_DATA_OFF.get(version), visionFile.getFileSize().getOffset());
                header.put48(Offset.WHOLE_INDEX_OFF.get(version), visionFile.getIndexFile().getFileSize().getOffset());
            }
        }

        header.put32(Offset.RECCOUNT.get(version), (int) visionFile.getTotalRecords());
        header.put32(Offset.DELCOUNT.get(version), (int) visionFile.getDeletedRecords());
        header.put32(Offset.NEXTUNIQ.get(version), (int) visionFile.getNextUniqueId());
        header.put32(Offset.IVERSION.get(version), (int) visionFile.getTreeVersion());
        if (version < 5) {
            header.put32(Offset.NODE_USAGE.get(version), (int) visionFile.getNodeUsage());
        } else {
            header.put48(Offset.NODE_USAGE.get(version), visionFile.getNodeUsage());

            header.put32(Offset.ABCOUNT.get(version), (int) visionFile.getAbandonedRecords());
        }
        header.put16(Offset.FREEFAILS.get(version), (short) visionFile.getFreeFailures());
        // Clearing UPDATING here ends the window lockHeader opened for lockless readers.
        header.put16(Offset.UPDATING.get(version), (short) 0);

        final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, 0);

        fileSystemCache.seek(segment, 0);
        fileSystemCache.write(segment, header, 0, Offset.PHDR_SIZE.get(version), CacheDataType.HEADER);
    }

    /**
     * Version 3 keeps data and index nodes in one file, so every block type maps to data segment
     * 0. Later versions map NODE blocks to index segments and all others to data segments.
     */
    protected FileDescriptor retrieveSegment(final File visionFile, final BlockType type, final int segment) {
        if (visionFile.getVersion() > 3) {
            if (type == BlockType.NODE)
                return visionFile.getIndexFile().getSegment(segment);
            else
                return visionFile.getSegment(segment);
        } else
            return visionFile.getSegment(0);
    }

    // this will update the relevant segment header
    // should be used only with vision > 3
    private boolean updateSegmentSize(final File visionFile, final BlockType type, final FileAddress endAddress) {
        // Records endAddress's offset as the size of its segment. Index sizes go in the index
        // segment header and data segments above 0 use their own header. Data segment 0 uses the
        // main header's FILESIZE field, also copied into the header cache so the next saveHeader
        // writes the same bytes.
        final int offset;
        final Block buffer;
        final int version = visionFile.getVersion();

        // The size is 4 bytes before version 6 (offset cast to int) and 6 bytes from 6.
        if (version < 6) {
            buffer = new Block(4);
            buffer.put32(0, (int) endAddress.getOffset());
        } else {
            buffer = new Block(6);
            buffer.put48(0, endAddress.getOffset());
        }

        if (type == BlockType.NODE) {
            visionFile.getIndexFile().setSegmentSize(endAddress.getSegment(), endAddress.getOffset());
            offset = Offset.I_FILESIZE.get(version);
        } else {
            visionFile.setSegmentSize(endAddress.getSegment(), endAddress.getOffset());
            if (endAddress.getSegment() > 0)
                offset = Offset.D_FILESIZE.get(version);
            else {
                offset = Offset.FILESIZE.get(version);
                visionFile.getHeaderCache().copy(offset, buffer, 0, buffer.size());
            }
        }

        final FileDescriptor lastSegment = retrieveSegment(visionFile, type, endAddress.getSegment());
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

        fileSystemCache.seek(lastSegment, offset);
        return fileSystemCache.write(lastSegment, buffer, CacheDataType.HEADER) == buffer.size();
    }

    /**
     * Creates the next data or index segment file. It is first opened with access 1 and closed,
     * then reopened with the file's standardized mode. It then gets a 512-byte header (magic,
     * version, segment number, size 512) and is registered with size 512, so its first usable
     * offset is 512.
     */
    private boolean createAdditionalSegment(final File visionFile, final BlockType type) {
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        SegmentedFile segmentedFile = visionFile;

        if (type == BlockType.NODE)
            segmentedFile = visionFile.getIndexFile();

        // Segment numbers are stored in 16-bit fields, so at 0xffff segments the call fails with
        // errno 6 and internal errno 99 before touching the disk.
        if (segmentedFile.getSegmentCount() >= 0xffff) {
            status.setErrno(6);
            status.setIntErrno(99);
            return false;
        }

        final int index = segmentedFile.getSegmentCount();
        final String newSegmentName = getSegmentName(visionFile.getName(), type, index);

        // need to create the new file first
        FileDescriptor newSegment = fileSystemCache.open(newSegmentName, 1);
        // Open failures report errno 1; a short header write closes the descriptor and returns
        // false without setting errno.
        if (newSegment == null) {
            status.setErrno(1);
            return false;
        }

        fileSystemCache.close(newSegment);

        newSegment = fileSystemCache.open(newSegmentName, standardizeOpenMode(visionFile.getOpenMode()));
        if (newSegment == null) {
            status.setErrno(1);
            return false;
        }

        final int version = visionFile.getVersion();
        final Block header = new Block(512);
        if (type == BlockType.NODE) {
            header.put32(Offset.I_MAGIC.get(version), 269620248);
            header.put16(Offset.I_VERSION.get(version), (short) version);
            header.put16(Offset.I_SEGNUM.get(version), (short) index);
            header.put32(Offset.I_FILESIZE.get(version), 512);
        } else {
            header.put32(Offset.D_MAGIC.get(version), 269620247);
            header.put16(Offset.D_VERSION.get(version), (short) version);
            header.put16(Offset.D_SEGNUM.get(version), (short) index);
            header.put32(Offset.D_FILESIZE.get(version), 512);
        }

        if (fileSystemCache.write(newSegment, header, CacheDataType.HEADER) != 512) {
            fileSystemCache.close(newSegment);
            return false;
        }

        segmentedFile.addSegment(newSegment);
        segmentedFile.setSegmentSize(index, 512);

        return true;
    }

    /**
     * Allocates one block of blockingFactor 512-byte sectors at the next-block pointer: the data
     * file's, or the index file's for NODE blocks after version 3. When the pointer is at or past
     * the written end, the file first grows by extensionFactor blocks of zeroed sectors. Then the
     * pointer advances by one block and is stored in the header cache. The allocated block starts
     * at the pointer's value before the call, which is why callers read getNextBlock first.
     */
    private boolean newBlock(final File visionFile, final BlockType type) {
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        SegmentedFile segmentedFile;
        final int version = visionFile.getVersion();
        segmentedFile = visionFile;

        if (version > 3 && type == BlockType.NODE)
            segmentedFile = visionFile.getIndexFile();

        int extensionFactor = visionFile.getPhysicalAttributes().getExtensionFactor();

        if (type == BlockType.NODE) {
            // Index growth is scaled by V_INDEX_BLOCK_PERCENT and rounded. Factor 10 at 25 percent
            // gives 2.5+0.5, so 3 blocks; at 1 percent it gives 0.6, truncated to 0 and raised to
            // 1.
            extensionFactor = (int) ((extensionFactor * (config.V_INDEX_BLOCK_PERCENT.getIntegerValue() / 100.0)) + 0.5);
            if (extensionFactor < 1)
                extensionFactor = 1;
        }

        final FileAddress nextBlock = segmentedFile.getNextBlock();
        final FileAddress endingBlock = nextBlock.copy();

        FileDescriptor lastSegment = retrieveSegment(visionFile, type, nextBlock.getSegment());
        fileSystemCache.seek(lastSegment, nextBlock.getOffset());

        final CacheDataType cacheType = type == BlockType.NODE ? CacheDataType.INDEX : CacheDataType.RECORD;
        final int blockingFactor = visionFile.getPhysicalAttributes().getBlockingFactor();
        final FileAddress fileSize = segmentedFile.getFileSize();
        final Block block = new Block(512);

        // Blocks below the current end were written by an earlier extension and are reused without
        // growing the file.
        if (nextBlock.ge(fileSize)) {
            for (int i = 0; i < extensionFactor; ++i) {
                // Version 3 marks block starts. The first sector of the first new block gets the
                // requested type and the first sector of each further block gets EMPTY; every
                // other sector starts with 0 because the byte is cleared after each write.
                if (version == 3) {
                    block.put8(0, ((i == 0) ? type.getVal() : BlockType.EMPTY.getVal()));
                }
                int sectorCounter = 0;
                boolean changedSegment = false;
                for (int y = 0; y < blockingFactor; ++y) {
                    // In versions 4 and 5 a segment is closed once the end passes max size minus
                    // one sector. Its size is recorded, a new segment is created and writing
                    // resumes at offset 512 after the new header. Subtracting sectorCounter
                    // restarts the block there, so a block never straddles segments: with
                    // blockingFactor 4 and 2 sectors already in the old segment, y goes from 2
                    // back to 0 and all 4 sectors land in the new one.
                    if (((version == 4) || (version == 5)) && (endingBlock.getOffset() > visionFile.getMaxSegmentSize() - 512)) {
                        // need to mark the segment as exhausted
                        if (!updateSegmentSize(visionFile, type, endingBlock)) {
                            status.setErrno(1);
                            return false;
                        }
                        // adding a new segment
                        if (!createAdditionalSegment(visionFile, type)) return false;
                        endingBlock.incSegment();
                        endingBlock.setOffset(512);
                        lastSegment = retrieveSegment(visionFile, type, endingBlock.getSegment());
                        fileSystemCache.seek(lastSegment, endingBlock.getOffset());
                        y -= sectorCounter;
                        changedSegment = true;
                    }

                    if (!changedSegment) ++sectorCounter;

                    if (fileSystemCache.write(lastSegment, block, cacheType) != 512) return false;
                    endingBlock.incOffset(512);
                    block.put8(0, (byte) 0);
                }
            }
            // The file end becomes the last written sector; after version 3 the segment header
            // size is written too.
            fileSize.copyFrom(endingBlock);

            if (version > 3 && !updateSegmentSize(visionFile, type, fileSize)) {
                status.setErrno(1);
                return false;
            }
        } else if ((version == 3) && (type != BlockType.NODE)) {
            block.put8(0, type.getVal());
            fileSystemCache.write(lastSegment, block, 0, 1, cacheType);
        }

        final Block header = visionFile.getHeaderCache();
        final int totalBLockSize = blockingFactor * 512;

        if (version == 3) {
            nextBlock.incOffset(totalBLockSize);
            header.put32(Offset.NXTBLK_OFF.get(version), (int) nextBlock.getOffset());
        } else {
            // Before version 6, a pointer beyond the room for one more block means the block just
            // allocated went to offset 512 of the next segment. The next block therefore follows
            // it at 512 plus the block size there.
            if ((version < 6) && (nextBlock.getOffset() > visionFile.getMaxSegmentSize() - totalBLockSize)) {
                nextBlock.incSegment();
                nextBlock.setOffset(512 + totalBLockSize);
            } else
                nextBlock.incOffset(totalBLockSize);

            if (type == BlockType.NODE) {
                if (version < 6) {
                    header.put32(Offset.I_NXTBLK_OFF.get(version), (int) nextBlock.getOffset());
                    header.put16(Offset.I_NXTBLK_SEG.get(version), (short) nextBlock.getSegment());
                } else
                    header.put48(Offset.I_NXTBLK_OFF.get(version), nextBlock.getOffset());
            } else {
                if (version < 6) {
                    header.put32(Offset.NXTBLK_OFF.get(version), (int) nextBlock.getOffset());
                    header.put16(Offset.NXTBLK_SEG.get(version), (short) nextBlock.getSegment());
                } else
                    header.put48(Offset.NXTBLK_OFF.get(version), nextBlock.getOffset());
            }
        }

        return true;
    }

    /**
     * Reads size bytes of a record at source into buffer and returns the address just past the
     * last byte read. Any failure sets errno 6 with internal errno 83 and returns a zeroed
     * address, which callers test with isZero.
     */
    protected FileAddress getRecord(final File visionFile, final Block buffer, int size, final FileAddress source, final boolean skipFirstByte) {
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        final FileAddress address = source.copy();
        int bufferOffset = 0;

        // Skipping the first byte keeps the read off the one byte createLock locks on each record;
        // buffer position 0 keeps whatever it held.
        if (skipFirstByte) {
            address.incOffset(1);
            --size;
            bufferOffset = 1;
        }

        if (address.getOffset() < 0) {
            status.setErrno(6);
            status.setIntErrno(83);
            address.initialize();
            return address;
        }

        if (address.getSegment() >= visionFile.getSegmentCount()) {
            status.setErrno(6);
            status.setIntErrno(83);
            address.initialize();
            return address;
        }

        FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, address.getSegment());
        // In version 3 a record can run across blocks. Each block keeps its last 4 bytes for the
        // offset of the next block in the chain, and reading resumes one byte after that offset to
        // skip the block's type byte. With 512-byte blocks and a record at 1000, 1000 % 512 is
        // 488, so at most 20 bytes come from this block before the link at 1020.
        if (visionFile.getVersion() == 3) {
            // vision 3 is a single segment so need to check if we are spanning on the next block
            final Block nextBlock = new Block(4);
            final int blockSize = visionFile.getBlockSize();

            while (true) {
                fileSystemCache.seek(segment, address.getOffset());
                final int readAmount = Math.min(size, blockSize - ((int) (address.getOffset() % blockSize)) - 4);
                if (readAmount > 0) {
                    if (fileSystemCache.read(segment, buffer, bufferOffset, readAmount, CacheDataType.RECORD) != readAmount) {
                        status.setErrno(6);
                        status.setIntErrno(83);
                        address.initialize();
                        return address;
                    }
                }
                size -= readAmount;
                bufferOffset += readAmount;

                // The returned address is the byte after the data, not after a link.
                if (size == 0) {
                    address.incOffset(readAmount);
                    break;
                }

                if (fileSystemCache.read(segment, nextBlock, CacheDataType.RECORD) != 4) {
                    status.setErrno(6);
                    status.setIntErrno(83);
                    address.initialize();
                    return address;
                }

                address.setOffset(nextBlock.get32(0) + 1);
                // A link of 0 or below yields an offset of at most 1 and is treated as a broken
                // chain rather than followed.
                if (address.getOffset() <= 1) {
                    status.setErrno(6);
                    status.setIntErrno(83);
                    address.initialize();
                    return address;
                }
            }
            return address;
        }

        // Later versions store each record contiguously within one segment, so one read is enough.
        fileSystemCache.seek(segment, address.getOffset());

        if (fileSystemCache.read(segment, buffer, bufferOffset, size, CacheDataType.RECORD) != size) {
            status.setErrno(6);
            status.setIntErrno(83);
            address.initialize();
            return address;
        }
        address.incOffset(size);

        return address;
    }

    /**
     * Locks and reads the record at recordAddress into record and returns its data length, or 0 on
     * failure; with record null it only locks and returns the block size. The program lock from a
     * previous read is dropped first. recordHeader receives the stored header, which rewriteRecord
     * later needs, and any read failure releases the lock taken here.
     */
    protected int getRecordWithLock(final File visionFile, final byte[] record, final FileAddress recordAddress, final RecordHeader recordHeader, final LockType lockType) {
        unlockRecord(visionFile);

        int size = visionFile.getBlockSize();
        // In version 3 an offset 4 bytes before a block end points at a link word, never at a
        // record, so it is rejected with internal errno 31.
        if (visionFile.getVersion() == 3) {
            final int mod = size - ((int) (recordAddress.getOffset() % size));
            if (mod == 4) {
                status.setErrno(6);
                status.setIntErrno(31);
                return 0;
            }
        }

        // No lock is taken for input-only files, files opened with either bit of 0x300, or
        // F_NO_LOCK 1. Any other non-zero F_NO_LOCK still takes a lock as a test and releases it
        // at once; only F_NO_LOCK 0 keeps it in the table.
        final boolean exclusive = (visionFile.getOpenMode() & 0x300) != 0;
        final boolean noLock = isInputOnly(visionFile.getOpenMode()) || exclusive || config.F_NO_LOCK == 1;
        boolean keepLock = !noLock && config.F_NO_LOCK == 0;
        boolean alreadyLockedByUs = false;
        int i = 0;

        final Lock[] locks = visionFile.getLocks();
        final int maxLocks = locks.length;
        // The lock table is kept packed, so the scan ends at the first null slot, which becomes
        // the slot for the new lock. A record already locked by this file only has its lock type
        // updated. A full table fails with errno 18, internal 3. With a single slot the scan is
        // skipped and slot 0 is used.
        if (!noLock && (maxLocks > 1)) {
            for (; i < maxLocks; ++i) {
                if (locks[i] == null) break;
                if (locks[i].getAddress().eq(recordAddress)) {
                    keepLock = false;    // we already have a lock on this address...
                    locks[i].updateType(lockType);
                    alreadyLockedByUs = true;
                    break;
                }
            }

            if (!alreadyLockedByUs && i >= maxLocks) {
                status.setErrno(18);
                status.setIntErrno(3);
                return 0;
            }
        }

        if (!noLock && !alreadyLockedByUs) {
            // A null lock means the record is held elsewhere; the call fails without reading.
            Lock lock = createLock(visionFile, recordAddress, lockType);
            if (lock == null) return 0;
            if (keepLock) locks[i] = lock;
            else lock.release();
        }

        // A lock-only call returns here with the block size.
        if (record == null) return size;

        // When reads must not touch locked bytes (input-only or F_NO_LOCK above 0), getRecord
        // skips the locked first byte.
        final boolean avoidEnforcedLock = isInputOnly(visionFile.getOpenMode()) || config.F_NO_LOCK > 0;
        final Block recordBuffer = visionFile.getRecord();
        FileAddress nextAddress;
        final LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();

        // Fixed-length, uncompressed records are read whole in one go. The header must then be
        // live with its used length within the maximum, else internal errno 82.
        if (logicalAttributes.getMinRecordSize() >= logicalAttributes.getMaxRecordSize() && (!logicalAttributes.isCompressed())) {
            nextAddress = getRecord(visionFile, recordBuffer, recordBuffer.size(), recordAddress, avoidEnforcedLock);
            if (nextAddress.isZero()) {
                if (keepLock) {
                    locks[i].release();
                    locks[i] = null;
                }
                return 0;
            }

            unpackRecordHeader(visionFile, recordBuffer, recordHeader);
            if (recordHeader.getStatus() == RecordStatus.NO_STATUS && recordHeader.getUsed() <= logicalAttributes.getMaxRecordSize()) {
                size = recordHeader.getUsed();
            } else {
                status.setErrno(6);
                status.setIntErrno(82);
                if (keepLock) {
                    locks[i].release();
                    locks[i] = null;
                }
                return 0;
            }
        } else {
            nextAddress = getRecord(visionFile, recordBuffer, visionFile.getRecordOverhead(), recordAddress, avoidEnforcedLock);
            if (nextAddress.isZero()) {
                if (keepLock) {
                    locks[i].release();
                    locks[i] = null;
                }
                return 0;
            }

            unpackRecordHeader(visionFile, recordBuffer, recordHeader);
            if (recordHeader.getStatus() == RecordStatus.NO_STATUS &&
                    recordHeader.getUsed() <= logicalAttributes.getMaxRecordSize() &&
                    recordHeader.getUsed() > 0) {
                // In a compressed file a record whose body was stored raw has its uncompressed
                // flag set (appendRecord and rewriteRecord set it when deflate gained nothing), so
                // it is read straight into the record buffer.
                final boolean compressed = logicalAttributes.isCompressed() && !recordHeader.isUncompressed();
                nextAddress = getRecord(visionFile, compressed ? visionFile.getCompressedRecord() : recordBuffer, visionFile.getRecordOverhead() + recordHeader.getUsed(), recordAddress, avoidEnforcedLock);
                if (nextAddress.isZero()) {
                    if (keepLock) {
                        locks[i].release();
                        locks[i] = null;
                    }
                    return 0;
                }
                if (compressed) {
                    // inflate decodes from the compressed buffer into the record buffer at the
                    // same offset, and returns 0 when the output would exceed the maximum record
                    // size.
                    size = inflate(visionFile, recordBuffer, visionFile.getRecordOverhead(), recordHeader.getUsed());
                    if (size == 0) {
                        status.setErrno(6);
                        status.setIntErrno(85);
                        if (keepLock) {
                            locks[i].release();
                            locks[i] = null;
                        }
                        return 0;
                    }
                } else
                    size = recordHeader.getUsed();    // not compressed
            } else {
                // invalid record
                status.setErrno(6);
                status.setIntErrno(81);
                if (keepLock) {
                    locks[i].release();
                    locks[i] = null;
                }
                return 0;
            }
        }

        // Copies at most record.length bytes. A longer record is cut; with a shorter one the rest
        // of the caller's array keeps its old content.
        System.arraycopy(recordBuffer.getBytes(), visionFile.getRecordOverhead(), record, 0, Math.min(record.length, size));

        // The locked record and its primary key (key 0 segments concatenated in key order) are
        // remembered so isCurrentLockedRecord can later match the same record by key.
        if (keepLock || exclusive) {
            visionFile.getCurrentRecord().copyFrom(recordAddress);
            final KeyInfo pk = logicalAttributes.getKey(0);

            int storeOffset = 0;
            for (int n = 0; n < pk.getSegments(); ++n) {
                final int segmentSize = pk.getSize(n);
                visionFile.getCurrentPrimaryKey().copy(storeOffset, record, pk.getOffset(n), segmentSize);
                storeOffset += segmentSize;
            }

            // Unless V_INTERNAL_LOCKS is on, the one-byte lock is widened to cover the rest of the
            // record up to nextAddress.
            if (keepLock && config.V_INTERNAL_LOCKS.isOff())
                extendLock(visionFile, locks[i], nextAddress);
        }

        return size;
    }

    /**
     * Writes size0 bytes of buffer at destination and returns the address after the last byte, or
     * a zeroed address on failure. In append mode new blocks are allocated as needed, and
     * destination itself is moved when the record has to start elsewhere; otherwise the space must
     * already exist.
     */
    protected FileAddress setRecord(final File visionFile, final Block buffer, final int size0, final FileAddress destination, final boolean appendMode) {
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        FileAddress address = destination.copy();
        int bufferOffset = 0;
        int size = size0;
        FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, address.getSegment());
        final int version = visionFile.getVersion();

        // Version 3 fills each block up to its 4-byte link word. When data remains, append mode
        // links to the block newBlock is about to hand out (the current next-block address, read
        // before newBlock advances it) and writes that link. Rewrite mode follows the existing
        // link instead and fails with internal errno 86 if the link can't be read.
        if (version == 3) {
            final Block nextBlock = new Block(4);
            final int blockSize = visionFile.getBlockSize();

            while (true) {
                fileSystemCache.seek(segment, address.getOffset());
                final int writeAmount = Math.min(size, blockSize - ((int) (address.getOffset() % blockSize)) - 4);

                if (writeAmount > 0) {
                    if (fileSystemCache.write(segment, buffer, bufferOffset, writeAmount, CacheDataType.RECORD) != writeAmount) {
                        address.initialize();
                        return address;
                    }
                }
                size -= writeAmount;

                if (size == 0) {
                    address.incOffset(writeAmount);
                    return address;
                }

                bufferOffset += writeAmount;

                if (appendMode) {
                    address = visionFile.getNextBlock().copy();
                    nextBlock.put32(0, (int) address.getOffset());
                    // Data in the next block starts after its type byte.
                    address.incOffset(1);  // skip first byte!
                    fileSystemCache.write(segment, nextBlock, CacheDataType.RECORD);
                    if (!newBlock(visionFile, BlockType.DATA)) {
                        address.initialize();
                        return address;
                    }
                } else {
                    if (fileSystemCache.read(segment, nextBlock, CacheDataType.RECORD) != 4) {
                        status.setErrno(6);
                        status.setIntErrno(86);
                        address.initialize();
                        return address;
                    }
                    address.setOffset(nextBlock.get32(0) + 1);
                }
                // If nothing fit before the link word, the record really starts in the next block,
                // so the caller's destination is moved there.
                if (writeAmount == 0) destination.copyFrom(address);
            }
        }

        // Counts the new blocks needed so that every byte from offset to offset+size lies in
        // allocated space; the block under offset is taken as already allocated.
        if (appendMode) {
            int appendAmount = 0;
            long offset = address.getOffset();
            final int blockSize = visionFile.getBlockSize();

            if (version < 6) {
                final long segmentSize = visionFile.getMaxSegmentSize();
                // Before version 6, a record that would cross the segment's maximum size moves to
                // offset 512 of the next segment. The blocks left in the old segment are allocated
                // too, moving the next-block pointer past them: with a 10240-byte maximum,
                // 1024-byte blocks and offset 9000, 1240/1024+1 gives 2 blocks.
                if (offset > (segmentSize - size)) {
                    appendAmount += ((segmentSize - offset) / blockSize) + 1;
                    address.incSegment();
                    address.setOffset(512);
                    destination.copyFrom(address);
                }

                // Segments above 0 start their blocks after a 512-byte header, so block boundaries
                // are measured from there.
                if (address.getSegment() > 0) offset = address.getOffset() - 512;
            }

            // With 1024-byte blocks at offset 1000 only 24 bytes remain. A 100-byte record needs
            // (100-24)/1024+1 = 1 new block; a 10-byte one needs none.
            final int spaceLeft = blockSize - ((int) (offset % blockSize));

            if (size >= spaceLeft) {
                appendAmount += ((size - spaceLeft) / blockSize) + 1;
            }

            while (appendAmount-- > 0) {
                if (!newBlock(visionFile, BlockType.DATA)) {
                    address.initialize();
                    return address;
                }
            }

            // The record may now sit in a later segment, so its descriptor is looked up again.
            if (version < 6)
                segment = retrieveSegment(visionFile, BlockType.DATA, address.getSegment());
        }
        fileSystemCache.seek(segment, address.getOffset());

        // Outside version 3 the whole buffer is written in one call from its start.
        if (fileSystemCache.write(segment, buffer, 0, size, CacheDataType.RECORD) != size) {
            address.initialize();
            return address;
        }
        address.incOffset(size);

        return address;
    }

    // extract the record header
    private void unpackRecordHeader(final File visionFile, final Block buffer, final RecordHeader recordHeader) {
        // Before version 5 the header is size (16 bits) and used (16 bits, top bit the
        // uncompressed flag), plus a 32-bit unique id at 4 only for files with duplicate keys. A
        // used length of 0 is what marks a deleted record. The next-deleted link lives after the
        // header, where appendRecord and deleteRecord handle it.
        final int version = visionFile.getVersion();

        if (version < 5) {
            recordHeader.setSize(buffer.get16(0) & 0xffff);

            short used = buffer.get16(2);

            // A stored used value of 0x8010 means 16 bytes stored uncompressed.
            if ((used & 0x8000) != 0) {
                recordHeader.setUncompressed(true);
                used &= 0x7fff;
            }
            recordHeader.setUsed(used);
            recordHeader.setUniqueId(visionFile.getLogicalAttributes().getDuplicates() > 0 ? buffer.get32(4) & 0xffffffffL : 0);
            recordHeader.setStatus(recordHeader.getUsed() == 0 ? RecordStatus.DELETED : RecordStatus.NO_STATUS);
            recordHeader.getNextDeleted().initialize();

        } else {
            // From version 5, size and used are 32 bits and byte 8 holds the status with the
            // uncompressed bit. The bytes from 9 hold either the unique id of a live record or the
            // next link of a deleted or abandoned one: a 32-bit offset and 16-bit segment in
            // version 5, a 48-bit offset in 6.
            recordHeader.setSize(buffer.get32(0));
            recordHeader.setUsed(buffer.get32(4));

            final byte status = buffer.get8(8);
            if ((status & RecordStatus.UNCOMPRESSED_BIT) != 0)
                recordHeader.setUncompressed(true);

            recordHeader.setStatus(RecordStatus.from(status));

            if (recordHeader.getStatus() == RecordStatus.NO_STATUS) {
                recordHeader.setUniqueId(visionFile.getLogicalAttributes().getDuplicates() > 0 ? buffer.get32(9) & 0xffffffffL : 0);
                recordHeader.getNextDeleted().initialize();
            } else {
                final FileAddress nextRec = new FileAddress();
                if (version < 6) {
                    nextRec.setOffset(buffer.get32(9) & 0xffffffffL);
                    nextRec.setSegment(buffer.get16(13) & 0xffff);
                } else
                    nextRec.setOffset(buffer.get48(9));
                recordHeader.getNextDeleted().copyFrom(nextRec);
                recordHeader.setUniqueId(0);
            }
        }
    }

    // store the record header
    private void packRecordHeader(final File visionFile, final Block buffer, final RecordHeader recordHeader) {
        // Inverse of unpackRecordHeader. Before version 5 a non-live status is written as used 0
        // with a zero unique id, and the next-deleted link is left for the caller to write after
        // the header, as deleteRecord does.
        final int version = visionFile.getVersion();

        if (version < 5) {
            buffer.put16(0, (short) recordHeader.getSize());

            if (recordHeader.getStatus() == RecordStatus.NO_STATUS) {
                short used = (short) recordHeader.getUsed();
                if (recordHeader.isUncompressed()) used |= 0x8000;
                buffer.put16(2, used);

                if (visionFile.getLogicalAttributes().getDuplicates() > 0)
                    buffer.put32(4, (int) recordHeader.getUniqueId());
            } else {
                buffer.put16(2, (short) 0);

                if (visionFile.getLogicalAttributes().getDuplicates() > 0)
                    buffer.put32(4, 0);
            }
        } else {
            buffer.put32(0, recordHeader.getSize());
            buffer.put32(4, recordHeader.getUsed());

            // From version 5 the status byte carries the uncompressed flag, and non-live records
            // store their next link at 9 instead of a unique id.
            byte status = recordHeader.getStatus().getVal();
            if (recordHeader.isUncompressed())
                status |= RecordStatus.UNCOMPRESSED_BIT;

            buffer.put8(8, status);

            if (recordHeader.getStatus() == RecordStatus.NO_STATUS) {
                if (visionFile.getLogicalAttributes().getDuplicates() > 0)
                    buffer.put32(9, (int) recordHeader.getUniqueId());
            } else {
                if (version < 6) {
                    buffer.put32(9, (int) recordHeader.getNextDeleted().getOffset());
                    buffer.put16(13, (short) recordHeader.getNextDeleted().getSegment());
                } else
                    buffer.put48(9, recordHeader.getNextDeleted().getOffset());
            }
        }
    }

    /**
     * Bytes a stored node address takes: a 4-byte offset in version 3, a 32-bit offset plus a
     * 16-bit segment in versions 4 and 5, and a 48-bit offset in 6.
     */
    private int fileAddressSize(final int version) {
        switch (version) {
            case 3:
                return 4;
            case 4:
            case 5:
                return 6;
            default:
                return 6;    // version 6
        }
    }

    /**
     * Smallest body a record gets. In versions 3 and 4 a deleted record keeps its next-deleted
     * link after the header, so its body must hold 4 or 6 bytes; from version 5 the link is in the
     * header and 1 byte suffices.
     */
    private int checkMinRecordSize(final int version, final int sizeToEvaluate) {
        switch (version) {
            case 3:
                return Math.max(sizeToEvaluate, 4);
            case 4:
                return Math.max(sizeToEvaluate, 6);
            case 5:
            case 6:
                return Math.max(sizeToEvaluate, 1);
            default:
                return sizeToEvaluate;
        }
    }

    // load node into buffer
    protected boolean loadNode(final File visionFile, final FileAddress address) {
        // Loads the node at address into the file's single loaded-node buffer, unless that address
        // is already the current node; then the buffer is used as is. Code that edits the buffer
        // without saving it, or that runs after the lock was dropped, must invalidate the current
        // node to force a reread.
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
        final FileAddress currentBlock = visionFile.getCurrentNode();

        if (!address.eq(currentBlock)) {
            final FileDescriptor segment = retrieveSegment(visionFile, BlockType.NODE, address.getSegment());

            fileSystemCache.seek(segment, address.getOffset());

            if (fileSystemCache.read(segment, visionFile.getLoadedNode(), CacheDataType.INDEX) != visionFile.getBlockSize()) {
                // A short read invalidates the current node so a half-filled buffer is never taken
                // for a cached node.
                currentBlock.invalidate();
                return false;
            }

            currentBlock.copyFrom(address);
        }

        return true;
    }

    // build the super sequence for the given key
    protected void buildKey(final File visionFile, final int keyNum, final byte[] record, final Block keyBuffer) {
        // Builds the search key: byte 0 is the length counting the key number byte, byte 1 the key
        // number, then each key segment's bytes from the record in order. The key number is
        // compared as the first key byte, so keys of different key numbers never compare equal.
        // With a total size of 8, byte 0 is 9 and the key bytes fill 2 to 9.
        int offset = 2;
        final KeyInfo keyInfo = visionFile.getLogicalAttributes().getKey(keyNum);
        keyBuffer.put8(0, (byte) (keyInfo.getTotalSize() + 1));
        keyBuffer.put8(1, (byte) keyNum);

        for (int i = 0; i < keyInfo.getSegments(); ++i) {
            int size = keyInfo.getSize(i);
            int keyOffset = keyInfo.getOffset(i);
            // With a collating table each byte is translated on the way in, so keys compare in
            // collated order.
            if (visionFile.hasCollate()) {
                while (size > 0) {
                    keyBuffer.put8(offset++, visionFile.collate(record[keyOffset++] & 0xff));
                    --size;
                }
            } else {
                keyBuffer.copy(offset, record, keyOffset, size);
                offset += size;
            }
        }
    }

    /**
     * Computes where key keyNumber's info entry sits in segment 0. Version 3 stores all entries in
     * a row from KEYINFO. Later versions put the first BLK_1_KEYS entries there and the rest in
     * following 512-byte sectors, BLK_N_KEYS to a sector: if the first sector held 5 and later
     * ones 20, key 27 would be entry 2 of the sector at 1024.
     */
    private long getKeyInfoOffset(final File visionFile, final int keyNumber) {
        final int version = visionFile.getVersion();
        final int keyInfoSize = Offset.KEY_MULT.get(version);
        final int keysInTheFirstSector = Offset.BLK_1_KEYS.get(version);
        final int keysInSector = Offset.BLK_N_KEYS.get(version);
        int key = keyNumber;

        if ((version != 3) && key >= keysInTheFirstSector) {
            // skip the first sector at 512
            int offset = 512;
            key -= keysInTheFirstSector;
            offset += (key / keysInSector) * 512;
            key %= keysInSector;

            return (offset + ((long) key * keyInfoSize));
        } else
            return (Offset.KEYINFO.get(version) + ((long) key * keyInfoSize));
    }

    private boolean saveNode(final File visionFile, final Block nodeBuffer, final FileAddress address) {
        // Stamps the NODE type into byte 0 and writes the whole block; the node's byte count is at
        // bytes 1 and 2 and its entries start at offset 3.
        nodeBuffer.put8(0, BlockType.NODE.getVal());

        final FileDescriptor segment = retrieveSegment(visionFile, BlockType.NODE, address.getSegment());
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

        fileSystemCache.seek(segment, address.getOffset());

        return fileSystemCache.write(segment, nodeBuffer, CacheDataType.INDEX) == visionFile.getBlockSize();
    }

    /**
     * Inserts keyBuffer for the record at recordAddress into the tree of the key number in
     * keyBuffer byte 1. On an empty tree, a root holding only the stopper entry with a zero child
     * is created and the search repeated. Without duplicates any equal key fails with errno 7; an
     * entry equal in both key and unique id fails with errno 6, internal 3. The insert uses the
     * loaded node and path left by findKey.
     */
    protected boolean addKey(final File visionFile, final Block keyBuffer, final FileAddress recordAddress, final long uniqueId, final boolean duplicates) {
        final KeyEntry output = new KeyEntry();
        FindKeyResult result;

        do {
            result = findKey(visionFile, keyBuffer, uniqueId, output);
            if (result == FindKeyResult.EMPTY) {
                FileAddress zeroAddress = new FileAddress();
                FileAddress rootAddress = new FileAddress();
                Block nodeBuffer = new Block(visionFile.getBlockSize());
                makeRoot(visionFile, nodeBuffer, zeroAddress, rootAddress);    // add a new root for the chosen key
                if (rootAddress.isZero() || !saveNode(visionFile, nodeBuffer, rootAddress))
                    return false;
            }
        } while (result == FindKeyResult.EMPTY);

        if (result == FindKeyResult.ERROR) return false;

        // fastCompare ranks results; anything at or past KEY_MATCH means an equal key is already
        // stored.
        if (!duplicates && (result.fastCompare(FindKeyResult.KEY_MATCH) >= 0)) {
            status.setErrno(7);
            return false;
        }

        if (result == FindKeyResult.FULL_MATCH) {
            status.setErrno(6);
            status.setIntErrno(3);
            return false;
        }

        return insertKey(visionFile, keyBuffer, uniqueId, recordAddress, output);
    }

    /**
     * Removes the entry for fullKey with exactly this unique id; a search ending anywhere else
     * fails with internal errno 6.
     */
    protected boolean deleteKey(final File visionFile, final Block fullKey, final long uniqueId) {
        final KeyEntry keyEntry = new KeyEntry();
        FindKeyResult result = findKey(visionFile, fullKey, uniqueId, keyEntry);

        if (result == FindKeyResult.ERROR) return false;

        if (result != FindKeyResult.FULL_MATCH) {
            status.setErrno(6);
            status.setIntErrno(6);
            return false;
        }

        return deleteKeyEntry(visionFile, keyEntry);
    }

    /**
     * Removes the entry from the loaded node and keeps the tree filled. A node left with less than
     * a third of its payload ((blockSize-3)/3, 169 bytes for 512-byte blocks) is merged with a
     * sibling when one fits. When the removed entry was the node's last, the parent's entry for
     * this node is rewritten with the node's new last key.
     */
    private boolean deleteKeyEntry(final File visionFile, final KeyEntry keyEntry) {
        CombineMode combineResult = CombineMode.NONE;

        boolean wasLastInNode = deleteKeyEntryFromLoadedNode(visionFile, keyEntry.getPhysicalKeyOffset());

        int used = visionFile.getLoadedNode().get16(1) & 0xffff;
        if (used < (visionFile.getBlockSize() - 3) / 3) {
            combineResult = combineNodes(visionFile, keyEntry);
            if (combineResult == CombineMode.ERROR) return false;

            used = visionFile.getLoadedNode().get16(1) & 0xffff;
        }

        if (used == 0) return true;

        if (visionFile.getCurrentNode().gtZero())
            saveNode(visionFile, visionFile.getLoadedNode(), visionFile.getCurrentNode());

        // Parent entries carry the last key of their child, so removing a child's last entry makes
        // the parent's key stale. A right merge has already removed this node's parent entry, so
        // the refresh is skipped then.
        if (wasLastInNode && (combineResult != CombineMode.RIGHT)
                && (keyEntry.getKeyDepth() > 0)) {
            final int parentIndex = keyEntry.getKeyDepth() - 1;
            final FileAddress parentAddress = visionFile.getNodeAddresses()[parentIndex];
            if (parentAddress.isValid())
                return refreshLastKey(visionFile, parentAddress, keyEntry.getNodeAddress(), parentIndex);
        }

        return true;
    }

    /**
     * Replaces the parent's entry for childAddress with one carrying the child's current last key.
     * The old entry is removed and a new one is inserted at the same place with the same child
     * address, which may split the parent. If that entry was the parent's last, the change repeats
     * one level up.
     */
    private boolean refreshLastKey(final File visionFile, final FileAddress parentAddress, final FileAddress childAddress, final int keyDepth) {
        if (!loadNode(visionFile, childAddress)) return false;

        final Block fullKey = new Block(252);
        Block loadedNode = visionFile.getLoadedNode();
        final int used = loadedNode.get16(1) & 0xffff;
        // used - 1 makes getFullKey walk to the last entry starting at or before that offset and
        // rebuild its full key and unique id.
        final long uniqueId = getFullKey(visionFile, used - 1, loadedNode, fullKey);
        final KeyEntry keyEntry = new KeyEntry();

        if (!findMe(visionFile, parentAddress, childAddress, keyEntry)) return false;

        boolean wasLastKey = deleteKeyEntryFromLoadedNode(visionFile, keyEntry.getPhysicalKeyOffset());
        final KeyEntry newEntry = new KeyEntry();
        newEntry.setKeyOffset(keyEntry.getKeyOffset());
        newEntry.getNodeAddress().copyFrom(parentAddress);
        newEntry.setKeyDepth(keyDepth);
        if (!insertKey(visionFile, fullKey, uniqueId, childAddress, newEntry)) return false;

        if (wasLastKey && (keyDepth > 0))
            return refreshLastKey(visionFile, visionFile.getNodeAddresses()[keyDepth - 1], newEntry.getNodeAddress(), keyDepth - 1);

        return true;
    }

    /**
     * Tries to merge the under-filled loaded node with a neighbour under the same parent; at the
     * root it only shrinks the tree when just the stopper remains. Otherwise the right sibling is
     * tried first, then the left. The two entry areas go into a new node, the remaining parent
     * entry is pointed at it and the other parent entry is removed through deleteKeyEntry, which
     * can merge again one level up. Returns the direction used, NONE when nothing fit, or ERROR.
     */
    private CombineMode combineNodes(final File visionFile, final KeyEntry keyEntry) {
        CombineMode result = CombineMode.LEFT;
        Block loadedNode = visionFile.getLoadedNode();

        if (keyEntry.getKeyDepth() <= 0) {
            // A first key byte of 127 means the root's first entry is the stopper. Its left child
            // then becomes the new root and the root version is bumped. The key info on disk gets
            // the new root and lowered height, and the old root is freed with its path slot
            // invalidated.
            final int keyLength = loadedNode.get8(3 + visionFile.getKeyEntryOffset() + 2) & 0xff;

            if (keyLength == 127) {
                final FileAddress leftAddress = new FileAddress();
                getLeftAddress(visionFile, loadedNode, 3, leftAddress);
                final int version = visionFile.getVersion();
                final Block newKeyRoot = new Block(fileAddressSize(version) + 1);
                visionFile.getHeaderCache().put32(Offset.ROOT_VERS.get(version), (int) visionFile.incKeyRootVersion());
                final int keyNum = visionFile.getFindKeyNum();
                final KeyInfo keyInfo = visionFile.getLogicalAttributes().getKey(keyNum);
                keyInfo.getKeyRoot().copyFrom(leftAddress);

                if (version < 6) {
                    newKeyRoot.put32(0, (int) leftAddress.getOffset());
                    if ((version == 4) || (version == 5))
                        newKeyRoot.put16(4, (short) leftAddress.getSegment());
                } else
                    newKeyRoot.put48(0, leftAddress.getOffset());
                newKeyRoot.put8(Offset.KEYHEIGHT.get(version), (byte) keyInfo.decHeight());

                final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, 0);
                final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

                fileSystemCache.seek(segment, getKeyInfoOffset(visionFile, keyNum));
                fileSystemCache.write(segment, newKeyRoot, CacheDataType.HEADER);

                final int used = loadedNode.get16(1) & 0xffff;
                visionFile.decNodeUsage(used);
                freeCurrentNode(visionFile);
                visionFile.getNodeAddresses()[0].invalidate();
            }
            return CombineMode.NONE;
        }

        // A copy of this node is kept because findMe and loadNode below replace the loaded buffer.
        final Block oldNode = new Block(loadedNode.size());
        oldNode.copy(0, loadedNode, 0, loadedNode.size());
        final KeyEntry me = new KeyEntry();
        final FileAddress parentNodeAddress = visionFile.getNodeAddresses()[keyEntry.getKeyDepth() - 1];

        if (!findMe(visionFile, parentNodeAddress, keyEntry.getNodeAddress(), me)) return CombineMode.ERROR;

        loadedNode = visionFile.getLoadedNode();
        // The entry after ours in the parent points at the right sibling; -1 marks that we are the
        // parent's last entry.
        int physicalRightSiblingOffset = me.getPhysicalKeyOffset() + visionFile.getKeyEntryOverhead()
                + (loadedNode.get8(me.getPhysicalKeyOffset() + visionFile.getKeyEntryOffset()) & 0xff);

        int limit = (loadedNode.get16(1) & 0xffff) + 3;
        if (physicalRightSiblingOffset >= limit)
            physicalRightSiblingOffset = -1;

        boolean onlyRemoveFromParent = false;

        // An empty node needs no merge. It is only removed from its parent, the same way as after
        // a right merge.
        if (oldNode.get16(1) == 0) {
            result = CombineMode.RIGHT;
            onlyRemoveFromParent = true;
        }

        final FileAddress rightNodeAddress = new FileAddress();
        final FileAddress leftNodeAddress = new FileAddress();
        final FileAddress newNodeAddress = new FileAddress();
        final Block newNode = new Block(visionFile.getBlockSize());

        if (!onlyRemoveFromParent) {
            boolean directionFound = false;

            if (me.getPreviousKeyOffset() >= 0)
                getLeftAddress(visionFile, loadedNode, me.getPreviousPhysicalKeyOffset(), leftNodeAddress);

            if (physicalRightSiblingOffset >= 0)
                getLeftAddress(visionFile, loadedNode, physicalRightSiblingOffset, rightNodeAddress);

            final int oldNodeUsed = oldNode.get16(1) & 0xffff;
            int siblingNodeUsed = 0;

            if (physicalRightSiblingOffset >= 0) {
                if (!loadNode(visionFile, rightNodeAddress)) return CombineMode.ERROR;
                loadedNode = visionFile.getLoadedNode();
                siblingNodeUsed = loadedNode.get16(1) & 0xffff;
                // A merge is allowed only when both entry areas fit into one block after the
                // 3-byte node header.
                if ((siblingNodeUsed + oldNodeUsed) <= (visionFile.getBlockSize() - 3)) {
                    result = CombineMode.RIGHT;
                    directionFound = true;
                }
            }

            if (!directionFound && (me.getPreviousKeyOffset() >= 0)) {
                if (!loadNode(visionFile, leftNodeAddress)) return CombineMode.ERROR;
                loadedNode = visionFile.getLoadedNode();
                siblingNodeUsed = loadedNode.get16(1) & 0xffff;
                if ((siblingNodeUsed + oldNodeUsed) <= (visionFile.getBlockSize() - 3))
                    directionFound = true;
            }

            // No merge fits, so the buffer and current address are put back to our node and the
            // caller's saveNode writes the right data.
            if (!directionFound) {
                visionFile.getLoadedNode().copy(0, oldNode, 0, oldNode.size());
                visionFile.getCurrentNode().copyFrom(keyEntry.getNodeAddress());
                return CombineMode.NONE;
            }

            makeNewNode(visionFile, newNodeAddress);
            if (newNodeAddress.isZero()) return CombineMode.ERROR;

            // Entries are concatenated in key order. Each node's first entry has no prefix
            // (searchInNode rejects one), so the joined area is a valid entry list.
            if (result == CombineMode.RIGHT) {
                newNode.copy(3, oldNode, 3, oldNodeUsed);
                newNode.copy(3 + oldNodeUsed, loadedNode, 3, siblingNodeUsed);
            } else {
                newNode.copy(3, loadedNode, 3, siblingNodeUsed);
                newNode.copy(3 + siblingNodeUsed, oldNode, 3, oldNodeUsed);
            }

            newNode.put16(1, (short) (oldNodeUsed + siblingNodeUsed));
            saveNode(visionFile, newNode, newNodeAddress);

            loadNode(visionFile, parentNodeAddress);
            loadedNode = visionFile.getLoadedNode();

            // The parent entry that survives is the one for the higher-keyed node, because it
            // already carries the last key of the merged range: the right sibling's entry for a
            // right merge, ours for a left merge.
            setLeftBranch(visionFile, loadedNode,
                    result == CombineMode.RIGHT ? physicalRightSiblingOffset : me.getPhysicalKeyOffset(),
                    newNodeAddress);
            saveNode(visionFile, loadedNode, parentNodeAddress);
        }

        // The other parent entry is removed: ours after a right merge, the left sibling's after a
        // left merge.
        final KeyEntry toBeDeleted = new KeyEntry();
        toBeDeleted.getNodeAddress().copyFrom(parentNodeAddress);
        toBeDeleted.setPhysicalKeyOffset(result == CombineMode.RIGHT
                ? me.getPhysicalKeyOffset()
                : me.getPreviousPhysicalKeyOffset());
        toBeDeleted.setKeyDepth(keyEntry.getKeyDepth() - 1);

        loadNode(visionFile, parentNodeAddress);
        if (!deleteKeyEntry(visionFile, toBeDeleted))
            return CombineMode.ERROR;

        // The old node is freed, then the sibling, and the merged node becomes the loaded node and
        // this depth's path entry.
        visionFile.getCurrentNode().copyFrom(keyEntry.getNodeAddress());
        freeCurrentNode(visionFile);

        if (!onlyRemoveFromParent) {
            visionFile.getCurrentNode().copyFrom(result == CombineMode.RIGHT ? rightNodeAddress : leftNodeAddress);
            freeCurrentNode(visionFile);

            visionFile.getLoadedNode().copy(0, newNode, 0, newNode.size());
            visionFile.getCurrentNode().copyFrom(newNodeAddress);
        }

        keyEntry.getNodeAddress().copyFrom(visionFile.getCurrentNode());
        visionFile.getNodeAddresses()[keyEntry.getKeyDepth()].copyFrom(visionFile.getCurrentNode());

        return result;
    }

    /**
     * Removes the entry at physicalOffset from the loaded node and returns true when it was the
     * node's last. The following entry's prefix may refer to bytes only the removed entry held;
     * those deltaPrefix bytes are moved into its suffix. Example: the removed entry has prefix 2
     * and suffix "CDE" (key ABCDE) and the next has prefix 4 and suffix "X" (ABCDX). Delta is 2,
     * and the next becomes prefix 2 with suffix "CDX".
     */
    private boolean deleteKeyEntryFromLoadedNode(final File visionFile, final int physicalOffset) {
        final Block keyBufferToKeep = new Block(253);
        final Block nodeBlock = visionFile.getLoadedNode();
        final int currentUsage = nodeBlock.get16(1) & 0xffff;
        final int limit = currentUsage + 3;
        final int entryOffset = physicalOffset + visionFile.getKeyEntryOffset();
        final int nextPhysicalOffset = physicalOffset + visionFile.getKeyEntryOverhead() + (nodeBlock.get8(entryOffset) & 0xff);
        final boolean lastKeyEntry;
        int deltaPrefix;

        if (nextPhysicalOffset >= limit) {
            lastKeyEntry = true;
            deltaPrefix = 0;
        } else {
            lastKeyEntry = false;
            final int nextEntryOffset = nextPhysicalOffset + visionFile.getKeyEntryOffset();
            int prefix1 = nodeBlock.get8(entryOffset + 1) & 0xff;
            int prefix2 = nodeBlock.get8(nextEntryOffset + 1) & 0xff;
            if (prefix1 >= prefix2)
                deltaPrefix = 0;
            else {
                deltaPrefix = prefix2 - prefix1;
                keyBufferToKeep.copy(0, nodeBlock, entryOffset + 2, deltaPrefix);
            }
        }

        // The tail moves left but leaves deltaPrefix bytes of room after the next entry's header.
        // That header is then moved back by deltaPrefix, and the saved bytes fill the gap at the
        // start of its suffix.
        nodeBlock.shift(nextPhysicalOffset, physicalOffset + deltaPrefix - nextPhysicalOffset, limit - nextPhysicalOffset);

        if (deltaPrefix > 0) {
            nodeBlock.shift(physicalOffset + deltaPrefix, -deltaPrefix, visionFile.getKeyEntryOverhead() + 1);
            nodeBlock.copy(entryOffset + 2, keyBufferToKeep, 0, deltaPrefix);
            nodeBlock.put8(entryOffset, (byte) (nodeBlock.get8(entryOffset) + deltaPrefix));
            nodeBlock.put8(entryOffset + 1, (byte) (nodeBlock.get8(entryOffset + 1) - deltaPrefix));
        }

        // The node shrinks by the removed entry minus the bytes handed over. The freed tail is
        // zeroed, and the used count and node usage drop by the same amount.
        final int sizeToZeroFill = nextPhysicalOffset - physicalOffset - deltaPrefix;
        nodeBlock.fill(limit - sizeToZeroFill, sizeToZeroFill, (byte) 0);
        nodeBlock.put16(1, (short) (currentUsage - sizeToZeroFill));
        visionFile.decNodeUsage(sizeToZeroFill);

        return lastKeyEntry;
    }

    /**
     * Allocates a node and makes it the new root of the current key. The root version in the
     * header cache is raised and the key's root and raised height are written to its key info on
     * disk. output is then built as a node holding one stopper entry (key byte 127) whose child is
     * rightAddress: zero for an empty tree, or the right half after a split. A zero address means
     * allocation failed and nothing else is done.
     */
    private void makeRoot(final File visionFile, final Block output, final FileAddress rightAddress, final FileAddress address) {
        makeNewNode(visionFile, address);
        if (address.isZero()) return;

        final int version = visionFile.getVersion();

        visionFile.getHeaderCache().put32(Offset.ROOT_VERS.get(version), (int) visionFile.incKeyRootVersion());
        final KeyInfo selectedKey = visionFile.getLogicalAttributes().getKey(visionFile.getFindKeyNum());
        selectedKey.getKeyRoot().copyFrom(address);
        final Block buffer = new Block(fileAddressSize(version) + 1);
        if (version < 6) {
            buffer.put32(Offset.KEYROOT_OFF.get(version), (int) address.getOffset());
            if ((version == 4) || (version == 5))
                buffer.put16(Offset.KEYROOT_SEG.get(version), (short) address.getSegment());
        } else
            buffer.put48(Offset.KEYROOT_OFF.get(version), address.getOffset());

        buffer.put8(Offset.KEYHEIGHT.get(version), (byte) selectedKey.incHeight());
        final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, 0);
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

        fileSystemCache.seek(segment, getKeyInfoOffset(visionFile, visionFile.getFindKeyNum()));
        fileSystemCache.write(segment, buffer, CacheDataType.HEADER);

        // The stopper entry's size byte is 2 (one key byte plus one), so it takes the entry
        // overhead plus 2 bytes.
        final int nodeUsage = visionFile.getKeyEntryOverhead() + 2;
        output.fill(0, visionFile.getBlockSize(), (byte) 0);
        output.put8(0, BlockType.NODE.getVal());
        output.put16(1, (short) nodeUsage);

        int firstKeyEntryOffset = 3;
        if (version < 6) {
            output.put32(firstKeyEntryOffset + Offset.LEFT_OFF.get(version), (int) rightAddress.getOffset());
            if ((version == 4) || (version == 5))
                output.put16(firstKeyEntryOffset + Offset.LEFT_SEG.get(version), (short) rightAddress.getSegment());
        } else
            output.put48(firstKeyEntryOffset + Offset.LEFT_OFF.get(version), rightAddress.getOffset());

        // For keys with duplicates the entry also carries a unique id, set to 0 for the stopper.
        if (selectedKeyHasDuplicates(visionFile))
            output.put32(firstKeyEntryOffset + Offset.UNIQ.get(version), 0);

        firstKeyEntryOffset += visionFile.getKeyEntryOffset();

        output.put8(firstKeyEntryOffset, (byte) 2);
        output.put8(firstKeyEntryOffset + 1, (byte) 0);
        output.put8(firstKeyEntryOffset + 2, (byte) 127);

        visionFile.incNodeUsage(nodeUsage);
    }

    // make a node and returns its position
    private void makeNewNode(final File visionFile, final FileAddress address) {
        // Gets a node for the index: the head of the free-node list when there is one, else a
        // fresh block from newBlock. Every caller passes a new FileAddress and treats it still
        // being zero afterwards as failure.
        final int version = visionFile.getVersion();
        final FileAddress freeNode = visionFile.getFreeNode();

        if (!freeNode.isZero()) {
            final int addressSize = fileAddressSize(version);
            final Block buffer = new Block(1 + addressSize);
            final FileDescriptor segment = retrieveSegment(visionFile, BlockType.NODE, freeNode.getSegment());
            final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

            fileSystemCache.seek(segment, freeNode.getOffset());
            // A freed node starts with its FREENODE type byte and the address of the next free
            // node, as freeCurrentNode writes it.
            if (fileSystemCache.read(segment, buffer, CacheDataType.INDEX) != 1 + addressSize) return;

            final FileAddress nextFreeNode = new FileAddress();
            final int blockType = buffer.get8(0);

            if (version < 6)
                nextFreeNode.setOffset(buffer.get32(1) & 0xffffffffL);
            else
                nextFreeNode.setOffset(buffer.get48(1));
            if ((version == 4) || (version == 5))
                nextFreeNode.setSegment(buffer.get16(5) & 0xffff);
            else
                nextFreeNode.setSegment(0);

            // A list head that is not a free node fails with internal errno 12 and leaves the list
            // unchanged.
            if (blockType != BlockType.FREENODE.getVal()) {
                status.setErrno(6);
                status.setIntErrno(12);
                return;
            }

            // The head is popped, and the new head and free count are written into the header
            // cache.
            address.copyFrom(freeNode);
            freeNode.copyFrom(nextFreeNode);
            visionFile.decFreeNodes();
            final Block header = visionFile.getHeaderCache();

            if (version < 6)
                header.put32(Offset.FREENODE_OFF.get(version), (int) freeNode.getOffset());
            else
                header.put48(Offset.FREENODE_OFF.get(version), freeNode.getOffset());

            if ((version == 4) || (version == 5))
                header.put16(Offset.FREENODE_SEG.get(version), (short) freeNode.getSegment());

            if (version < 5)
                header.put16(Offset.NODES_FREE.get(version), (short) visionFile.getFreeNodes());
            else if (version == 5)
                header.put32(Offset.NODES_FREE.get(version), (int) visionFile.getFreeNodes());
            else
                header.put48(Offset.NODES_FREE.get(version), visionFile.getFreeNodes());
        } else {
            // Version 3 takes nodes from the data file's next block, later versions from the index
            // file's. Before version 6 the address moves to offset 512 of the next segment when
            // the current one lacks room for a block, matching where newBlock places it.
            if (version == 3)
                address.copyFrom(visionFile.getNextBlock());
            else {
                address.copyFrom(visionFile.getIndexFile().getNextBlock());
                if ((version < 6) && (address.getOffset() > visionFile.getMaxSegmentSize() - visionFile.getBlockSize())) {
                    address.setOffset(512);
                    address.incSegment();
                }
            }
            if (!newBlock(visionFile, BlockType.NODE)) {
                address.initialize();
                return;
            }
        }

        // Both paths count one more used node and store it in the header cache in the version's
        // width.
        visionFile.incUsedNodes();
        final Block header = visionFile.getHeaderCache();

        if (version < 5)
            header.put16(Offset.NODES_USED.get(version), (short) visionFile.getUsedNodes());
        else if (version == 5)
            header.put32(Offset.NODES_USED.get(version), (int) visionFile.getUsedNodes());
        else
            header.put48(Offset.NODES_USED.get(version), visionFile.getUsedNodes());
    }

    // insert key in loadedNode
    private boolean insertKey(final File visionFile, final Block keyBuffer, final long uniqueId, final FileAddress leftAddress, final KeyEntry keyEntry) {
        // Inserts keyBuffer at keyEntry's position in the loaded node, compressed against the
        // previous entry's key, then writes the node. When the entry doesn't fit, splitNode
        // divides the node and moves keyEntry into the half where the key belongs, and the fit is
        // checked again.
        Block nodeBlock = visionFile.getLoadedNode();
        final Block prevKeyBuffer = new Block(252);
        int limit = (nodeBlock.get16(1) & 0xffff) + 3;
        int physicalOffset;
        int prefix;
        int entrySize;
        boolean notFits;

        do {
            physicalOffset = keyEntry.getPhysicalKeyOffset();
            // Rebuilds the key of the entry before the insertion point. At the first position
            // (offset 3) the walk finds no entry and the key is empty, so the first entry always
            // gets prefix 0.
            getFullKey(visionFile, physicalOffset - 1, nodeBlock, prevKeyBuffer);
            prefix = getPrefix(prevKeyBuffer, keyBuffer);
            // The stored suffix is the key minus the shared prefix; the size byte is the suffix
            // length plus one.
            entrySize = visionFile.getKeyEntryOverhead() + (keyBuffer.get8(0) & 0xff) - prefix + 1;
            if (entrySize > (visionFile.getBlockSize() - limit)) {
                notFits = true;
                if (!splitNode(visionFile, keyEntry, keyBuffer, uniqueId)) return false;
                nodeBlock = visionFile.getLoadedNode();
                limit = (nodeBlock.get16(1) & 0xffff) + 3;
            } else
                notFits = false;
        } while (notFits);

        int prefix2;
        int delta = 0;
        prefix2 = 0;

        // The entry now following the new key may share more bytes with it than with its old
        // predecessor; getPartialKey overlays its suffix on the previous key to rebuild it, and
        // delta is how many more bytes it shares. Example: previous ABX, new ABCD, next ABCE
        // stored as prefix 2 suffix "CE". It shares 3 with ABCD, so delta is 1 and it becomes
        // prefix 3 suffix "E".
        if (physicalOffset < limit) {
            final int nextPrefix = getPartialKey(visionFile, physicalOffset, nodeBlock, prevKeyBuffer);
            prefix2 = getPrefix(keyBuffer, prevKeyBuffer);
            delta = prefix2 - nextPrefix;
        }
        final int keyEntryOffset = physicalOffset + visionFile.getKeyEntryOffset();
        // The next entry loses its first delta suffix bytes: its size byte shrinks, its prefix
        // becomes prefix2 and its header slides right over those bytes.
        if (delta > 0) {
            nodeBlock.put8(keyEntryOffset, (byte) ((nodeBlock.get8(keyEntryOffset) & 0xff) - delta));
            nodeBlock.put8(keyEntryOffset + 1, (byte) prefix2);
            nodeBlock.shift(physicalOffset, delta, visionFile.getKeyEntryOverhead() + 1);
        }

        // Opens a gap of entrySize minus delta bytes at the insertion point for the new entry.
        nodeBlock.shift(physicalOffset + delta, entrySize - delta, limit - physicalOffset - delta);

        nodeBlock.put8(keyEntryOffset, (byte) (entrySize - visionFile.getKeyEntryOverhead()));
        nodeBlock.put8(keyEntryOffset + 1, (byte) prefix);
        nodeBlock.copy(keyEntryOffset + 2, keyBuffer, 1 + prefix, (keyBuffer.get8(0) & 0xff) - prefix);

        final int version = visionFile.getVersion();
        if (version < 6) {
            // The left address is the child node in an inner node, or the address addKey passed
            // for the record at the lowest level.
            nodeBlock.put32(physicalOffset + Offset.LEFT_OFF.get(version), (int) leftAddress.getOffset());
            if ((version == 4) || (version == 5))
                nodeBlock.put16(physicalOffset + Offset.LEFT_SEG.get(version), (short) leftAddress.getSegment());
        } else
            nodeBlock.put48(physicalOffset + Offset.LEFT_OFF.get(version), leftAddress.getOffset());

        if (selectedKeyHasDuplicates(visionFile))
            nodeBlock.put32(physicalOffset + Offset.UNIQ.get(version), (int) uniqueId);

        // The node's used count and the file's node usage grow by the net bytes added.
        final int usageIncrement = entrySize - delta;
        nodeBlock.put16(1, (short) (limit - 3 + usageIncrement));

        if (!saveNode(visionFile, nodeBlock, visionFile.getCurrentNode())) return false;

        visionFile.incNodeUsage(usageIncrement);

        return true;
    }

    // split the current loaded node
    // insert splitting key, entry to new loaded node
    private boolean splitNode(final File visionFile, final KeyEntry keyEntry, final Block keyBuffer, final long uniqueId0) {
        // Splits the loaded node into a new left and a new right node, puts the left node's last
        // key into the parent (a new root when there is none) and frees the old node. keyEntry is
        // moved to the half and offset where the pending key goes, and that node is loaded.
        long uniqueId = uniqueId0;
        final FileAddress rightNodeAddress = new FileAddress();
        final FileAddress leftNodeAddress = new FileAddress();

        makeNewNode(visionFile, leftNodeAddress);
        makeNewNode(visionFile, rightNodeAddress);

        if (leftNodeAddress.isZero() || rightNodeAddress.isZero())
            return false;

        // The old contents are copied into the right node and reloaded, so the loaded buffer
        // stands at the right node's address.
        saveNode(visionFile, visionFile.getLoadedNode(), rightNodeAddress);
        loadNode(visionFile, rightNodeAddress);    // need this block later

        Block nodeBlock = visionFile.getLoadedNode();
        final int used = nodeBlock.get16(1) & 0xffff;
        int offset = keyEntry.getKeyOffset();
        int nextOffset, prevOffset;
        nextOffset = prevOffset = 0;

        int entryOffset = 3 + offset + visionFile.getKeyEntryOffset();
        // When the entry at the insertion point has no prefix and its first key byte differs from
        // the new key's key number byte, the split goes at that entry, or just after it when it
        // lies in the first half. Otherwise the scan below chooses the boundary.
        if ((nodeBlock.get8(entryOffset + 1) != 0) || (nodeBlock.get8(entryOffset + 2) == keyBuffer.get8(1))) {
            offset = 0;
        } else {
            if (offset < used / 2)
                offset += visionFile.getKeyEntryOverhead() + (nodeBlock.get8(entryOffset) & 0xff);
            if (offset >= used) offset = 0;
            nextOffset = offset;
        }

        if (offset == 0) {
            // Walks entries to the first boundary at or past half the used bytes; prevOffset keeps
            // the one before it.
            for (; offset < used / 2; offset += visionFile.getKeyEntryOverhead() + (nodeBlock.get8(entryOffset) & 0xff)) {
                entryOffset = 3 + offset + visionFile.getKeyEntryOffset();
                prevOffset = offset;
            }

            nextOffset = offset;
            // A pending key before the midpoint boundary moves the split to the previous boundary.
            // With boundaries 0, 60 and 110 in a 200-byte node the scan stops at 110, and a key at
            // 40 gives a split at 60.
            if (keyEntry.getKeyOffset() < offset)
                offset = prevOffset;
        }

        final int blockSize = visionFile.getBlockSize();
        final Block leftBlock = new Block(blockSize);
        leftBlock.put8(0, BlockType.NODE.getVal());
        // The left node gets the first offset bytes of entries unchanged.
        leftBlock.put16(1, (short) offset);
        leftBlock.copy(3, nodeBlock, 3, offset);

        final Block newFirstKey = new Block(253);
        // The right node's new first entry must hold its full key, so the bytes it shared with its
        // predecessor (prefix) are added back.
        getFullKey(visionFile, 3 + offset, nodeBlock, newFirstKey);
        int prefix = nodeBlock.get8(3 + offset + visionFile.getKeyEntryOffset() + 1) & 0xff;
        nodeBlock.put16(1, (short) (used - (offset - prefix)));

        // Remaining entries shift to start at 3 + prefix and the freed tail is zeroed. The first
        // entry's header then moves back to 3, leaving prefix bytes for the longer suffix, and is
        // rewritten with prefix 0.
        nodeBlock.shift(3 + offset, prefix - offset, used - offset);
        nodeBlock.fill(3 + used - offset + prefix, offset - prefix, (byte) 0);

        if (prefix > 0) {
            nodeBlock.shift(3 + prefix, -prefix, visionFile.getKeyEntryOverhead());
            final int firstEntryOffset = 3 + visionFile.getKeyEntryOffset();
            final int keyBufferSize = newFirstKey.get8(0) & 0xff;
            nodeBlock.put8(firstEntryOffset, (byte) (keyBufferSize + 1));
            nodeBlock.put8(firstEntryOffset + 1, (byte) 0);
            nodeBlock.copy(firstEntryOffset + 2, newFirstKey, 1, keyBufferSize);
            visionFile.incNodeUsage(prefix);
        }

        final Block rightBlock = new Block(blockSize);
        rightBlock.copy(0, nodeBlock, 0, blockSize);
        int lastOffset = 0;
        int entrySize;

        // Finds where the left node's last entry starts.
        for (int i = 0; i < offset; i += entrySize + visionFile.getKeyEntryOverhead()) {
            entrySize = leftBlock.get8(3 + i + visionFile.getKeyEntryOffset()) & 0xff;
            lastOffset = i;
        }

        // If the pending key's offset lies after the start of the left node's last entry and
        // before nextOffset, the pending key becomes the separator with its own unique id;
        // otherwise the left node's last key and id are used.
        if ((keyEntry.getKeyOffset() < nextOffset) && (keyEntry.getKeyOffset() > lastOffset)) {
            newFirstKey.copy(0, keyBuffer, 0, (keyBuffer.get8(0) & 0xff) + 1);
            uniqueId = uniqueId0;
        } else
            uniqueId = getFullKey(visionFile, 3 + lastOffset, leftBlock, newFirstKey);

        boolean newRootCreated = false;
        final FileAddress parentAddress = new FileAddress();

        // Without a valid parent, a new root is built in the loaded buffer with the right node as
        // its stopper's child. Making its address the current node lets the searchInNode below use
        // the buffer without reading, and insertKey's save writes it.
        if ((keyEntry.getKeyDepth() == 0) || (!visionFile.getNodeAddresses()[keyEntry.getKeyDepth() - 1].isValid())) {
            makeRoot(visionFile, visionFile.getLoadedNode(), rightNodeAddress, parentAddress);
            if (parentAddress.isZero()) return false;
            visionFile.getCurrentNode().copyFrom(parentAddress);
            newRootCreated = true;
        } else
            parentAddress.copyFrom(visionFile.getNodeAddresses()[keyEntry.getKeyDepth() - 1]);

        saveNode(visionFile, rightBlock, rightNodeAddress);
        saveNode(visionFile, leftBlock, leftNodeAddress);

        // The parent entry that pointed at the old node now points at the right node, which keeps
        // the old node's upper keys and so its separator.
        if (!newRootCreated) {
            final KeyEntry tmp = new KeyEntry();
            if (!findMe(visionFile, parentAddress, keyEntry.getNodeAddress(), tmp)) return false;
            setLeftBranch(visionFile, visionFile.getLoadedNode(), tmp.getPhysicalKeyOffset(), rightNodeAddress);
            saveNode(visionFile, visionFile.getLoadedNode(), parentAddress);
        }

        final KeyEntry insertPosition = new KeyEntry();
        // The separator with the left node as its child goes in before that entry, one level up;
        // insertKey can split the parent in turn.
        if (searchInNode(visionFile, newFirstKey, uniqueId, parentAddress, insertPosition) == FindKeyResult.ERROR)
            return false;

        insertPosition.setKeyDepth(keyEntry.getKeyDepth() - 1);
        if (!insertKey(visionFile, newFirstKey, uniqueId, leftNodeAddress, insertPosition)) return false;
        visionFile.getCurrentNode().copyFrom(keyEntry.getNodeAddress());
        freeCurrentNode(visionFile);

        // Keys before the boundary stay at the same offset in the left node. Others move into the
        // right node with their offset reduced by the bytes removed (offset minus prefix), or set
        // to 0 when they were at the split entry itself.
        if (keyEntry.getKeyOffset() < nextOffset) {
            keyEntry.getNodeAddress().copyFrom(leftNodeAddress);
        } else {
            keyEntry.getNodeAddress().copyFrom(rightNodeAddress);
            if (keyEntry.getKeyOffset() == offset)
                keyEntry.setKeyOffset(0);
            else
                keyEntry.setKeyOffset(keyEntry.getKeyOffset() - (offset - prefix));
        }

        loadNode(visionFile, keyEntry.getNodeAddress());
        visionFile.getNodeAddresses()[keyEntry.getKeyDepth()].copyFrom(keyEntry.getNodeAddress());

        return true;
    }

    private void freeCurrentNode(final File visionFile) {
        // Pushes the current node onto the free-node list: its first bytes become the FREENODE
        // type and the old head address, and it becomes the new head. Node counts change by one
        // and the header cache is updated. The current node is invalidated at the end, so the
        // loaded buffer is not used for that address again.
        final FileAddress nodeAddress = visionFile.getCurrentNode();
        final int version = visionFile.getVersion();
        final Block freeBlockHeader = new Block(1 + fileAddressSize(version));

        freeBlockHeader.put8(0, BlockType.FREENODE.getVal());

        final FileAddress firstFreeAddress = visionFile.getFreeNode();

        if (version < 6) {
            freeBlockHeader.put32(1, (int) firstFreeAddress.getOffset());
            if ((version == 4) || (version == 5))
                freeBlockHeader.put16(5, (short) firstFreeAddress.getSegment());
        } else
            freeBlockHeader.put48(1, firstFreeAddress.getOffset());

        final FileDescriptor segment = retrieveSegment(visionFile, BlockType.NODE, nodeAddress.getSegment());
        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

        fileSystemCache.seek(segment, nodeAddress.getOffset());
        fileSystemCache.write(segment, freeBlockHeader, CacheDataType.INDEX);

        firstFreeAddress.copyFrom(nodeAddress);
        visionFile.decUsedNodes();
        visionFile.incFreeNodes();

        final Block cachedHeader = visionFile.getHeaderCache();
        if (version < 6) {
            cachedHeader.put32(Offset.FREENODE_OFF.get(version), (int) nodeAddress.getOffset());
            if ((version == 4) || (version == 5))
                cachedHeader.put16(Offset.FREENODE_SEG.get(version), (short) nodeAddress.getSegment());
        } else
            cachedHeader.put48(Offset.FREENODE_OFF.get(version), nodeAddress.getOffset());

        if (version < 5) {
            cachedHeader.put16(Offset.NODES_USED.get(version), (short) visionFile.getUsedNodes());
            cachedHeader.put16(Offset.NODES_FREE.get(version), (short) visionFile.getFreeNodes());
        } else if (version == 5) {
            cachedHeader.put32(Offset.NODES_USED.get(version), (int) visionFile.getUsedNodes());
            cachedHeader.put32(Offset.NODES_FREE.get(version), (int) visionFile.getFreeNodes());
        } else {
            cachedHeader.put48(Offset.NODES_USED.get(version), visionFile.getUsedNodes());
            cachedHeader.put48(Offset.NODES_FREE.get(version), visionFile.getFreeNodes());
        }

        nodeAddress.invalidate();
    }

    private boolean findMe(final File visionFile, final FileAddress parent, final FileAddress child, final KeyEntry output) {
        // Loads parent and finds the entry whose child address equals child, recording its offset
        // and the previous entry's offset (-1 when it is the first). The loaded node stays the
        // parent. Not finding it fails with internal errno 7.
        if (!loadNode(visionFile, parent)) return false;

        final Block nodeBlock = visionFile.getLoadedNode();
        final FileAddress leftAddress = new FileAddress();
        final int limit = (nodeBlock.get16(1) & 0xffff) + 3;
        int offset = 3;
        int entrySize = 0;
        output.setPreviousPhysicalKeyOffset(-1);

        while (offset < limit) {
            entrySize = nodeBlock.get8(offset + visionFile.getKeyEntryOffset()) & 0xff;
            getLeftAddress(visionFile, nodeBlock, offset, leftAddress);
            if (leftAddress.eq(child)) break;
            output.setPreviousPhysicalKeyOffset(offset);
            offset += visionFile.getKeyEntryOverhead() + entrySize;
        }

        if (offset >= limit) {
            status.setErrno(6);
            status.setIntErrno(7);
            return false;
        }
        output.setPhysicalKeyOffset(offset);

        return true;
    }

    // first bytes of both block must have their sizes
    private int getPrefix(final Block first, final Block second) {
        // Counts leading bytes equal in both keys, up to the shorter length: [3,'A','B','C'] and
        // [2,'A','X'] give 1.
        final int minSize = Math.min(first.get8(0) & 0xff, second.get8(0) & 0xff);
        int prefix = 0;
        int i = 1;
        while (prefix < minSize) {
            if (first.get8(i) != second.get8(i))
                break;
            ++prefix;
            ++i;
        }
        return prefix;
    }

    private long getFullKey(final File visionFile, final int physicalKeyOffset, final Block nodeBlock, final Block output) {
        // Rebuilds the full key of the last entry starting at or before physicalKeyOffset and
        // returns that entry's unique id. It walks from the first entry, laying each suffix at its
        // prefix position. Entries (prefix 0, "ABC") then (prefix 2, "XY") give ABXY: size byte 3
        // plus prefix 2 minus 1 is length 4. An offset outside the node yields an empty key and id
        // 0.
        final int limit = (nodeBlock.get16(1) & 0xffff) + 3;

        if ((physicalKeyOffset < limit) && (physicalKeyOffset >= 0)) {
            int offset = 3;
            int entrySize = 0;
            int prefix = 1;
            int entryOffset = 0;
            int lastOffset = 0;

            while (offset <= physicalKeyOffset) {
                entryOffset = offset + visionFile.getKeyEntryOffset();
                entrySize = nodeBlock.get8(entryOffset) & 0xff;
                prefix = nodeBlock.get8(entryOffset + 1) & 0xff;
                output.copy(prefix + 1, nodeBlock, entryOffset + 2, entrySize - 1);
                lastOffset = offset;
                offset += visionFile.getKeyEntryOverhead() + entrySize;
            }
            output.put8(0, (byte) (entrySize + prefix - 1));
            return getUniqueId(visionFile, nodeBlock, lastOffset);
        } else {
            output.put8(0, (byte) 0);
            return 0;
        }
    }

    private int getPartialKey(final File visionFile, final int physicalKeyOffset, final Block nodeBlock, final Block output) {
        // Lays one entry's suffix over output, which must already hold the previous key for the
        // shared prefix to be right; returns that entry's prefix.
        final int offset = physicalKeyOffset + visionFile.getKeyEntryOffset();
        final int size = (nodeBlock.get8(offset) & 0xff) - 1;
        final int prefix = nodeBlock.get8(offset + 1) & 0xff;
        output.copy(prefix + 1, nodeBlock, offset + 2, size);
        output.put8(0, (byte) (size + prefix));
        return prefix;
    }

    protected FindKeyResult findKey(final File visionFile, final Block keyBuffer, final long uniqueId, final KeyEntry output) {
        FindKeyResult result = FindKeyResult.ERROR;
        int level = 0;

        // Selects the key from keyBuffer byte 1, which also sets the entry layout every later node
        // parse depends on.
        setKey(visionFile, keyBuffer.get8(1) & 0xff);
        final KeyInfo selectedKey = visionFile.getLogicalAttributes().getKey(visionFile.getFindKeyNum());
        FileAddress address = selectedKey.getKeyRoot().copy();
        if (address.isZero()) return FindKeyResult.EMPTY;

        final FileAddress[] nodeAddresses = visionFile.getNodeAddresses();
        // Descends from the root, saving each level's node address in the path array that split,
        // merge and findPrevious walk back up. The descent stops when an entry's left address is
        // not above zero.
        while (address.gtZero()) {
            nodeAddresses[level] = address.copy();

            result = searchInNode(visionFile, keyBuffer, uniqueId, address, output);
            if (result == FindKeyResult.ERROR) return result;
            // A search that runs off a node's end, past where the stopper would stop it, fails
            // with errno 6 and internal errno 4.
            if (result == FindKeyResult.NO_MATCH) {
                status.setErrno(6);
                status.setIntErrno(4);
                return FindKeyResult.ERROR;
            }

            ++level;
            getLeftAddress(visionFile, visionFile.getLoadedNode(), output.getPhysicalKeyOffset(), address);
        }

        // keyDepth is the level of the last node searched, 0 for a single-level tree.
        output.setKeyDepth(level - 1);
        return result;
    }

    /**
     * Moves output to the entry before it in key order and rebuilds its key into the found-key
     * buffer. When none is left in the current node, it climbs the saved path until a node has an
     * entry before the one leading down. It then descends through that entry's subtree, taking the
     * last entry each time by searching with the stopper key, until an entry with a negative left
     * address is reached. No earlier entry at the top gives errno 8.
     */
    protected boolean findPrevious(final File visionFile, final KeyEntry output) {
        if (output.getPreviousPhysicalKeyOffset() < 0) {
            int depth = output.getKeyDepth();
            // findMe reloads the parent and sets the previous offset of the entry leading to the
            // child, while depth is post-decremented as it climbs.
            while ((output.getPreviousPhysicalKeyOffset() < 0) && (depth > 0))
                if (!findMe(visionFile, visionFile.getNodeAddresses()[depth - 1], visionFile.getNodeAddresses()[depth--], output))
                    return false;

            if (output.getPreviousPhysicalKeyOffset() < 0) {
                status.setErrno(8);
                return false;
            }

            final FileAddress leftAddress = new FileAddress();

            do {
                getLeftAddress(visionFile, visionFile.getLoadedNode(), output.getPreviousPhysicalKeyOffset(), leftAddress);
                if (leftAddress.ltZero()) {
                    output.setPhysicalKeyOffset(output.getPreviousPhysicalKeyOffset());
                    getFullKey(visionFile, output.getPhysicalKeyOffset(), visionFile.getLoadedNode(), visionFile.getFoundKey());
                    return true;
                }
                visionFile.getNodeAddresses()[++depth] = leftAddress.copy();
            } while (searchInNode(visionFile, FULL_STOPPER_KEY, 0, leftAddress, output) != FindKeyResult.ERROR);

            return false;
        } else {
            output.setPhysicalKeyOffset(output.getPreviousPhysicalKeyOffset());
            getFullKey(visionFile, output.getPhysicalKeyOffset(), visionFile.getLoadedNode(), visionFile.getFoundKey());
            return true;
        }
    }

    /**
     * Reads an entry's child address. Version 6 reads the 48 bits signed so negative stored values
     * keep their sign; before 6 the 32-bit value is passed on as a signed int.
     */
    protected void getLeftAddress(final File visionFile, final Block nodeBuffer, final int physicalOffset, final FileAddress output) {
        final int version = visionFile.getVersion();
        if (version < 6)
            output.setOffset(nodeBuffer.get32(physicalOffset + Offset.LEFT_OFF.get(version)));
        else
            output.setOffset(nodeBuffer.get48s(physicalOffset + Offset.LEFT_OFF.get(version)));
        if ((version == 4) || (version == 5))
            output.setSegment(nodeBuffer.get16(physicalOffset + Offset.LEFT_SEG.get(version)) & 0xffff);
        else
            output.setSegment(0);
    }

    private void setLeftBranch(final File visionFile, final Block nodeBuffer, final int physicalOffset, final FileAddress address) {
        final int version = visionFile.getVersion();

        if (version < 6) {
            nodeBuffer.put32(physicalOffset + Offset.LEFT_OFF.get(version), (int) address.getOffset());
            if ((version == 4) || (version == 5))
                nodeBuffer.put16(physicalOffset + Offset.LEFT_SEG.get(version), (short) address.getSegment());
        } else
            nodeBuffer.put48(physicalOffset + Offset.LEFT_OFF.get(version), address.getOffset());
    }

    /**
     * Selects keyNum for tree work. Keys with duplicates carry a 4-byte unique id in each entry,
     * so their key offset and entry overhead are 4 bytes larger; selectedKeyHasDuplicates reads
     * this back from the overhead.
     */
    protected void setKey(final File visionFile, final int keyNum) {
        final int version = visionFile.getVersion();

        visionFile.setFindKeyNum(keyNum);
        if (visionFile.getLogicalAttributes().getKey(keyNum).isDuplicate()) {
            visionFile.setKeyEntryOffset(Offset.KEY.get(version));
            visionFile.setKeyEntryOverhead(Offset.ENTRY_OVERHEAD.get(version));
        } else {
            visionFile.setKeyEntryOffset(Offset.KEY.get(version) - 4);
            visionFile.setKeyEntryOverhead(Offset.ENTRY_OVERHEAD.get(version) - 4);
        }
    }

    private boolean selectedKeyHasDuplicates(final File visionFile) {
        return (visionFile.getKeyEntryOverhead() == Offset.ENTRY_OVERHEAD.get(visionFile.getVersion()));
    }

    // Retrieves full key and duplicate counter into current info block
    // Puts position and found key info into KeyEntry
    protected FindKeyResult searchInNode(final File visionFile, final Block keyBuffer, final long uniqueId, final FileAddress address, final KeyEntry output) {
        // load the node with the exact address or error
        if (!loadNode(visionFile, address)) return FindKeyResult.ERROR;

        // Scans the node's entries in order and stops at the first whose key is greater than
        // keyBuffer, or equal with a unique id at or above uniqueId. The found-key buffer is
        // rebuilt along the way, so at the end it holds the stopping entry's full key.
        final Block nodeBlock = visionFile.getLoadedNode();
        final int limit = (nodeBlock.get16(1) & 0xffff) + 3;
        int physicalOffset = 3;
        int previousPhysicalOffset = -1;
        int prefix;

        // declare here: needed after to get the found key
        int entryOffset, entrySize, previousPrefix, previousEntryOffset;
        int keySizeToCompare, minSize, aux1, aux2, count, lastDifferentOffset;
        entryOffset = entrySize = lastDifferentOffset = 0;
        int compareResult;     // 0=match, -1=search key smaller, 1=search key greater
        prefix = previousPrefix = 0;
        previousEntryOffset = 0;

        long nodeUniqueId = 0;
        compareResult = 0;

        while (physicalOffset < limit) {
            entryOffset = physicalOffset + visionFile.getKeyEntryOffset();
            prefix = nodeBlock.get8(entryOffset + 1) & 0xff;

            // When an entry shares more with its predecessor than the predecessor did with its
            // own, the extra shared bytes come from the predecessor's suffix and are copied into
            // the found key before moving on. A first entry with a prefix fails (internal 20), as
            // does a prefix above 251 (internal 22).
            if (prefix > previousPrefix) {    // the first entry cannot have a prefix
                if (previousEntryOffset == 0) {
                    status.setErrno(6);
                    status.setIntErrno(20);
                    return FindKeyResult.ERROR;
                }
                if (prefix > 251) {
                    status.setErrno(6);
                    status.setIntErrno(22);
                    return FindKeyResult.ERROR;
                }
                visionFile.getFoundKey().copy(previousPrefix + 1, nodeBlock, previousEntryOffset + 2, prefix - previousPrefix);
            }

            previousPrefix = prefix;
            previousEntryOffset = entryOffset;

            // Once the search key is known to be greater than an entry, a following entry that
            // shares with that entry more bytes than the position where the search key differed
            // has the same byte there. It is therefore also smaller and is skipped without
            // comparing.
            if ((compareResult == 0) || (lastDifferentOffset >= prefix)) {
                entrySize = (nodeBlock.get8(entryOffset) & 0xff) - 1;
                // A size byte of 0, or a key longer than 251 bytes, fails with internal errno 21;
                // keys live in 252-byte buffers with a length byte.
                if ((entrySize < 0) || (entrySize + prefix > 251)) {
                    status.setErrno(6);
                    status.setIntErrno(21);
                    return FindKeyResult.ERROR;
                }

                keySizeToCompare = (keyBuffer.get8(0) & 0xff) - prefix;
                minSize = Math.min(keySizeToCompare, entrySize);
                aux1 = prefix;
                aux2 = entryOffset + 1;
                compareResult = 0;    // equal

                while (minSize > 0) {
                    ++aux1;
                    int b1 = keyBuffer.get8(aux1) & 0xff;
                    ++aux2;
                    int b2 = nodeBlock.get8(aux2) & 0xff;
                    if (b1 != b2) {
                        compareResult = (b1 < b2) ? -1 : 1;
                        break;
                    }
                    --minSize;
                }

                // Records the key position where the comparison stopped, for the skip test above.
                lastDifferentOffset = prefix + (aux2 - (entryOffset + 2));

                // Keys of different lengths with equal common bytes compare as if the shorter were
                // padded with spaces. For search key AB, entry AB plus a space is equal, AB plus a
                // tab (below 32) is smaller and ABC is greater.
                if ((compareResult == 0) && (keySizeToCompare != entrySize)) {
                    ++lastDifferentOffset;
                    if (keySizeToCompare < entrySize) {
                        aux2 = entryOffset + 2 + keySizeToCompare;
                        count = entrySize - keySizeToCompare;
                    } else {
                        aux2 = prefix + 1 + entrySize;
                        count = keySizeToCompare - entrySize;
                    }

                    final Block trailing = keySizeToCompare < entrySize ? nodeBlock : keyBuffer;
                    while (count-- > 0) {
                        if ((trailing.get8(aux2) & 0xff) < 32) {
                            compareResult = keySizeToCompare < entrySize ? 1 : -1;
                            break;
                        }
                        if ((trailing.get8(aux2) & 0xff) > 32) {
                            compareResult = keySizeToCompare < entrySize ? -1 : 1;
                            break;
                        } else {    // is 32 character (white space)
                            ++aux2;
                            ++lastDifferentOffset;
                        }
                    }
                }

                if (compareResult < 0) {
                    break;
                }

                // Equal keys are ordered by unique id, so the scan passes entries with a smaller
                // id.
                if (compareResult == 0) {
                    visionFile.setFoundExactMatch(true);
                    nodeUniqueId = getUniqueId(visionFile, nodeBlock, physicalOffset);
                    if (uniqueId <= nodeUniqueId) {
                        break;
                    }
                }
            }

            previousPhysicalOffset = physicalOffset;
            physicalOffset += visionFile.getKeyEntryOverhead() + (nodeBlock.get8(entryOffset) & 0xff);
        }

        // The position is recorded even when the scan ran off the end, which yields NO_MATCH
        // because no entry is at or above the key.
        output.getNodeAddress().copyFrom(address);
        output.setPhysicalKeyOffset(physicalOffset);
        output.setPreviousPhysicalKeyOffset(previousPhysicalOffset);

        //now get this node key into found key buffer
        if (physicalOffset >= limit)
            return FindKeyResult.NO_MATCH;
        else {
            visionFile.getFoundKey().copy(prefix + 1, nodeBlock, entryOffset + 2, entrySize);
            visionFile.getFoundKey().put8(0, (byte) (prefix + entrySize));
            // MATCH_NEXT when stopped at a greater key, FULL_MATCH when key and unique id both
            // match, KEY_MATCH when only the key matches.
            return compareResult < 0 ? FindKeyResult.MATCH_NEXT : ((uniqueId == nodeUniqueId) ? FindKeyResult.FULL_MATCH : FindKeyResult.KEY_MATCH);
        }
    }

    protected long getUniqueId(final File visionFile, final Block loadedNode, final int physicalOffset) {
        // Keys without duplicates store no id, so 0 is returned; ids are read as unsigned 32-bit
        // values.
        if (selectedKeyHasDuplicates(visionFile))
            return loadedNode.get32(physicalOffset + Offset.UNIQ.get(visionFile.getVersion())) & 0xffffffffL;
        else
            return 0;
    }

    // this is used to WRITE new records
    protected FileAddress appendRecord(final File visionFile, byte[] record0, final int size0) {
        // Writes a new record and returns its address, or a zeroed one on failure. Compressed
        // files deflate the data first. The free-list head is reused in place when its allocated
        // size holds the new body; otherwise the record goes at the next-record pointer with an
        // allocation larger than the compressed body.
        byte[] record = record0;
        int size = size0;
        final int version = visionFile.getVersion();
        final LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        final Block recordBuffer = visionFile.getRecord();
        final FileAddress freeRec = visionFile.getFreeRec();
        final RecordHeader recordHeader = new RecordHeader();
        int newSize = size;
        final boolean compressed = logicalAttributes.isCompressed();

        if (compressed) {
            newSize = deflate(visionFile, record, size);
            record = visionFile.getCompressedRecord().getBytes();
        }

        final FileAddress address = new FileAddress();
        boolean append = freeRec.isZero();

        if (!append) {    // free record
            // Reads only the header of the free-list head; it must be marked deleted or the list
            // is damaged (internal errno 13).
            final FileAddress recordDataAddress = getRecord(visionFile, recordBuffer, visionFile.getRecordOverhead(), freeRec, false);
            if (recordDataAddress.isZero()) {
                address.initialize();
                return address;
            }

            unpackRecordHeader(visionFile, recordBuffer, recordHeader);
            if (recordHeader.getStatus() != RecordStatus.DELETED) {
                status.setErrno(6);
                status.setIntErrno(13);
                address.initialize();
                return address;
            }

            // Before version 5 the free-list link follows the header, so it is read from the
            // address just past it: 4 bytes in version 3, offset plus segment in version 4.
            if (version < 5) {    // also get the needed next freerec info
                final int minRecSize = (version == 3) ? 4 : 6;
                final Block tmp = new Block(minRecSize);
                final FileAddress nextDeletedAddress = getRecord(visionFile, tmp, minRecSize, recordDataAddress, false);
                if (nextDeletedAddress.isZero()) {
                    address.initialize();
                    return address;
                }
                recordHeader.getNextDeleted().setOffset(tmp.get32(0) & 0xffffffffL);
                recordHeader.getNextDeleted().setSegment((version == 3) ? 0 : tmp.get16(4) & 0xffff);
            }

            // A head too small for the new body is left in place and counted. Once incFreeFailures
            // reports more than 30 it is taken off the free list; from version 5 it is also
            // chained onto the abandoned list with its header rewritten, moving it from the
            // deleted to the abandoned count. The failure count is reset by a successful reuse or
            // a delete.
            if (newSize > recordHeader.getSize()) {
                append = true;
                if (visionFile.incFreeFailures() > 30) {
                    if (version > 4) {
                        // mark the free record as abandoned and chain it to the abandoned list
                        final Block abandonedBuffer = new Block(visionFile.getRecordOverhead());
                        final RecordHeader abandonedHeader = new RecordHeader();
                        abandonedHeader.setStatus(RecordStatus.ABANDONED);
                        abandonedHeader.setSize(recordHeader.getSize());
                        abandonedHeader.setUsed(recordHeader.getUsed());
                        abandonedHeader.getNextDeleted().copyFrom(visionFile.getAbandonedRec());
                        packRecordHeader(visionFile, abandonedBuffer, abandonedHeader);
                        final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, freeRec.getSegment());
                        final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();
                        fileSystemCache.seek(segment, freeRec.getOffset());
                        fileSystemCache.write(segment, abandonedBuffer, CacheDataType.RECORD);
                        visionFile.getAbandonedRec().copyFrom(freeRec);
                        final Block h = visionFile.getHeaderCache();
                        if (version < 6) {
                            h.put32(Offset.ABREC_OFF.get(version), (int) freeRec.getOffset());
                            h.put16(Offset.ABREC_SEG.get(version), (short) freeRec.getSegment());
                        } else
                            h.put48(Offset.ABREC_OFF.get(version), freeRec.getOffset());
                        visionFile.incAbandonedRecords();
                        visionFile.decDeletedRecords();
                    }
                    visionFile.setFreeFailures(0);
                    freeRec.copyFrom(recordHeader.getNextDeleted());
                }
            } else {
                // The head fits, so the record takes its address and keeps the old allocated size,
                // and the list moves on to the next deleted record.
                address.copyFrom(freeRec);
                visionFile.setFreeFailures(0);
                freeRec.copyFrom(recordHeader.getNextDeleted());
            }

            // The free-list head is stored in the header cache even when it did not change.
            final Block h = visionFile.getHeaderCache();

            if (version < 6) {
                h.put32(Offset.FREEREC_OFF.get(version), (int) freeRec.getOffset());
                if (version > 3)
                    h.put16(Offset.FREEREC_SEG.get(version), (short) freeRec.getSegment());
            } else
                h.put48(Offset.FREEREC_OFF.get(version), freeRec.getOffset());
        }

        if (append) {
            // First record ever: data starts at the next block, one byte in for version 3 to skip
            // the type byte. The first-record address goes into the header cache and that block is
            // allocated.
            if (visionFile.getNextRec().isZero()) {
                final FileAddress tmp = visionFile.getNextBlock().copy();

                if (version == 3)
                    tmp.incOffset(1);    // skip first byte!
                visionFile.getFirstRec().copyFrom(tmp);
                visionFile.getNextRec().copyFrom(tmp);

                final Block h = visionFile.getHeaderCache();

                if (version < 6) {
                    h.put32(Offset.FIRST_REC_OFF.get(version), (int) tmp.getOffset());

                    if (version > 3)
                        h.put16(Offset.FIRST_REC_SEG.get(version), (short) tmp.getSegment());
                } else
                    h.put48(Offset.FIRST_REC_OFF.get(version), tmp.getOffset());

                if (!newBlock(visionFile, BlockType.DATA)) {
                    address.initialize();
                    return address;
                }
            }

            address.copyFrom(visionFile.getNextRec());
            // Only CompressFactor percent of the space compression saved is given up. A 100-byte
            // record compressed to 40 with factor 50 reserves 100 - 60*50/100 = 70 bytes, so a
            // later rewrite whose compressed body is up to 70 bytes stays in place.
            final int adjustedSize = size - (((size - newSize) * logicalAttributes.getCompressFactor()) / 100);
            recordHeader.setSize(checkMinRecordSize(version, adjustedSize));
        }

        recordHeader.setStatus(RecordStatus.NO_STATUS);
        // Compression on but no gain (deflate returned the original length) marks the body as
        // stored raw.
        recordHeader.setUncompressed(compressed && (size == newSize));
        recordHeader.setUsed(newSize);
        recordHeader.setUniqueId(logicalAttributes.getDuplicates() > 0 ? visionFile.getNextUniqueId() : 0);

        packRecordHeader(visionFile, recordBuffer, recordHeader);

        recordBuffer.copy(visionFile.getRecordOverhead(), record, 0, newSize);

        // Unused allocated space is zeroed and written with the record.
        if (recordHeader.getUsed() < recordHeader.getSize())
            recordBuffer.fill(visionFile.getRecordOverhead() + recordHeader.getUsed(), recordHeader.getSize() - recordHeader.getUsed(), (byte) 0);

        // check if we have another record in the dedicated space
        if (version > 3) {
            // After version 3, the slot about to be written must not hold a live record: a header
            // that is neither deleted nor of used length 0 fails with internal errno 87. Slots
            // past the written end of the last segment are not checked. Before version 6, a slot
            // past the segment maximum is checked at offset 512 of the next segment when the file
            // end lies in a later segment beyond its header.
            final long offsetToCheck = address.getOffset() + visionFile.getRecordOverhead();
            final FileAddress fileSize = visionFile.getFileSize();
            final FileAddress tmp = address.copy();

            if (tmp.getSegment() == fileSize.getSegment() && (offsetToCheck > fileSize.getOffset())) {
                tmp.invalidate();
            } else {
                if ((version < 6) && (offsetToCheck > visionFile.getMaxSegmentSize()))
                    if (tmp.getSegment() < fileSize.getSegment() && (fileSize.getOffset() > 512)) {
                        tmp.incSegment();
                        tmp.setOffset(512);
                    } else
                        tmp.invalidate();
            }

            if (tmp.isValid()) {
                final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, tmp.getSegment());
                final FileSystemCache fileSystemCache = visionFile.getFileSystemCache();

                fileSystemCache.seek(segment, tmp.getOffset());
                final Block tmpBlock = new Block(visionFile.getRecordOverhead());
                if (fileSystemCache.read(segment, tmpBlock, CacheDataType.RECORD) == tmpBlock.size()) {
                    final RecordHeader tmpHeader = new RecordHeader();
                    unpackRecordHeader(visionFile, tmpBlock, tmpHeader);
                    if ((tmpHeader.getStatus() != RecordStatus.DELETED) && (tmpHeader.getUsed() != 0)) {
                        status.setErrno(6);
                        status.setIntErrno(87);
                        address.initialize();
                        return address;
                    }
                }
            }
        }

        // The whole allocation is written, header plus size bytes, not only the used ones.
        final FileAddress nextRec = setRecord(visionFile, recordBuffer, visionFile.getRecordOverhead() + recordHeader.getSize(), address, append);
        if (nextRec.isZero()) {
            address.initialize();
            return address;
        }

        // Only an appended record moves the next-record pointer; a reused slot instead turns one
        // deleted record back into a live one.
        if (append)
            visionFile.getNextRec().copyFrom(nextRec);

        visionFile.incTotalRecords();
        if (!append)
            visionFile.decDeletedRecords();

        return address;
    }

    // marks the record at address as deleted
    protected boolean deleteRecord(final File visionFile, final FileAddress recordAddress) {
        // Pushes the record onto the front of the free list after rewriting its header in place,
        // and updates the header cache and counters. Versions 3 and 4 also write the link after
        // the header, so the buffer has room for it.
        final FileAddress address = recordAddress.copy();
        final int version = visionFile.getVersion();
        int additionalSpace = 0;

        if ((version == 3) || (version == 4))
            // v3 and v4 store the next deleted address after the record header
            additionalSpace = checkMinRecordSize(version, 0);

        final Block recordBuffer = new Block(visionFile.getRecordOverhead() + additionalSpace);
        FileAddress nextAddress = getRecord(visionFile, recordBuffer, visionFile.getRecordOverhead(), address, false);

        if (nextAddress.isZero()) return false;

        final RecordHeader recordHeader = new RecordHeader();
        unpackRecordHeader(visionFile, recordBuffer, recordHeader);
        recordHeader.setStatus(RecordStatus.DELETED);
        // Before version 5 a used length of 0 is the deletion mark itself.
        if (version < 5) recordHeader.setUsed(0);    // used must be set to 0 before v5
        recordHeader.getNextDeleted().copyFrom(visionFile.getFreeRec());
        packRecordHeader(visionFile, recordBuffer, recordHeader);

        if ((version == 3) || (version == 4)) {
            // Versions 3 and 4 store the old free-list head right after the header: a 4-byte
            // offset, plus a 16-bit segment in version 4.
            recordBuffer.put32(visionFile.getRecordOverhead(), (int) recordHeader.getNextDeleted().getOffset());

            if (version == 4) {
                recordBuffer.put16(visionFile.getRecordOverhead() + 4, (short) recordHeader.getNextDeleted().getSegment());
            }
        }

        nextAddress = setRecord(visionFile, recordBuffer, recordBuffer.size(), address, false);
        if (nextAddress.isZero()) return false;
        // The head is set only after the header was written, so a failed write leaves the list
        // head unchanged.
        visionFile.getFreeRec().copyFrom(address);

        final Block header = visionFile.getHeaderCache();
        if (version < 6) {
            header.put32(Offset.FREEREC_OFF.get(version), (int) address.getOffset());

            if ((version == 4) || (version == 5))
                header.put16(Offset.FREEREC_SEG.get(version), (short) address.getSegment());
        } else
            header.put48(Offset.FREEREC_OFF.get(version), address.getOffset());

        visionFile.setFreeFailures(0);
        visionFile.decTotalRecords();
        visionFile.incDeletedRecords();

        return true;
    }

    /**
     * Rewrites a record read earlier, whose header is in recordHeader. When the new, possibly
     * compressed, body fits the old allocation it is written in place. Otherwise it is appended at
     * the next-record pointer, recordAddress is changed to that address and the old record is
     * deleted. On failure recordAddress is zeroed.
     */
    protected void rewriteRecord(final File visionFile, byte[] record0, final int size0, final RecordHeader recordHeader, final FileAddress recordAddress) {
        byte[] record = record0;
        int size = size0;
        final LogicalAttributes logicalAttributes = visionFile.getLogicalAttributes();
        final FileAddress originalAddress = recordAddress.copy();
        int newSize = size;
        final boolean compressed = logicalAttributes.isCompressed();

        if (compressed) {
            newSize = deflate(visionFile, record, size);
            record = visionFile.getCompressedRecord().getBytes();
        }

        final boolean useNewRecord = newSize > recordHeader.getSize();
        if (useNewRecord) {
            recordAddress.copyFrom(visionFile.getNextRec());
            final int adjustedSize = size - (((size - newSize) * logicalAttributes.getCompressFactor()) / 100);
            recordHeader.setSize(checkMinRecordSize(visionFile.getVersion(), adjustedSize));
        }

        recordHeader.setUsed(newSize);
        recordHeader.setStatus(RecordStatus.NO_STATUS);    // ...in case is used
        recordHeader.setUncompressed(compressed && (size == newSize));

        final int recordOverhead = visionFile.getRecordOverhead();
        // Uses a buffer of its own, not the record buffer getRecordWithLock fills.
        final Block buffer = visionFile.getRewrittenRecord();

        packRecordHeader(visionFile, buffer, recordHeader);

        buffer.copy(recordOverhead, record, 0, newSize);

        if (newSize < recordHeader.getSize())
            buffer.fill(recordOverhead + newSize, recordHeader.getSize() - newSize, (byte) 0);

        final FileAddress nextAddress = setRecord(visionFile, buffer, recordOverhead + recordHeader.getSize(), recordAddress, useNewRecord);

        if (nextAddress.isZero()) {
            recordAddress.initialize();
            return;
        }

        // deleteRecord lowers the total count for the old copy, so the count is raised again to
        // leave it unchanged.
        if (useNewRecord) {
            visionFile.getNextRec().copyFrom(nextAddress);
            if (!deleteRecord(visionFile, originalAddress)) {
                recordAddress.initialize();
                return;
            }
            visionFile.incTotalRecords();
        }
    }

    protected void unlockRecord(final File visionFile) {
        unlockRecord(visionFile, null);
    }

    /**
     * With an address, releases that record's lock. Without one, releases the first program lock
     * unless the file uses multi-record locking (bit 0x10). Either way the remembered current
     * record and primary key are cleared.
     */
    protected void unlockRecord(final File visionFile, final FileAddress address) {
        if (address != null) {
            // first look the lock address to unlock
            final Lock[] locks = visionFile.getLocks();
            final int maxLocks = locks.length;
            for (int i = 0; i < maxLocks; ++i) {
                if (locks[i] == null) break;
                if (locks[i].getAddress().eq(address)) {
                    locks[i].release();
                    locks[i] = null;
                    // Later slots shift left to keep the table packed, since lock scans stop at
                    // the first null: [A, B, C, null] with A released becomes [B, C, null, null].
                    if ((i + 1 < maxLocks) && (locks[i + 1] != null)) {
                        System.arraycopy(locks, i + 1, locks, i, maxLocks - (i + 1));
                        locks[maxLocks - 1] = null;
                    }
                    break;
                }
            }
        } else {    // release the program lock unless multiple record locking is on
            if (!isMultiLockOnly(visionFile.getOpenMode())) {
                final Lock[] locks = visionFile.getLocks();
                final int maxLocks = locks.length;
                for (int i = 0; i < maxLocks; ++i) {
                    if (locks[i] == null) break;
                    if (locks[i].isProgramLock()) {
                        locks[i].release();
                        locks[i] = null;
                        if ((i + 1 < maxLocks) && (locks[i + 1] != null)) {
                            System.arraycopy(locks, i + 1, locks, i, maxLocks - (i + 1));
                            locks[maxLocks - 1] = null;
                        }
                        break;
                    }
                }
            }
        }

        visionFile.getCurrentPrimaryKey().put8(0, (byte) 0);
        visionFile.getCurrentRecord().invalidate();
    }

    private Lock createLock(final File visionFile, final FileAddress address, final LockType type) {
        // Locks one byte, the record's first, in its data segment through testLock. A null result
        // means the lock was not granted and is passed on as null without setting errno.
        final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, address.getSegment());
        final FileLock fileLock = visionFile.getFileSystemCache().testLock(segment, address.getOffset(), 1);
        if (fileLock != null)
            return new Lock(address.getSegment(), fileLock, type);
        else
            return null;
    }

    /**
     * Moves the lock held on oldAddress to newAddress with the same type. If the new lock is
     * refused, the slot is dropped and the table packed, so the record ends up unlocked. It stops
     * at the first free slot or the first match.
     */
    protected void moveLock(final File visionFile, final FileAddress oldAddress, final FileAddress newAddress) {
        final Lock[] locks = visionFile.getLocks();
        final int maxLocks = locks.length;
        int i = 0;

        while (i < maxLocks) {
            if (locks[i] == null) return;
            if (locks[i].getAddress().eq(oldAddress)) {
                locks[i].release();
                locks[i] = createLock(visionFile, newAddress, locks[i].getType());
                if (locks[i] == null) {    // failed!
                    if ((i + 1 < maxLocks) && (locks[i + 1] != null)) {
                        System.arraycopy(locks, i + 1, locks, i, maxLocks - (i + 1));
                        locks[maxLocks - 1] = null;
                    }
                }
                return;
            }
            ++i;
        }
    }

    // extends the record lock up to the given address
    private void extendLock(final File visionFile, final Lock lockToExtend, final FileAddress extendLimit) {
        // Adds a lock from the byte after the record's first up to, but not including, extendLimit
        // in the same segment: a record at 1000 ending at 1100 gets bytes 1001 to 1099. A refused
        // lock leaves only the first byte locked.
        final FileAddress address = lockToExtend.getAddress();
        final FileDescriptor segment = retrieveSegment(visionFile, BlockType.DATA, address.getSegment());
        final long offset = address.getOffset() + 1;
        final FileLock fileLock = visionFile.getFileSystemCache().testLock(segment, offset, (int) (extendLimit.getOffset() - offset));
        if (fileLock != null) lockToExtend.extend(fileLock);
    }

    /**
     * Ends a successful read. The header lock is released first, then the read position (key
     * number, full key, unique id, direction, block and the tree version it was read under) is
     * stored in the File.
     */
    protected void finishRead(final File visionFile, final int keyNum, final Block fullKey, final long uniqueId, final FileAddress address, final boolean isNext) {
        unlockHeader(visionFile, true);
        visionFile.setCurrentKeyNum(keyNum);
        // The key is copied (length byte plus key bytes) unless the caller passed the current-key
        // buffer itself.
        if (visionFile.getCurrentKey() != fullKey)
            visionFile.getCurrentKey().copy(0, fullKey, 0, (fullKey.get8(0) & 0xff) + 1);
        visionFile.setCurrentUniqueId(uniqueId);
        visionFile.setCurrentIsNext(isNext);
        visionFile.setPointerState(PointerState.HAS_CUR_REC);
        visionFile.getLastReadBlock().copyFrom(address);
        visionFile.setLastReadTreeVersion(visionFile.getTreeVersion());
    }

    /**
     * Starts a read: clears errno and the read position, locks the header without refresh or
     * update rights (lockless when the lock method allows) and drops the previous program lock.
     * Output-only and extend-only files fail with errno 4, after the header is unlocked again.
     */
    protected boolean beginRead(final File visionFile, final boolean readOrReadNext) {
        status.setErrno(0);
        visionFile.setPointerState(PointerState.NO_CUR_REC);
        visionFile.getLastReadBlock().initialize();

        if (!lockHeader(visionFile, false, false, readOrReadNext)) return false;

        unlockRecord(visionFile);

        if (isOutputOnly(visionFile.getOpenMode()) || isExtendOnly(visionFile.getOpenMode())) {
            unlockHeader(visionFile, true);
            status.setErrno(4);
            return false;
        }

        return true;
    }

    /**
     * Read-next cache of ten record addresses; slot 0 is the next one, and clearing it alone makes
     * getReadNextCachedAddress return null.
     */
    protected void invalidateReadNextAddressesCache(final File visionFile) {
        visionFile.getReadNextAddressesCache()[0] = null;
    }

    protected FileAddress getReadNextCachedAddress(final File visionFile) {
        return visionFile.getReadNextAddressesCache()[0];
    }

    protected void storeReadNextCachedAddress(final File visionFile, final int offset, final FileAddress recordAddress) {
        visionFile.getReadNextAddressesCache()[offset] = recordAddress;
    }

    /**
     * Drops slot 0 and shifts the rest down: [a, b, c, ...] becomes [b, c, ..., null].
     */
    protected void popReadNextCachedAddress(final File visionFile) {
        final FileAddress[] cache = visionFile.getReadNextAddressesCache();
        for (int i = 1; i < 10; ++i) cache[i - 1] = cache[i];
        cache[9] = null;
    }

    /**
     * Clears every slot from start to the end.
     */
    protected void purgeReadNextCachedAddress(final File visionFile, int start) {
        FileAddress[] cache = visionFile.getReadNextAddressesCache();

        while (start < 10) cache[start++] = null;
    }

    /**
     * Returns a copy of the current record's address when a record is remembered and record
     * carries, segment by segment, the primary key bytes saved when it was read; null otherwise.
     */
    protected FileAddress isCurrentLockedRecord(final File visionFile, final byte[] record) {
        if (visionFile.getCurrentRecord().gtZero()) {
            final Block currentPrimaryKey = visionFile.getCurrentPrimaryKey();
            final KeyInfo pk = visionFile.getLogicalAttributes().getKey(0);

            int i = 0;
            for (int n = 0; n < pk.getSegments(); ++n) {
                final int segmentSize = pk.getSize(n);
                if (currentPrimaryKey.compare(i, record, pk.getOffset(n), segmentSize) != 0) return null;
                i += segmentSize;
            }
            return visionFile.getCurrentRecord().copy();
        } else
            return null;
    }

    /*
     * Compression format:
     *   0xfb n     -> n zero bytes
     *   0xfd n     -> n spaces
     *   0xfc n     -> n '0' characters
     *   0xfe c n   -> n copies of byte c
     *   0xfa c     -> literal byte c (escapes the values 250..254)
     * Runs are written in chunks of at most 127 bytes.
     */

    private int deflate(final File visionFile, final byte[] record, final int size0) {
        // Runs of 3 or more zeros, spaces or '0' become a marker and a count, and other runs of 4
        // or more become 0xfe, the byte and a count. Shorter runs are copied, with 0xfa before any
        // byte from 250 to 254. "AAAAA" then three spaces gives fe 41 05 fd 03, 5 bytes for 8.
        // When the output is not shorter, the record is copied raw and the original length
        // returned, which callers read as stored uncompressed.
        int size = size0;
        int compressedSize = 0;
        int i = 0;
        int current = record[i] & 0xff;
        int count = 0;
        int Rep;
        final int originalSize = size;
        final Block compressedRecord = visionFile.getCompressedRecord();
        // Encoding stops early once the output is longer than the input; the loop also runs once
        // after the input ends to flush the last run.
        while ((size > 0 || (count > 0)) && (compressedSize <= originalSize)) {
            if ((size > 0) && (current == (record[i] & 0xff))) {    // compacted.
                ++count;
            } else {    //not a compacted char!
                switch (current) {
                    case 0:
                        Rep = 0xfb;    // 251
                        break;
                    case 32:
                        Rep = 0xfd;    // 253
                        break;
                    case 48:
                        Rep = 0xfc;    // 252
                        break;
                    default:
                        Rep = 0x00;
                }
                // Long runs are cut into counts of at most 127: 300 zeros give fb 7f fb 7f fb 2e.
                // A leftover of 1 or 2 special bytes falls through to the literal copy.
                while ((Rep != 0x00) && (count > 2)) {

                    compressedRecord.put8(compressedSize++, (byte) Rep);
                    final int len = Math.min(count, 127);
                    compressedRecord.put8(compressedSize++, (byte) len);
                    count -= len;
                }
                while (count > 3) {
                    compressedRecord.put8(compressedSize++, (byte) 0xfe);
                    compressedRecord.put8(compressedSize++, (byte) current);
                    final int len = Math.min(count, 127);
                    compressedRecord.put8(compressedSize++, (byte) len);
                    count -= len;
                }
                while (count > 0) {
                    if ((current >= 250) && (current <= 254)) {
                        compressedRecord.put8(compressedSize++, (byte) 0xfa); // ! 250 escape REP in compressed sequence
                    }
                    compressedRecord.put8(compressedSize++, (byte) current);
                    --count;
                }

                // The differing byte starts the next run with count 1.
                if (size > 0) {
                    current = record[i] & 0xff;
                    count = 1;
                }
            }

            if (size > 0) {
                ++i;
                --size;
            }
        }

        if (compressedSize >= originalSize) {
            compressedRecord.copy(0, record, 0, originalSize);
            return originalSize;
        } else
            return compressedSize;
    }

    /**
     * Decodes size0 compressed bytes from offset0 of the compressed buffer into record at the same
     * offset and returns the decoded length. It returns 0 when the output would pass offset0 plus
     * the maximum record size. The length starts at the compressed size and each token adjusts it:
     * a two-byte run adds its count minus 2, a 0xfe run its count minus 3, and an escape removes
     * 1. So fb 05 counts 2 - 2 + 5 = 5.
     */
    private int inflate(final File visionFile, final Block record, final int offset0, final int size0) {
        int ch, ii;
        int size = size0;
        int uncompressedSize = size; //calculated while inflating and used as output value
        int recordIndex = offset0, compressedIndex = offset0;
        final int recordEnd = offset0 + visionFile.getLogicalAttributes().getMaxRecordSize();

        final Block compressedRecord = visionFile.getCompressedRecord();
        while (size > 0) {
            ch = compressedRecord.get8(compressedIndex) & 0xff;
            // 0xfb to 0xfe start runs, 0xfa escapes the next byte, and every other byte, 0xff
            // included, is literal.
            if ((ch >= 0xfb) && (ch <= 0xfe)) {    // special
                byte value;

                if (ch == 0xfe) {
                    value = compressedRecord.get8(++compressedIndex);
                    --uncompressedSize;
                    --size;
                } else
                    value = COMPRESSED_VALUES[0xfe - ch];

                ii = compressedRecord.get8(++compressedIndex) & 0xff; // count, that follows special char!
                uncompressedSize += ii - 2;
                if (recordIndex + ii > recordEnd) {
                    return 0;
                }

                while (ii-- > 0)
                    record.put8(recordIndex++, value);
                size -= 2;
                ++compressedIndex;
            } else {
                if (ch == 0xfa) {
                    ++compressedIndex;    // read next char, without checking special
                    --uncompressedSize;
                    --size;
                    ch = compressedRecord.get8(compressedIndex) & 0xff;
                }

                if (recordIndex >= recordEnd) {
                    return 0;
                }
                record.put8(recordIndex++, (byte) ch);
                ++compressedIndex;
                --size;
            }
        }
        return uncompressedSize;
    }
}
