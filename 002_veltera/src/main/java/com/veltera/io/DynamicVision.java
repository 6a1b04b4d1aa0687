package com.veltera.io;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.KeyDescription;

/**
 * Placeholder for the Vision indexed-file engine ("vision"): not implemented yet, every call throws
 * UnsupportedOperationException. The remote engine (DynamicVConnector) extends it.
 */
public class DynamicVision implements DynamicFile {
	public int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor, int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize, KeyDescription[] keys, byte[] sequence, boolean assignExt) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int open(String path, int openType, int lockType, KeyDescription[] keys, int maxRec, int minRec, int nKeys, int accessMode, boolean optional, boolean assignExt) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int close() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public boolean isOpen() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int getCobErrno() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public String getSysErrno() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int getNumKeys() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int getMaxRecordSize() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public KeyDescription getKey(int num) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public void setCurrentRecord(long nRec) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long getCurrentRecord() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long write(byte[] b, int off, int len, boolean lock) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long rewrite(byte[] b, int off, int len, boolean lock) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long delete(byte[] b, int off) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long next(byte[] b, int off, int lock) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long previous(byte[] b, int off, int lock) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long read(byte[] b, int off, int keyNum, int lock) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long read(byte[] b, int off, KeyDescription key, int lock) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long start(byte[] b, int off, int keyNum, int keyLen, int mode) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public long start(byte[] b, int off, KeyDescription key, int keyLen, int mode) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int unlock() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public void sync(int allFiles) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int remove(String name) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int begin() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int commit(int ctxId) {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int rollback() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public boolean isKeySelectedByNum() {
		throw new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}
}
