package com.veltera.io;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.KeyDescription;

/**
 * Stand-in for the client of the maker's remote file server, which cannot be had: BaseFile.checkISF
 * names this engine for `isf://host[:port]:path` and `@host:...` files. It sends nothing over the
 * network: it serves the path from this machine, whatever the host, through the engine the file's
 * kind uses by default (IndexFile.getClazz of the file being opened: DynamicJIsam or .file.index for
 * an indexed file, DynamicRelative for a relative one, and so on).
 */
public class DynamicRemote implements DynamicFile {
	private DynamicFile engine;

	/** The engine of the file that is being opened or deleted. */
	private DynamicFile engine() {
		if (engine == null)
			engine = IndexFile.getDefaultDynamicFile(null, ((IndexFile) BaseFile.getLastUsedFile()).getClazz());
		return engine;
	}

	public int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor,
			int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize, KeyDescription[] keys,
			byte[] sequence, boolean assignExt) {
		return engine().build(path, comment, blockingFactor, preAllocate, extensionFactor, compressionsFactor,
				ecryptionFlag, maxRecordSize, minRecordSize, keys, sequence, assignExt);
	}

	public int open(String path, int openType, int lockType, KeyDescription[] keys, int maxRec, int minRec,
			int nKeys, int accessMode, boolean optional, boolean assignExt) {
		return engine().open(path, openType, lockType, keys, maxRec, minRec, nKeys, accessMode, optional, assignExt);
	}

	public int close() {
		return engine.close();
	}

	public boolean isOpen() {
		return engine != null && engine.isOpen();
	}

	public int getCobErrno() {
		return engine.getCobErrno();
	}

	public String getSysErrno() {
		return engine.getSysErrno();
	}

	public int getNumKeys() {
		return engine.getNumKeys();
	}

	public int getMaxRecordSize() {
		return engine.getMaxRecordSize();
	}

	public KeyDescription getKey(int num) {
		return engine.getKey(num);
	}

	public void setCurrentRecord(long nRec) {
		engine.setCurrentRecord(nRec);
	}

	public long getCurrentRecord() {
		return engine.getCurrentRecord();
	}

	public long write(byte[] b, int off, int len, boolean lock) {
		return engine.write(b, off, len, lock);
	}

	public long rewrite(byte[] b, int off, int len, boolean lock) {
		return engine.rewrite(b, off, len, lock);
	}

	public long delete(byte[] b, int off) {
		return engine.delete(b, off);
	}

	public long next(byte[] b, int off, int lock) {
		return engine.next(b, off, lock);
	}

	public long previous(byte[] b, int off, int lock) {
		return engine.previous(b, off, lock);
	}

	public long read(byte[] b, int off, int keyNum, int lock) {
		return engine.read(b, off, keyNum, lock);
	}

	public long read(byte[] b, int off, KeyDescription key, int lock) {
		return engine.read(b, off, key, lock);
	}

	public long start(byte[] b, int off, int keyNum, int keyLen, int mode) {
		return engine.start(b, off, keyNum, keyLen, mode);
	}

	public long start(byte[] b, int off, KeyDescription key, int keyLen, int mode) {
		return engine.start(b, off, key, keyLen, mode);
	}

	public int unlock() {
		return engine.unlock();
	}

	public int remove(String name) {
		return engine().remove(name);
	}

	public boolean isKeySelectedByNum() {
		return engine.isKeySelectedByNum();
	}
}
