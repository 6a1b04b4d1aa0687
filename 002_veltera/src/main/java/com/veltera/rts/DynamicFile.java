package com.veltera.rts;

/**
 * A file engine. Calls return non-zero on success and 0 on error; then getCobErrno() tells the error.
 * Implementations need a public constructor without arguments.
 */
public interface DynamicFile {
	int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor,
			int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize,
			KeyDescription[] keys, byte[] sequence, boolean assignExt);
	int open(String path, int openType, int lockType, KeyDescription[] keys, int maxRec, int minRec,
			int nKeys, int accessMode, boolean optional, boolean assignExt);
	int close();
	boolean isOpen();
	int getCobErrno();
	String getSysErrno();
	int getNumKeys();
	int getMaxRecordSize();
	KeyDescription getKey(int num);
	void setCurrentRecord(long nRec);
	long getCurrentRecord();
	long write(byte[] b, int off, int len, boolean lock);
	long rewrite(byte[] b, int off, int len, boolean lock);
	long delete(byte[] b, int off);
	long next(byte[] b, int off, int lock);
	long previous(byte[] b, int off, int lock);
	long read(byte[] b, int off, int keyNum, int lock);
	long read(byte[] b, int off, KeyDescription key, int lock);
	long start(byte[] b, int off, int keyNum, int keyLen, int mode);
	long start(byte[] b, int off, KeyDescription key, int keyLen, int mode);
	int unlock();
	int remove(String name);

	/** An engine without transactions keeps none of these: they succeed and do nothing. */
	default void sync(int allFiles) {
	}

	default int begin() {
		return 1;
	}

	default int commit(int ctxId) {
		return 1;
	}

	default int rollback() {
		return 1;
	}

	boolean isKeySelectedByNum();
}
