/*
 * Carries a LINE SEQUENTIAL file as text, one line a record, through the nested Engine, which
 * IndexFile uses when the program names no engine class. For a file of type 1 opened OUTPUT or
 * EXTEND, peerOpen sends the output to a temporary file instead. peerClose then sends its bytes to
 * the printer named by getOsPath and deletes it. printJob is set only between those two calls.
 */
package com.veltera.io;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.print.LocalSpoolPrinter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A LINE SEQUENTIAL file: one text line a record. .file.linesequential.&lt;name&gt; names another engine.
 * Opened OUTPUT or EXTEND with a name that getFullPaths types as a printer, it writes into a
 * temporary file that CLOSE hands to LocalSpoolPrinter.print.
 */
public class LineSequentialDFile extends IndexFile {
	/**
	 * Temporary file holding a print job; null when no printer open is in progress.
	 */
	private File printJob;

	/**
	 * The text-line engine: WRITE puts the record without its trailing spaces and a line end;
	 * READ NEXT takes a line (a "\r" before the "\n" dropped) padded with spaces to the record
	 * size; after the end, 112. OUTPUT starts the file anew, EXTEND appends; REWRITE, DELETE,
	 * keyed READ and START are not permitted (126).
	 */
	public static class Engine implements DynamicFile {
		/**
		 * open sets in or out by open type; only close clears both, so isOpen is true while either
		 * stream is set.
		 */
		private InputStream in;
		private OutputStream out;
		private int maxRecordSize;
		private long currRecord;
		/**
		 * Set on the first end-of-stream read, so the next read gives 112 rather than 110 again.
		 */
		private boolean atEnd;
		private int errno;
		/**
		 * The last IOException, kept so getSysErrno can report its message.
		 */
		private IOException errio;

		private int error(int err) {
			errno = err;
			return 0;
		}

		private int error(IOException ex) {
			errio = ex;
			return error(134);
		}

		public int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor,
				int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize,
				KeyDescription[] keys, byte[] sequence, boolean assignExt) {
			errno = 0;
			try {
				// Creating and closing the stream leaves an empty file and truncates one that
				// already exists.
				new FileOutputStream(assignExt ? BaseFile.expandFileName(path) : path).close();
				return 1;
			} catch (IOException ex) {
				return error(ex);
			}
		}

		public int open(String path, int openType, int lockType, KeyDescription[] keys, int maxRec, int minRec,
				int nKeys, int accessMode, boolean optional, boolean assignExt) {
			errno = 0;
			errio = null;
			File f = new File(assignExt ? BaseFile.expandFileName(path) : path);
			// Every open type, OUTPUT included, fails with 130 when the file is missing.
			if (!f.exists())
				return error(130);
			maxRecordSize = maxRec;
			currRecord = 0;
			atEnd = false;
			try {
				// Type 2 truncates, 6 appends, and any other type opens for reading.
				if (openType == 2 || openType == 6)
					out = new BufferedOutputStream(new FileOutputStream(f, openType == 6));
				else
					in = new BufferedInputStream(new FileInputStream(f));
				return 1;
			} catch (IOException ex) {
				return error(ex);
			}
		}

		public int close() {
			errno = 0;
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				return 1;
			} catch (IOException ex) {
				return error(ex);
			} finally {
				in = null;
				out = null;
			}
		}

		public boolean isOpen() {
			return in != null || out != null;
		}

		public long write(byte[] b, int off, int len, boolean lock) {
			errno = 0;
			if (out == null)
				return error(126);
			// Trailing spaces are cut, e.g. "AB  " written with len 4 gives "AB\n"; an all-space
			// record gives an empty line.
			int end = off + Math.min(len, maxRecordSize);
			while (end > off && b[end - 1] == ' ')
				end--;
			try {
				out.write(b, off, end - off);
				out.write('\n');
				currRecord++;
				return 1;
			} catch (IOException ex) {
				return error(ex);
			}
		}

		public long next(byte[] b, int off, int lock) {
			errno = 0;
			if (in == null)
				return error(126);
			if (atEnd)
				return error(112);
			// The record is also bounded by the room left in b after off.
			int len = Math.min(maxRecordSize, b.length - off);
			try {
				int c = in.read();
				// A stream already empty on entry is the end: 110 now and 112 after.
				if (c == -1) {
					atEnd = true;
					return error(110);
				}
				int n = 0;
				// Bytes past len are still read and dropped, so the next read starts on the next
				// line.
				for (; c != -1 && c != '\n'; c = in.read())
					if (n < len)
						b[off + n++] = (byte) c;
				// The "\r" is dropped only before "\n"; a last line without "\n" keeps it.
				if (n > 0 && b[off + n - 1] == '\r' && c == '\n')
					n--;
				for (int i = n; i < len; i++)
					b[off + i] = ' ';
				currRecord++;
				// An empty line gives n = 0 but still returns 1, since 0 would mean an error.
				return Math.max(n, 1);
			} catch (IOException ex) {
				return error(ex);
			}
		}

		public long previous(byte[] b, int off, int lock) {
			return error(126);
		}

		public long rewrite(byte[] b, int off, int len, boolean lock) {
			return error(126);
		}

		public long delete(byte[] b, int off) {
			return error(126);
		}

		public long read(byte[] b, int off, int keyNum, int lock) {
			return error(126);
		}

		public long read(byte[] b, int off, KeyDescription key, int lock) {
			return error(126);
		}

		public long start(byte[] b, int off, int keyNum, int keyLen, int mode) {
			return error(126);
		}

		public long start(byte[] b, int off, KeyDescription key, int keyLen, int mode) {
			return error(126);
		}

		public int getCobErrno() {
			return errno;
		}

		public String getSysErrno() {
			return errio != null ? errio.getMessage() : "";
		}

		public int getNumKeys() {
			return 0;
		}

		public int getMaxRecordSize() {
			return maxRecordSize;
		}

		public KeyDescription getKey(int num) {
			return null;
		}

		public void setCurrentRecord(long nRec) {
		}

		public long getCurrentRecord() {
			return currRecord;
		}

		public int unlock() {
			return 1;
		}

		public int remove(String name) {
			// A failed delete is 134 if the file still exists, else 130.
			return new File(name).delete() ? 1 : error(new File(name).exists() ? 134 : 130);
		}

		public boolean isKeySelectedByNum() {
			return false;
		}
	}

	public LineSequentialDFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am) {
		super(nam, maxLen, memBuf, minLen, opt, am);
	}

	@Override
	public void peerOpen(String path, int openType, int lockType) {
		// Other file types, and INPUT or I-O opens, go straight to the engine.
		if (getFileType() != 1 || openType != 2 && openType != 6) {
			super.peerOpen(path, openType, lockType);
			return;
		}
		try {
			printJob = File.createTempFile("veltera", ".prn");
		} catch (IOException ex) {
			CobolIOException.get(134, ex.getMessage(), this, 1);
		}
		// It is opened as OUTPUT (2), so the job starts empty even for EXTEND.
		super.peerOpen(printJob.getPath(), 2, lockType);
	}

	@Override
	protected void peerClose(int opts) {
		super.peerClose(opts);
		if (printJob == null)
			return;
		try {
			LocalSpoolPrinter.print(getOsPath(), printerAttrs, Files.readAllBytes(printJob.toPath()));
		} catch (IOException ex) {
			CobolIOException.get(134, ex.getMessage(), this, 2);
		} finally {
			// The temporary file is deleted whether or not printing succeeded.
			printJob.delete();
			printJob = null;
		}
	}

	@Override
	DynamicFile isInConfig(String name) {
		return RelativeDFile.isInConfig(name, ".file.linesequential.");
	}

	@Override
	protected Class getClazz() {
		// With no engine class given, the text-line Engine is used.
		return _clazz == null ? Engine.class : super.getClazz();
	}
}
