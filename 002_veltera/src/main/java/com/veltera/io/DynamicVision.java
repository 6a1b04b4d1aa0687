package com.veltera.io;

import com.cymevel.vision4j.file.FileInfoHelper;
import com.cymevel.vision4j.file.FileTable;
import com.cymevel.vision4j.file.TransactionLog;
import com.cymevel.vision4j.file.TransactionLogEntry;
import com.cymevel.vision4j.file.VisionFactory;
import com.cymevel.vision4j.file.internals.KeyInfo;
import com.cymevel.vision4j.file.internals.LogicalAttributes;
import com.cymevel.vision4j.file.internals.PhysicalAttributes;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.VelteraSystem;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * The Vision indexed-file engine ("vision"): the DynamicFile calls made on vision4j's VisionFactory.
 * One VisionFactory and FileTable serve the JVM, so exclusive opens and record locks hold between
 * the opens of one program as between programs; every call on it is made under its lock, since it
 * keeps the last error and the lock setting for all. OUTPUT and WITH EXCLUSIVE (lock mode 1 or 6)
 * open exclusively, MULTIPLE keeps several record locks. A file open for writing takes part in
 * the run unit's transaction (IndexFile.isInTransaction): vision4j's TransactionLog, one a run unit,
 * keeps the images; what a transaction wrote or rewrote stays locked, and a CLOSE waits, until its
 * COMMIT or ROLLBACK. The DynamicVConnector engine extends it.
 */
public class DynamicVision implements DynamicFile {
	private static final com.cymevel.vision4j.file.Config CONFIG = new com.cymevel.vision4j.file.Config();
	private static final VisionFactory VF = new VisionFactory(CONFIG,
			new FileTable(com.cymevel.vision4j.file.Config.V_MAX_FILES.getIntegerValue()));

	private int id;
	private int errno;
	private String sysErrno = "";
	private FileInfoHelper info;
	private KeyDescription[] keys;
	/** after the end of the file: no next or previous record (112) */
	private boolean ended;

	/** The run unit's transaction log; it logs while IndexFile's transaction is open. */
	private static TransactionLog log() {
		TransactionLog log = (TransactionLog) VelteraSystem.get(TransactionLog.class);
		if (log == null)
			VelteraSystem.set(TransactionLog.class, log = new TransactionLog());
		log.nestedIndex = IndexFile.isInTransaction() ? 1 : 0;
		return log;
	}

	/** Takes vision4j's error (errno) as the runtime's; 0. */
	private int error(boolean next) {
		int e = VF.getErrno();
		sysErrno = "vision4j errno " + e + " (" + VF.getIntErrno() + ")";
		switch (e) {
		case 5: errno = 107; break;
		case 7: errno = 100; break;
		case 8: errno = next ? 110 : 111; break;
		case 9: errno = 112; break;
		case 11: errno = 113; break;
		case 15: errno = 130; break;
		default: errno = 134;
		}
		return 0;
	}

	private int ok() {
		errno = 0;
		sysErrno = "";
		return 1;
	}

	/** vision4j takes a record from index 0 */
	private static byte[] at(byte[] b, int off) {
		return off == 0 ? b : Arrays.copyOfRange(b, off, b.length);
	}

	public int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor, int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize, KeyDescription[] keys, byte[] sequence, boolean assignExt) {
		if (assignExt)
			path = BaseFile.expandFileName(path);
		int n = 0;
		while (n < keys.length && keys[n] != null)
			n++;
		KeyInfo[] ki = new KeyInfo[n];
		for (int i = 0; i < n; i++) {
			int[] offsets = new int[keys[i].getNumSegments()], sizes = new int[offsets.length];
			for (int j = 0; j < offsets.length; j++) {
				offsets[j] = keys[i].getSegment(j).offset;
				sizes[j] = keys[i].getSegment(j).size;
			}
			ki[i] = new KeyInfo(keys[i].isDuplicates(), offsets, sizes);
		}
		synchronized (VF) {
			int probe = VF.open(path, 0x200); // an open anywhere in the JVM refuses it (errno 11)
			if (probe == 0 && VF.getErrno() == 11)
				return error(false);
			if (probe != 0)
				VF.close(probe, null);
			if (!VF.make(path, new PhysicalAttributes(Math.max(blockingFactor, 1), Math.max(preAllocate, 1),
					Math.max(extensionFactor, 1)), new LogicalAttributes(minRecordSize, maxRecordSize, ki,
					compressionsFactor), sequence))
				return error(false);
		}
		return ok();
	}

	public int open(String path, int openType, int lockType, KeyDescription[] keys, int maxRec, int minRec, int nKeys, int accessMode, boolean optional, boolean assignExt) {
		if (assignExt)
			path = BaseFile.expandFileName(path);
		int mode = openType == 1 ? 0 : openType == 2 ? 0x4201 : openType == 3 ? 0x4002 : 0x4003;
		if ((lockType & 7) == 1 || (lockType & 7) == 6)
			mode |= 0x200;
		if ((lockType & 0x100) != 0)
			mode |= 0x10;
		synchronized (VF) {
			id = VF.open(path, mode);
			if (id == 0)
				return error(false);
			info = VF.getFileInfo(id);
		}
		this.keys = new KeyDescription[info.getNumKeys()];
		for (int i = 0; i < this.keys.length; i++) {
			KeyInfo k = info.getKey(i);
			this.keys[i] = new KeyDescription(k.getSegments(), k.isDuplicate());
			for (int j = 0; j < k.getSegments(); j++)
				this.keys[i].setSegment(j, k.getSize(j), k.getOffset(j));
		}
		ended = false;
		return ok();
	}

	public int close() {
		synchronized (VF) {
			boolean done = VF.close(id, log());
			id = 0;
			return done ? ok() : error(false);
		}
	}

	public boolean isOpen() {
		return id != 0;
	}

	public int getCobErrno() {
		return errno;
	}

	public String getSysErrno() {
		return sysErrno;
	}

	public int getNumKeys() {
		return keys.length;
	}

	public int getMaxRecordSize() {
		return info.getMaxRecSize();
	}

	public KeyDescription getKey(int num) {
		return num < keys.length ? keys[num] : null;
	}

	public void setCurrentRecord(long nRec) {
	}

	public long getCurrentRecord() {
		return 0;
	}

	public long write(byte[] b, int off, int len, boolean lock) {
		synchronized (VF) {
			return VF.write(id, at(b, off), len, log()) ? ok() : error(false);
		}
	}

	public long rewrite(byte[] b, int off, int len, boolean lock) {
		synchronized (VF) {
			return VF.rewrite(id, at(b, off), len, log()) ? ok() : error(false);
		}
	}

	public long delete(byte[] b, int off) {
		synchronized (VF) {
			return VF.delete(id, at(b, off), log()) ? ok() : error(false);
		}
	}

	/** A read into b: with lock &gt; 0 the record stays locked, else it is read without a lock. */
	private long read(byte[] b, int off, int lock, boolean next, ToIntFunction<byte[]> op) {
		synchronized (VF) {
			CONFIG.F_NO_LOCK = lock > 0 ? 0 : 1;
			byte[] r = at(b, off);
			int len = op.applyAsInt(r);
			if (r != b)
				System.arraycopy(r, 0, b, off, r.length);
			ended = next && len == 0 && VF.getErrno() == 8;
			if (len == 0)
				return error(next);
			ok();
			return len;
		}
	}

	public long next(byte[] b, int off, int lock) {
		return ended ? noRecord() : read(b, off, lock, true, r -> VF.next(id, r));
	}

	public long previous(byte[] b, int off, int lock) {
		return ended ? noRecord() : read(b, off, lock, true, r -> VF.previous(id, r));
	}

	private int noRecord() {
		errno = 112;
		return 0;
	}

	public long read(byte[] b, int off, int keyNum, int lock) {
		return read(b, off, lock, false, r -> VF.read(id, r, keyNum));
	}

	public long read(byte[] b, int off, KeyDescription key, int lock) {
		return read(b, off, Arrays.asList(keys).indexOf(key), lock);
	}

	/**
	 * mode: 0 first, 1 last (a key of the lowest or highest byte in the file's collating order),
	 * 5 =, 6 &gt;, 7 &gt;=, 8 &lt;, 9 &lt;=; keyLen: the leading bytes compared (0: all)
	 */
	public long start(byte[] b, int off, int keyNum, int keyLen, int mode) {
		int rel = mode == 0 || mode == 7 ? 1 : mode == 1 || mode == 9 ? 4 : mode == 6 ? 2 : mode == 8 ? 3 : 0;
		synchronized (VF) {
			byte[] r = at(b, off);
			if (mode < 2) {
				byte[] c = VF.info(id, -5, null);
				int fill = mode == 0 ? 0 : 255;
				for (int i = 0; c != null && i < 256; i++)
					if (mode == 0 ? (c[i] & 0xff) < (c[fill] & 0xff) : (c[i] & 0xff) > (c[fill] & 0xff))
						fill = i;
				r = new byte[info.getMaxRecSize()];
				Arrays.fill(r, (byte) fill);
				keyLen = 0;
			}
			ended = false;
			return VF.start(id, r, Math.max(keyNum, 0), keyLen, rel) ? ok() : error(false);
		}
	}

	public long start(byte[] b, int off, KeyDescription key, int keyLen, int mode) {
		return start(b, off, key == null ? 0 : Arrays.asList(keys).indexOf(key), keyLen, mode);
	}

	/** Inside a transaction the locks stay until its end. */
	public int unlock() {
		if (IndexFile.isInTransaction())
			return ok();
		synchronized (VF) {
			return VF.unlock(id) ? ok() : error(false);
		}
	}

	public int remove(String name) {
		synchronized (VF) {
			return VF.remove(name) ? ok() : error(false);
		}
	}

	public int commit(int ctxId) {
		return end(false);
	}

	public int rollback() {
		return end(true);
	}

	/**
	 * Ends the run unit's transaction: undoes its changes, newest first, if asked; releases the
	 * locks of the files it changed and closes those whose CLOSE waited.
	 */
	private int end(boolean undo) {
		TransactionLog log = log();
		int result = 1;
		synchronized (VF) {
			Set<Integer> ids = new LinkedHashSet<>();
			for (TransactionLogEntry e = log.getLast(); e != null; e = e.getPrev()) {
				ids.add(e.getFileId());
				byte[] r = e.getRecord();
				if (undo && !(e.getType() == TransactionLog.WRITE ? VF.delete(e.getFileId(), r, null)
						: e.getType() == TransactionLog.REWRITE ? VF.rewrite(e.getFileId(), r, e.getSize(), null)
						: VF.write(e.getFileId(), r, e.getSize(), null)))
					result = error(false);
			}
			for (int f : ids)
				VF.unlock(f);
			for (int f : log.getPostponedCloseList())
				VF.close(f, null);
			log.clear();
		}
		return result;
	}

	public boolean isKeySelectedByNum() {
		return true;
	}
}
