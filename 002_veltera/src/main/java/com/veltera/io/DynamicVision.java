package com.veltera.io;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.KeyDescription;

/**
 * Placeholder for the Vision indexed-file engine ("vision"): not implemented yet, every call throws
 * UnsupportedOperationException. The remote engine (DynamicVConnector) extends it.
 */
public class DynamicVision implements DynamicFile {
	private UnsupportedOperationException notImplemented() {
		return new UnsupportedOperationException(getClass().getName() + " is not implemented");
	}

	public int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor, int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize, KeyDescription[] keys, byte[] sequence, boolean assignExt) {
		throw notImplemented();
	}

	public int open(String path, int openType, int lockType, KeyDescription[] keys, int maxRec, int minRec, int nKeys, int accessMode, boolean optional, boolean assignExt) {
		throw notImplemented();
	}

	public int close() {
		throw notImplemented();
	}

	public boolean isOpen() {
		throw notImplemented();
	}

	public int getCobErrno() {
		throw notImplemented();
	}

	public String getSysErrno() {
		throw notImplemented();
	}

	public int getNumKeys() {
		throw notImplemented();
	}

	public int getMaxRecordSize() {
		throw notImplemented();
	}

	public KeyDescription getKey(int num) {
		throw notImplemented();
	}

	public void setCurrentRecord(long nRec) {
		throw notImplemented();
	}

	public long getCurrentRecord() {
		throw notImplemented();
	}

	public long write(byte[] b, int off, int len, boolean lock) {
		throw notImplemented();
	}

	public long rewrite(byte[] b, int off, int len, boolean lock) {
		throw notImplemented();
	}

	public long delete(byte[] b, int off) {
		throw notImplemented();
	}

	public long next(byte[] b, int off, int lock) {
		throw notImplemented();
	}

	public long previous(byte[] b, int off, int lock) {
		throw notImplemented();
	}

	public long read(byte[] b, int off, int keyNum, int lock) {
		throw notImplemented();
	}

	public long read(byte[] b, int off, KeyDescription key, int lock) {
		throw notImplemented();
	}

	public long start(byte[] b, int off, int keyNum, int keyLen, int mode) {
		throw notImplemented();
	}

	public long start(byte[] b, int off, KeyDescription key, int keyLen, int mode) {
		throw notImplemented();
	}

	public int unlock() {
		throw notImplemented();
	}

	public void sync(int allFiles) {
		throw notImplemented();
	}

	public int remove(String name) {
		throw notImplemented();
	}

	public int begin() {
		throw notImplemented();
	}

	public int commit(int ctxId) {
		throw notImplemented();
	}

	public int rollback() {
		throw notImplemented();
	}

	public boolean isKeySelectedByNum() {
		throw notImplemented();
	}
}
