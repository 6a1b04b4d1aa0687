package com.veltera.io;

import com.veltera.rts.ICobolVar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A file kept in the item vs. ls true: line sequential records, written as a PrinterFile writes
 * them (line ends "\n"); ls false: fixed records of the record size, one after the other. OPEN
 * OUTPUT empties the item, EXTEND keeps it, and each WRITE appends to it. OPEN INPUT reads the
 * records back from the item, up to its trailing spaces; after the last one READ gives AT END (10).
 */
public class StringFile extends PrinterFile {
	private final ICobolVar vs;
	private final boolean ls;
	private byte[] text;
	private int pos;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream() {
		@Override
		public synchronized void write(byte[] b, int off, int len) {
			super.write(b, off, len);
			vs.set(toByteArray());
		}
	};

	public StringFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, ICobolVar vs, boolean ls) {
		super(nam, maxLen, memBuf, minLen, opt);
		this.vs = vs;
		this.ls = ls;
	}

	/** The item up to its trailing spaces. */
	private byte[] content() {
		byte[] b = vs.getBytes();
		int len = Math.min(b.length, vs.getLength());
		while (len > 0 && b[len - 1] == ' ')
			len--;
		return Arrays.copyOf(b, len);
	}

	@Override
	protected OutputStream output(String path, int openType) {
		byte[] kept = openType == 6 ? content() : new byte[0];
		data.reset();
		data.write(kept, 0, kept.length);
		while (!ls && data.size() % getBufferLength() != 0) // the last record ended in spaces
			data.write(' ');
		return data;
	}

	@Override
	protected void peerOpen(String path, int openType, int lockType) {
		if (openType != 1) {
			super.peerOpen(path, openType, lockType);
			return;
		}
		text = content();
		pos = 0;
		setOpenMode(openType);
	}

	@Override
	protected void peerClose(int opts) {
		text = null;
		super.peerClose(opts);
	}

	@Override
	protected void record(byte[] rec, int len) throws IOException {
		if (ls)
			super.record(rec, len);
		else
			data.write(rec, 0, getBufferLength());
	}

	@Override
	protected void put(String controls) throws IOException {
		if (ls)
			super.put(controls);
	}

	@Override
	public int readNext(int lock, ICobolVar into) {
		super.readNext(lock, into);
		if (pos >= text.length)
			atEnd.throwMe();
		int end = ls ? pos : Math.min(pos + getBufferLength(), text.length);
		while (ls && end < text.length && text[end] != '\n')
			end++;
		int len = end - pos - (ls && end > pos && text[end - 1] == '\r' ? 1 : 0);
		byte[] rec = new byte[getBufferLength()];
		Arrays.fill(rec, (byte) ' ');
		System.arraycopy(text, pos, rec, 0, Math.min(len, rec.length));
		pos = ls ? end + 1 : end;
		updateBuffer(rec);
		if (into != null)
			into.setUsingMaxLen(rec);
		return len;
	}
}
