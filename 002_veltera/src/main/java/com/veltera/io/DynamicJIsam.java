package com.veltera.io;

import IT.picosoft.isam.IsamException;
import IT.picosoft.isam.OSFile;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.VelteraSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The default indexed-file engine ("jisam"). The file holds a header (record sizes and keys) and
 * then one slot a record: a flag byte (1 = in use), the record length and maxRecordSize bytes;
 * records are appended, deleted slots stay empty. The key indexes are kept in memory, built when
 * the file is first opened and shared by every handle of the same file in this JVM, as are the
 * record locks (another process sees neither). Keys compare as unsigned bytes; duplicates come
 * in the order they were written. A file open for writing takes part in the run unit's transaction
 * (IndexFile.isInTransaction): the slots it changes keep their former records until COMMIT or
 * ROLLBACK, and stay locked, and a CLOSE waits, until then.
 */
public class DynamicJIsam implements DynamicFile {
	private static final int MAGIC = 0x4A495331;
	private static final Map<String, Shared> openFiles = new HashMap<>();

	/** What the handles of one file share. */
	private static class Shared {
		int refs;
		int hdrLen;
		int maxRec;
		KeyDescription[] keys;
		/** per key: key bytes + slot number -> slot number */
		TreeMap<byte[], Long>[] idx;
		long nSlots;
		/** slot -> the handle that locks it */
		final Map<Long, DynamicJIsam> locks = new HashMap<>();
		/** the slots a transaction changed: locked until its end */
		final Set<Long> held = new HashSet<>();
	}

	/** A slot a transaction changed and the record it held before (len -1: none). */
	private static class Image {
		final DynamicJIsam h;
		final long slot;
		final byte[] rec;
		final int len;

		Image(DynamicJIsam h, long slot, byte[] rec, int len) {
			this.h = h;
			this.slot = slot;
			this.rec = rec;
			this.len = len;
		}
	}

	private OSFile file;
	private FileLock lock;
	private String name;
	private Shared sh;
	private boolean multipleLock;
	private int errno;
	private Exception errio;
	/** key of reference and the index entry of the current record */
	private int keyRef;
	private byte[] pos;
	/** pos is the record the next READ NEXT/PREVIOUS returns (null: the first/last) */
	private boolean pending;
	/** false after the end of the file or a failed START: no next record (112) */
	private boolean valid;
	/** closed when the transaction ends */
	private boolean closing;

	private int error(int err) {
		errno = err;
		return 0;
	}

	private int error(IsamException ex) {
		errio = ex.getIserrio();
		return error(ex.getIserrno());
	}

	public int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor,
			int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize, KeyDescription[] keys,
			byte[] sequence, boolean assignExt) {
		errno = 0;
		if (assignExt)
			path = BaseFile.expandFileName(path);
		int n = 0;
		while (n < keys.length && keys[n] != null)
			n++;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeInt(MAGIC);
			out.writeInt(0);
			out.writeInt(maxRecordSize);
			out.writeInt(minRecordSize);
			out.writeInt(n);
			for (int i = 0; i < n; i++) {
				out.writeBoolean(keys[i].isDuplicates());
				out.writeInt(keys[i].getNumSegments());
				for (int j = 0; j < keys[i].getNumSegments(); j++) {
					out.writeInt(keys[i].getSegment(j).offset);
					out.writeInt(keys[i].getSegment(j).size);
				}
			}
			byte[] hdr = bo.toByteArray();
			ByteBuffer.wrap(hdr).putInt(4, hdr.length);
			synchronized (openFiles) {
				if (openFiles.containsKey(canonical(path)))
					return error(113);
				OSFile f = new OSFile();
				f.open(path, 577);
				try {
					f.write(hdr);
				} finally {
					f.close();
				}
			}
			return 1;
		} catch (IOException ex) {
			errio = ex;
			return error(134);
		} catch (IsamException ex) {
			return error(ex);
		}
	}

	private static String canonical(String path) throws IOException {
		return new File(path).getCanonicalPath();
	}

	public int open(String path, int openType, int lockType, KeyDescription[] k, int maxRec, int minRec, int nKeys,
			int accessMode, boolean optional, boolean assignExt) {
		errno = 0;
		errio = null;
		if (assignExt)
			path = BaseFile.expandFileName(path);
		int lt = lockType & 7;
		multipleLock = (lockType & 0x100) != 0;
		file = new OSFile();
		try {
			file.open(path, openType == 1 ? 0 : 2);
			try {
				lock = new FileLock(path, file, lt == 1 || lt == 6 || openType == 2, openType == 1);
				synchronized (openFiles) {
					name = canonical(path);
					sh = openFiles.get(name);
					if (sh == null)
						sh = load();
					sh.refs++;
					openFiles.put(name, sh);
				}
			} catch (IsamException | IOException | RuntimeException ex) {
				if (lock != null)
					lock.finalize();
				lock = null;
				file.close();
				throw ex;
			}
		} catch (IsamException ex) {
			file = null;
			return error(ex);
		} catch (IOException | RuntimeException ex) {
			file = null;
			errio = ex instanceof IOException ? (IOException) ex : new IOException(ex.toString());
			return error(134);
		}
		keyRef = 0;
		pos = null;
		pending = true;
		valid = true;
		closing = false;
		return 1;
	}

	/** Reads the header and builds the indexes from the records. */
	@SuppressWarnings("unchecked")
	private Shared load() throws IsamException {
		byte[] b = new byte[20];
		file.seek(0);
		if (file.read(b) < 20 || ByteBuffer.wrap(b).getInt(0) != MAGIC)
			throw new IsamException(new IOException("not an indexed file"));
		ByteBuffer bb = ByteBuffer.wrap(b);
		Shared s = new Shared();
		s.hdrLen = bb.getInt(4);
		s.maxRec = bb.getInt(8);
		s.keys = new KeyDescription[bb.getInt(16)];
		b = new byte[s.hdrLen];
		file.seek(0);
		file.read(b);
		bb = ByteBuffer.wrap(b, 20, s.hdrLen - 20);
		s.idx = new TreeMap[s.keys.length];
		for (int i = 0; i < s.keys.length; i++) {
			boolean dup = bb.get() != 0;
			KeyDescription kd = new KeyDescription(bb.getInt(), dup);
			for (int j = 0; j < kd.getNumSegments(); j++) {
				int off = bb.getInt();
				kd.setSegment(j, bb.getInt(), off);
			}
			s.keys[i] = kd;
			s.idx[i] = new TreeMap<>(Arrays::compareUnsigned);
		}
		sh = s;
		s.nSlots = (file.length() - s.hdrLen) / slotSize();
		byte[] rec = new byte[s.maxRec];
		for (long slot = 0; slot < s.nSlots; slot++)
			if (readSlot(slot, rec) >= 0)
				for (int i = 0; i < s.keys.length; i++)
					s.idx[i].put(entry(i, rec, 0, slot), slot);
		return s;
	}

	/** a slot: flag byte, record length, maxRec bytes */
	private int slotSize() {
		return 5 + sh.maxRec;
	}

	/** the record of a slot into rec; its length, or -1 if the slot is empty */
	private int readSlot(long slot, byte[] rec) throws IsamException {
		byte[] b = new byte[slotSize()];
		file.seek(sh.hdrLen + slot * b.length);
		file.read(b);
		if (b[0] == 0)
			return -1;
		int len = ByteBuffer.wrap(b).getInt(1);
		System.arraycopy(b, 5, rec, 0, Math.min(len, rec.length));
		return len;
	}

	private void writeSlot(long slot, byte[] b, int off, int len) throws IsamException {
		byte[] s = new byte[slotSize()];
		s[0] = (byte) (len < 0 ? 0 : 1);
		ByteBuffer.wrap(s).putInt(1, Math.max(len, 0));
		if (len > 0)
			System.arraycopy(b, off, s, 5, len);
		file.seek(sh.hdrLen + slot * s.length);
		file.write(s);
	}

	/** key k of the record in b at off, then the slot number */
	private byte[] entry(int k, byte[] b, int off, long slot) {
		byte[] key = key(k, b, off);
		byte[] e = Arrays.copyOf(key, key.length + 8);
		ByteBuffer.wrap(e).putLong(key.length, slot);
		return e;
	}

	private byte[] key(int k, byte[] b, int off) {
		KeyDescription kd = sh.keys[k];
		int len = 0;
		for (int i = 0; i < kd.getNumSegments(); i++)
			len += kd.getSegment(i).size;
		byte[] key = new byte[len];
		len = 0;
		for (int i = 0; i < kd.getNumSegments(); i++) {
			System.arraycopy(b, off + kd.getSegment(i).offset, key, len, kd.getSegment(i).size);
			len += kd.getSegment(i).size;
		}
		return key;
	}

	private static boolean startsWith(byte[] e, byte[] key) {
		return e != null && Arrays.equals(e, 0, key.length, key, 0, key.length);
	}

	/** the index entry of the first record with key k equal to the one in b, other than slot skip */
	private byte[] find(int k, byte[] b, int off, long skip) {
		byte[] key = key(k, b, off);
		for (byte[] e : sh.idx[k].tailMap(key).keySet()) {
			if (!startsWith(e, key))
				return null;
			if (sh.idx[k].get(e) != skip)
				return e;
		}
		return null;
	}

	public int close() {
		errno = 0;
		if (file == null)
			return 1;
		if (IndexFile.isInTransaction() && images().stream().anyMatch(im -> im.h == this)) {
			closing = true;
			return 1;
		}
		synchronized (openFiles) {
			synchronized (sh) {
				sh.locks.values().removeIf(h -> h == this);
			}
			if (--sh.refs == 0)
				openFiles.remove(name);
		}
		try {
			lock.finalize();
			file.close();
			return 1;
		} catch (IsamException ex) {
			return error(ex);
		} finally {
			file = null;
			lock = null;
		}
	}

	public boolean isOpen() {
		return file != null;
	}

	public long write(byte[] b, int off, int len, boolean lck) {
		errno = 0;
		if (len > sh.maxRec)
			len = sh.maxRec;
		synchronized (sh) {
			for (int k = 0; k < sh.keys.length; k++)
				if ((k == 0 || !sh.keys[k].isDuplicates()) && find(k, b, off, -1) != null)
					return error(100);
			try {
				long slot = sh.nSlots;
				writeSlot(slot, b, off, len);
				sh.nSlots++;
				for (int k = 0; k < sh.keys.length; k++)
					sh.idx[k].put(entry(k, b, off, slot), slot);
				keep(slot, null, -1);
			} catch (IsamException ex) {
				return error(ex);
			}
		}
		return 1;
	}

	/** the slot of the record whose primary key is in b, or -1 (111) or -2 (107: locked by another) */
	private long primary(byte[] b, int off) {
		byte[] e = find(0, b, off, -1);
		if (e == null)
			return error(111) - 1;
		long slot = sh.idx[0].get(e);
		DynamicJIsam owner = sh.locks.get(slot);
		if (owner != null && owner != this)
			return error(107) - 2;
		return slot;
	}

	public long rewrite(byte[] b, int off, int len, boolean lck) {
		errno = 0;
		if (len > sh.maxRec)
			len = sh.maxRec;
		synchronized (sh) {
			long slot = primary(b, off);
			if (slot < 0)
				return 0;
			for (int k = 1; k < sh.keys.length; k++)
				if (!sh.keys[k].isDuplicates() && find(k, b, off, slot) != null)
					return error(100);
			try {
				byte[] old = new byte[sh.maxRec];
				int oldLen = readSlot(slot, old);
				writeSlot(slot, b, off, len);
				sh.locks.remove(slot); // REWRITE releases the record lock, as in DynamicRelative
				keep(slot, old, oldLen);
				for (int k = 1; k < sh.keys.length; k++) {
					sh.idx[k].remove(entry(k, old, 0, slot));
					sh.idx[k].put(entry(k, b, off, slot), slot);
				}
			} catch (IsamException ex) {
				return error(ex);
			}
		}
		return 1;
	}

	public long delete(byte[] b, int off) {
		errno = 0;
		synchronized (sh) {
			long slot = primary(b, off);
			if (slot < 0)
				return 0;
			try {
				byte[] old = new byte[sh.maxRec];
				int oldLen = readSlot(slot, old);
				writeSlot(slot, null, 0, -1);
				for (int k = 0; k < sh.keys.length; k++)
					sh.idx[k].remove(entry(k, old, 0, slot));
				sh.locks.remove(slot);
				keep(slot, old, oldLen);
			} catch (IsamException ex) {
				return error(ex);
			}
		}
		return 1;
	}

	/** Reads the record of index entry e into b, locking it if lock &gt; 0, and makes it current. */
	private long get(byte[] e, byte[] b, int off, int lck) {
		long slot = sh.idx[keyRef].get(e);
		if (lck > 0) {
			DynamicJIsam owner = sh.locks.get(slot);
			if (owner != null && owner != this)
				return error(107);
			if (!multipleLock)
				sh.locks.entrySet().removeIf(l -> l.getValue() == this && !sh.held.contains(l.getKey()));
			sh.locks.put(slot, this);
		}
		try {
			byte[] rec = new byte[sh.maxRec];
			int len = readSlot(slot, rec);
			System.arraycopy(rec, 0, b, off, Math.min(rec.length, b.length - off));
			pos = e;
			pending = false;
			valid = true;
			return Math.max(len, 1);
		} catch (IsamException ex) {
			return error(ex);
		}
	}

	public long next(byte[] b, int off, int lck) {
		return move(b, off, lck, true);
	}

	public long previous(byte[] b, int off, int lck) {
		return move(b, off, lck, false);
	}

	private long move(byte[] b, int off, int lck, boolean forward) {
		errno = 0;
		synchronized (sh) {
			if (!valid)
				return error(112);
			TreeMap<byte[], Long> idx = sh.idx[keyRef];
			byte[] e;
			if (pending && pos == null)
				e = idx.isEmpty() ? null : forward ? idx.firstKey() : idx.lastKey();
			else if (pending)
				e = forward ? idx.ceilingKey(pos) : idx.floorKey(pos);
			else
				e = forward ? idx.higherKey(pos) : idx.lowerKey(pos);
			if (e == null) {
				valid = false;
				return error(110);
			}
			return get(e, b, off, lck);
		}
	}

	public long read(byte[] b, int off, int keyNum, int lck) {
		errno = 0;
		if (keyNum < 0 || keyNum >= sh.keys.length)
			return error(111);
		synchronized (sh) {
			byte[] e = find(keyNum, b, off, -1);
			if (e == null)
				return error(111);
			keyRef = keyNum;
			return get(e, b, off, lck);
		}
	}

	public long read(byte[] b, int off, KeyDescription key, int lck) {
		return read(b, off, Arrays.asList(sh.keys).indexOf(key), lck);
	}

	/** mode: 0 first, 1 last, 5 =, 6 &gt;, 7 &gt;=, 8 &lt;, 9 &lt;=; keyLen: the leading bytes compared (0: all) */
	public long start(byte[] b, int off, int keyNum, int keyLen, int mode) {
		errno = 0;
		if (keyNum < 0)
			keyNum = 0;
		if (keyNum >= sh.keys.length)
			return error(111);
		synchronized (sh) {
			TreeMap<byte[], Long> idx = sh.idx[keyNum];
			byte[] full = key(keyNum, b, off);
			byte[] key = keyLen > 0 && keyLen < full.length ? Arrays.copyOf(full, keyLen) : full;
			byte[] high = Arrays.copyOf(key, full.length + 8);
			Arrays.fill(high, key.length, high.length, (byte) -1);
			byte[] e;
			switch (mode) {
			case 0: e = idx.isEmpty() ? null : idx.firstKey(); break;
			case 1: e = idx.isEmpty() ? null : idx.lastKey(); break;
			case 5: e = idx.ceilingKey(key); if (!startsWith(e, key)) e = null; break;
			case 6: e = idx.higherKey(high); break;
			case 7: e = idx.ceilingKey(key); break;
			case 8: e = idx.lowerKey(key); break;
			case 9: e = idx.floorKey(high); break;
			default: e = null;
			}
			if (e == null) {
				valid = false;
				return error(111);
			}
			keyRef = keyNum;
			pos = e;
			pending = true;
			valid = true;
			return 1;
		}
	}

	public long start(byte[] b, int off, KeyDescription key, int keyLen, int mode) {
		return start(b, off, key == null ? 0 : Arrays.asList(sh.keys).indexOf(key), keyLen, mode);
	}

	/** Inside a transaction the locks stay until its end. */
	public int unlock() {
		errno = 0;
		if (IndexFile.isInTransaction())
			return 1;
		synchronized (sh) {
			sh.locks.values().removeIf(h -> h == this);
		}
		return 1;
	}

	public int getCobErrno() {
		return errno;
	}

	public String getSysErrno() {
		return errio != null ? errio.getMessage() : "";
	}

	public int getNumKeys() {
		return sh.keys.length;
	}

	public int getMaxRecordSize() {
		return sh.maxRec;
	}

	public KeyDescription getKey(int num) {
		return num < sh.keys.length ? sh.keys[num] : null;
	}

	public void setCurrentRecord(long nRec) {
	}

	public long getCurrentRecord() {
		if (pos == null)
			return 0;
		synchronized (sh) {
			return sh.idx[keyRef].getOrDefault(pos, -1L) + 1;
		}
	}

	public int remove(String path) {
		try {
			OSFile.unlink(path);
			return 1;
		} catch (IsamException ex) {
			return error(ex);
		}
	}

	public boolean isKeySelectedByNum() {
		return true;
	}

	/** The changes of the run unit's open transaction, oldest first. */
	@SuppressWarnings("unchecked")
	private static List<Image> images() {
		List<Image> images = (List<Image>) VelteraSystem.get(Image.class);
		if (images == null)
			VelteraSystem.set(Image.class, images = new ArrayList<>());
		return images;
	}

	/** In a transaction, keeps what the slot held before a change and locks it until the end. */
	private void keep(long slot, byte[] rec, int len) {
		if (IndexFile.isInTransaction()) {
			images().add(new Image(this, slot, rec, len));
			sh.held.add(slot);
			sh.locks.put(slot, this);
		}
	}

	/** Puts len bytes of rec (len -1: no record) back into the slot, with its index entries. */
	private void restore(long slot, byte[] rec, int len) throws IsamException {
		byte[] cur = new byte[sh.maxRec];
		if (readSlot(slot, cur) >= 0)
			for (int k = 0; k < sh.keys.length; k++)
				sh.idx[k].remove(entry(k, cur, 0, slot));
		writeSlot(slot, rec, 0, len);
		if (len >= 0)
			for (int k = 0; k < sh.keys.length; k++)
				sh.idx[k].put(entry(k, rec, 0, slot), slot);
	}

	public int commit(int ctxId) {
		return end(false);
	}

	public int rollback() {
		return end(true);
	}

	/**
	 * Ends the run unit's transaction: puts back, newest first, what its slots held before if asked;
	 * releases their locks and closes the handles whose CLOSE waited.
	 */
	private static int end(boolean undo) {
		List<Image> images = images();
		int result = 1;
		for (int i = images.size() - 1; i >= 0; i--) {
			Image im = images.get(i);
			synchronized (im.h.sh) {
				try {
					if (undo)
						im.h.restore(im.slot, im.rec, im.len);
				} catch (IsamException ex) {
					result = im.h.error(ex);
				}
				im.h.sh.held.remove(im.slot);
				im.h.sh.locks.remove(im.slot);
			}
		}
		List<DynamicJIsam> handles = images.stream().map(im -> im.h).distinct().toList();
		images.clear();
		for (DynamicJIsam h : handles)
			if (h.closing) {
				h.closing = false;
				h.close();
			}
		return result;
	}
}
