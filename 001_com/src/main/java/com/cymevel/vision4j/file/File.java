/*
 * Holds the in-memory state of one open file on top of SegmentedFile: header counters, cursor
 * fields, chain and free-list addresses, a lock table, an optional IndexFile and scratch buffers
 * for records and index nodes. The constructor registers data segment 0 and creates the index only
 * when an index segment is supplied. It sizes the record buffers from the logical maximum record
 * size. Getters return the same Block, FileAddress and array instances on every call, so callers
 * change this state in place. Each inc and dec helper returns the counter's value after the
 * change.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.Block;
import com.cymevel.vision4j.file.internals.FileAddress;
import com.cymevel.vision4j.file.internals.FileDescriptor;
import com.cymevel.vision4j.file.internals.Lock;
import com.cymevel.vision4j.file.internals.LogicalAttributes;
import com.cymevel.vision4j.file.internals.PhysicalAttributes;
import com.cymevel.vision4j.file.internals.PointerState;

class File extends SegmentedFile {

	/**
	 * Not set by the constructor; it stays 0 until setId is called.
	 */
	private int id;

	// header/info fields
	private final String name;
	private final int openMode;
	private boolean pendingTransaction;
	private final FileSystemCache fileSystemCache;
	private final int version;
	private final PhysicalAttributes physicalAttributes;
	private final LogicalAttributes logicalAttributes;
	private final short recordOverhead;
	private final long maxSegmentSize;
	private final boolean rollbackable;

	// current and cache fields
	private final int blockSize;
	private boolean headerLocked;
	private boolean unlockedHeaderRead;
	private final Block headerCache;
	/**
	 * A new File starts with no current record, so cursor fields such as currentRecord mean
	 * nothing until the state changes.
	 */
	private PointerState pointerState = PointerState.NO_CUR_REC;
	private boolean currentIsNext;
	private int currentKeyNum;
	private long currentUniqueId;
	/**
	 * Fixed capacity, unlike the record buffers, which follow the file's maximum record size;
	 * foundKey uses the same 252.
	 */
	private final Block currentKey = new Block(252);
	private final Block currentPrimaryKey = new Block(250);
	private final FileAddress currentRecord = new FileAddress();
	private final FileAddress currentNode = new FileAddress();
	private final FileAddress lastReadBlock = new FileAddress();
	private long lastReadTreeVersion;
	/**
	 * Holds ten slots that start as null; unlike the single FileAddress fields, no elements are
	 * created here.
	 */
	private final FileAddress[] readNextAddressesCache = new FileAddress[10];

	// record buffers
	private final byte[] temporaryRecord;
	/**
	 * Sixteen bytes larger than record, the only record buffer with extra room beyond max size
	 * plus overhead.
	 */
	private final Block compressedRecord;
	private final Block rewrittenRecord;
	private final Block record;
	private final Block loadedNode;

	// file header fields
	private long totalRecords;
	private long deletedRecords;
	private long abandonedRecords;
	private int freeFailures;
	private int openCounter;
	private long treeVersion; // time stamp on the index, bumped whenever any part of the index tree is changed.
	private long keyRootVersion;
	private long nextUniqueId;

	// misc
	private int findKeyNum;
	private final Block foundKey = new Block(252);
	private boolean foundExactMatch;
	private int keyEntryOffset;
	private int keyEntryOverhead;
	/**
	 * Thirty slots, all null until a caller stores addresses in them.
	 */
	private final FileAddress[] nodeAddresses = new FileAddress[30];
	private final FileAddress nextRec = new FileAddress();
	private final FileAddress firstRec = new FileAddress();
	private final FileAddress freeRec = new FileAddress();
	private final FileAddress abandonedRec = new FileAddress();
	private final FileAddress firstNode = new FileAddress();
	private final FileAddress freeNode = new FileAddress();
	/**
	 * Sized by locksTableSize in the constructor; every slot starts null.
	 */
	private final Lock[] locks;
	private final IndexFile indexFile;
	private long usedNodes;
	private long freeNodes;
	private long nodeUsage;
	private final Block collate;

	/**
	 * Returns the value after incrementing, so a current id of 5 yields 6, the same pattern as the
	 * helpers below.
	 */
	public long incCurrentUniqueId() {
		this.currentUniqueId++;
		return this.currentUniqueId;
	}

	public long incTotalRecords() {
		this.totalRecords++;
		return this.totalRecords;
	}

	/**
	 * Has no lower bound, so calling it at 0 leaves -1.
	 */
	public long decTotalRecords() {
		this.totalRecords--;
		return this.totalRecords;
	}

	public long incDeletedRecords() {
		this.deletedRecords++;
		return this.deletedRecords;
	}

	public long decDeletedRecords() {
		this.deletedRecords--;
		return this.deletedRecords;
	}

	public long incAbandonedRecords() {
		this.abandonedRecords++;
		return this.abandonedRecords;
	}

	public int incFreeFailures() {
		this.freeFailures++;
		return this.freeFailures;
	}

	/**
	 * openCounter is an int; the returned value is widened to long.
	 */
	public long incOpenCounter() {
		this.openCounter++;
		return this.openCounter;
	}

	public long decOpenCounter() {
		this.openCounter--;
		return this.openCounter;
	}

	public long incTreeVersion() {
		this.treeVersion++;
		return this.treeVersion;
	}

	public long incKeyRootVersion() {
		this.keyRootVersion++;
		return this.keyRootVersion;
	}

	public long incNextUniqueId() {
		this.nextUniqueId++;
		return this.nextUniqueId;
	}

	public long incUsedNodes() {
		this.usedNodes++;
		return this.usedNodes;
	}

	public long decUsedNodes() {
		this.usedNodes--;
		return this.usedNodes;
	}

	public long incFreeNodes() {
		this.freeNodes++;
		return this.freeNodes;
	}

	public long decFreeNodes() {
		this.freeNodes--;
		return this.freeNodes;
	}

	/**
	 * amount is added unchecked, so a negative amount lowers usage just as decNodeUsage does.
	 */
	public long incNodeUsage(long amount) {
		nodeUsage += amount;
		return nodeUsage;
	}

	public long decNodeUsage(long amount) {
		nodeUsage -= amount;
		return nodeUsage;
	}

	/**
	 * collate is null when the constructor received none, and dereferencing it here then throws
	 * NullPointerException; check hasCollate first.
	 */
	public byte[] copyOfCollate() {
		return this.collate.copy().getBytes();
	}

	public boolean hasCollate() {
		return collate != null;
	}

	/**
	 * Has the same precondition as copyOfCollate: collate must be non-null.
	 */
	public byte collate(final int index) {
		return collate.get8(index);
	}

	/**
	 * The order matters: blockSize is derived before loadedNode is sized from it, and
	 * physicalAttributes and logicalAttributes must be non-null because both are dereferenced
	 * here.
	 */
	File(
			final String name,
			final int openMode,
			final int version,
			final Block headerCache,
			final PhysicalAttributes physicalAttributes,
			final LogicalAttributes logicalAttributes,
			final FileDescriptor segment0,
			final FileDescriptor indexSegment0,
			final Block collate,
			final short recordOverhead,
			final long maxSegmentSize,
			final int locksTableSize,
			final boolean rollbackable,
			final FileSystemCache fileSystemCache
	) {
		this.name = name;
		this.openMode = openMode;
		this.version = version;

		this.headerCache = headerCache;
		this.physicalAttributes = physicalAttributes;
		this.logicalAttributes = logicalAttributes;
		// A blocking factor of 2 gives 2 * 512 = 1024 bytes, which is also the size of loadedNode.
		this.blockSize = physicalAttributes.getBlockingFactor() * 512;

		// Segment 0 is registered through the inherited SegmentedFile method before any other
		// field that depends on segments is used.
		addSegment(segment0);
		// getIndexFile returns null whenever no index segment was passed, so callers must handle
		// that case.
		if (indexSegment0 != null) {
			indexFile = new IndexFile();
			indexFile.addSegment(indexSegment0);
		} else {
			indexFile = null;
		}
		this.collate = collate;
		this.recordOverhead = recordOverhead;
		this.maxSegmentSize = maxSegmentSize;
		this.locks = new Lock[locksTableSize];
		this.rollbackable = rollbackable;
		this.fileSystemCache = fileSystemCache;
		// With a max record size of 100 and overhead 6, record and rewrittenRecord get 106 bytes,
		// compressedRecord 122 and temporaryRecord 100.
		this.record = new Block(logicalAttributes.getMaxRecordSize() + recordOverhead);
		this.rewrittenRecord = new Block(logicalAttributes.getMaxRecordSize() + recordOverhead);
		this.compressedRecord = new Block(logicalAttributes.getMaxRecordSize() + recordOverhead + 16);
		this.temporaryRecord = new byte[logicalAttributes.getMaxRecordSize()];
		this.loadedNode = new Block(blockSize);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("name: '");
		builder.append(name);
		builder.append('\'');
		builder.append(", version: ");
		builder.append(version);
		builder.append(", record overhead: ");
		builder.append(recordOverhead);
		builder.append(", max segment size: ");
		builder.append(maxSegmentSize);
		builder.append(", total records: ");
		builder.append(totalRecords);
		builder.append(", deleted records: ");
		builder.append(deletedRecords);
		builder.append(", abandoned records: ");
		builder.append(abandonedRecords);
		builder.append(", free failures: ");
		builder.append(freeFailures);
		builder.append(", open counter: ");
		builder.append(openCounter);
		builder.append(", internal version: ");
		// This value is labelled "internal version" but comes from treeVersion.
		builder.append(treeVersion);
		builder.append(", keys root version: ");
		builder.append(keyRootVersion);
		builder.append(", next unique id: ");
		builder.append(nextUniqueId);
		builder.append(", size: ");
		// getFileSize is inherited from SegmentedFile.
		builder.append(getFileSize());
		builder.append(", used nodes: ");
		builder.append(usedNodes);
		builder.append(", free nodes: ");
		builder.append(freeNodes);
		builder.append(", node usage: ");
		builder.append(nodeUsage);
		builder.append(" bytes");
		return builder.toString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getOpenMode() {
		return openMode;
	}

	public boolean isPendingTransaction() {
		return pendingTransaction;
	}

	public void setPendingTransaction(boolean pendingTransaction) {
		this.pendingTransaction = pendingTransaction;
	}

	public FileSystemCache getFileSystemCache() {
		return fileSystemCache;
	}

	public int getVersion() {
		return version;
	}

	public PhysicalAttributes getPhysicalAttributes() {
		return physicalAttributes;
	}

	public LogicalAttributes getLogicalAttributes() {
		return logicalAttributes;
	}

	public short getRecordOverhead() {
		return recordOverhead;
	}

	public long getMaxSegmentSize() {
		return maxSegmentSize;
	}

	public boolean isRollbackable() {
		return rollbackable;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public boolean isHeaderLocked() {
		return headerLocked;
	}

	public void setHeaderLocked(boolean headerLocked) {
		this.headerLocked = headerLocked;
	}

	public boolean isUnlockedHeaderRead() {
		return unlockedHeaderRead;
	}

	public void setUnlockedHeaderRead(boolean unlockedHeaderRead) {
		this.unlockedHeaderRead = unlockedHeaderRead;
	}

	public Block getHeaderCache() {
		return headerCache;
	}

	public PointerState getPointerState() {
		return pointerState;
	}

	public void setPointerState(PointerState pointerState) {
		this.pointerState = pointerState;
	}

	public boolean isCurrentIsNext() {
		return currentIsNext;
	}

	public void setCurrentIsNext(boolean currentIsNext) {
		this.currentIsNext = currentIsNext;
	}

	public int getCurrentKeyNum() {
		return currentKeyNum;
	}

	public void setCurrentKeyNum(int currentKeyNum) {
		this.currentKeyNum = currentKeyNum;
	}

	public long getCurrentUniqueId() {
		return currentUniqueId;
	}

	public void setCurrentUniqueId(long currentUniqueId) {
		this.currentUniqueId = currentUniqueId;
	}

	public Block getCurrentKey() {
		return currentKey;
	}

	public Block getCurrentPrimaryKey() {
		return currentPrimaryKey;
	}

	public FileAddress getCurrentRecord() {
		return currentRecord;
	}

	public FileAddress getCurrentNode() {
		return currentNode;
	}

	public FileAddress getLastReadBlock() {
		return lastReadBlock;
	}

	public long getLastReadTreeVersion() {
		return lastReadTreeVersion;
	}

	public void setLastReadTreeVersion(long lastReadTreeVersion) {
		this.lastReadTreeVersion = lastReadTreeVersion;
	}

	/**
	 * Returns the live array, so writes by the caller change this File's cache.
	 */
	public FileAddress[] getReadNextAddressesCache() {
		return readNextAddressesCache;
	}

	/**
	 * Returns the same raw array on each call, sized to the max record size without overhead.
	 */
	public byte[] getTemporaryRecord() {
		return temporaryRecord;
	}

	public Block getCompressedRecord() {
		return compressedRecord;
	}

	public Block getRewrittenRecord() {
		return rewrittenRecord;
	}

	public Block getRecord() {
		return record;
	}

	public Block getLoadedNode() {
		return loadedNode;
	}

	public long getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(long totalRecords) {
		this.totalRecords = totalRecords;
	}

	public long getDeletedRecords() {
		return deletedRecords;
	}

	public void setDeletedRecords(long deletedRecords) {
		this.deletedRecords = deletedRecords;
	}

	public long getAbandonedRecords() {
		return abandonedRecords;
	}

	public void setAbandonedRecords(long abandonedRecords) {
		this.abandonedRecords = abandonedRecords;
	}

	public int getFreeFailures() {
		return freeFailures;
	}

	public void setFreeFailures(int freeFailures) {
		this.freeFailures = freeFailures;
	}

	/**
	 * This returns int, while incOpenCounter and decOpenCounter return long.
	 */
	public int getOpenCounter() {
		return openCounter;
	}

	public void setOpenCounter(int openCounter) {
		this.openCounter = openCounter;
	}

	public long getTreeVersion() {
		return treeVersion;
	}

	public void setTreeVersion(long treeVersion) {
		this.treeVersion = treeVersion;
	}

	public long getKeyRootVersion() {
		return keyRootVersion;
	}

	public void setKeyRootVersion(long keyRootVersion) {
		this.keyRootVersion = keyRootVersion;
	}

	public long getNextUniqueId() {
		return nextUniqueId;
	}

	public void setNextUniqueId(long nextUniqueId) {
		this.nextUniqueId = nextUniqueId;
	}

	public int getFindKeyNum() {
		return findKeyNum;
	}

	public void setFindKeyNum(int findKeyNum) {
		this.findKeyNum = findKeyNum;
	}

	public Block getFoundKey() {
		return foundKey;
	}

	public boolean isFoundExactMatch() {
		return foundExactMatch;
	}

	public void setFoundExactMatch(boolean foundExactMatch) {
		this.foundExactMatch = foundExactMatch;
	}

	public int getKeyEntryOffset() {
		return keyEntryOffset;
	}

	public void setKeyEntryOffset(int keyEntryOffset) {
		this.keyEntryOffset = keyEntryOffset;
	}

	public int getKeyEntryOverhead() {
		return keyEntryOverhead;
	}

	public void setKeyEntryOverhead(int keyEntryOverhead) {
		this.keyEntryOverhead = keyEntryOverhead;
	}

	/**
	 * Returns the live 30-slot array, not a copy.
	 */
	public FileAddress[] getNodeAddresses() {
		return nodeAddresses;
	}

	public FileAddress getNextRec() {
		return nextRec;
	}

	public FileAddress getFirstRec() {
		return firstRec;
	}

	public FileAddress getFreeRec() {
		return freeRec;
	}

	public FileAddress getAbandonedRec() {
		return abandonedRec;
	}

	public FileAddress getFirstNode() {
		return firstNode;
	}

	public FileAddress getFreeNode() {
		return freeNode;
	}

	/**
	 * Returns the live lock table, whose slots start null.
	 */
	public Lock[] getLocks() {
		return locks;
	}

	public IndexFile getIndexFile() {
		return indexFile;
	}

	public long getUsedNodes() {
		return usedNodes;
	}

	public void setUsedNodes(long usedNodes) {
		this.usedNodes = usedNodes;
	}

	public long getFreeNodes() {
		return freeNodes;
	}

	public void setFreeNodes(long freeNodes) {
		this.freeNodes = freeNodes;
	}

	public long getNodeUsage() {
		return nodeUsage;
	}

	public void setNodeUsage(long nodeUsage) {
		this.nodeUsage = nodeUsage;
	}

}
