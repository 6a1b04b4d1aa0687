/* Stand-in for the ISAM library's OSFile (not available): a file with POSIX-like open flags and fcntl record locks,
   on RandomAccessFile and FileChannel locks. Errors: 130 missing file, 113 lock held elsewhere, 134 other I/O. */
package IT.picosoft.isam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class OSFile {
	private RandomAccessFile raf;
	private FileChannel ch;
	private boolean readOnly;
	private final Map<Long, FileLock> locks = new TreeMap<>();

	/** flags: 0/1/2 read/write/read-write, |64 create, |512 truncate, |128 exclusive (a hint only) */
	public void open(String path, int flags) throws IsamException {
		File f = new File(path);
		if ((flags & 64) == 0 && !f.exists())
			throw new IsamException(130);
		readOnly = (flags & 3) == 0;
		try {
			// write-only files stay readable: the relative engine reads back what it wrote
			raf = new RandomAccessFile(f, readOnly ? "r" : "rw");
			ch = raf.getChannel();
			if ((flags & 512) != 0)
				raf.setLength(0);
		} catch (FileNotFoundException e) {
			throw f.exists() ? new IsamException(e) : new IsamException(130);
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	public void close() throws IsamException {
		try {
			locks.clear();
			if (raf != null)
				raf.close();
			raf = null;
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	public void seek(long pos) throws IsamException {
		try {
			raf.seek(pos);
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	/** @return the bytes read, -1 at end of file */
	public int read(byte[] b) throws IsamException {
		try {
			return raf.read(b);
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	public void write(byte[] b) throws IsamException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IsamException {
		try {
			raf.write(b, off, len);
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	public long length() throws IsamException {
		try {
			return raf.length();
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	/** Only cmd 6 (set lock, no wait) is known: a lock at a start already held is replaced, l_type 2 releases. */
	public void fcntl(int cmd, FLock lck) throws IsamException {
		long len = lck.l_len == 0 ? Long.MAX_VALUE - lck.l_start : lck.l_len;
		if (lck.l_type == 2) {
			for (Iterator<Map.Entry<Long, FileLock>> it = locks.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Long, FileLock> e = it.next();
				if (e.getKey() >= lck.l_start && e.getKey() - lck.l_start < len) {
					release(e.getValue());
					it.remove();
				}
			}
			return;
		}
		FileLock old = locks.remove(lck.l_start);
		if (old != null)
			release(old);
		try {
			FileLock fl = ch.tryLock(lck.l_start, len, lck.l_type == 0 || readOnly);
			if (fl == null)
				throw new IsamException(113);
			locks.put(lck.l_start, fl);
		} catch (OverlappingFileLockException e) {
			throw new IsamException(113);
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	private static void release(FileLock fl) throws IsamException {
		try {
			fl.release();
		} catch (IOException e) {
			throw new IsamException(e);
		}
	}

	public static void unlink(String path) throws IsamException {
		File f = new File(path);
		if (!f.exists())
			throw new IsamException(130);
		if (!f.delete())
			throw new IsamException(new IOException("cannot delete " + path));
	}

	public static void rename(String orig, String dest) throws IsamException {
		File f = new File(orig);
		if (!f.exists())
			throw new IsamException(130);
		if (!f.renameTo(new File(dest)))
			throw new IsamException(new IOException("cannot rename " + orig + " to " + dest));
	}
}
