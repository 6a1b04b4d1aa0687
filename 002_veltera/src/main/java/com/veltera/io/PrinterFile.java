package com.veltera.io;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.print.LocalSpoolPrinter;
import com.veltera.types.NumericVar;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A print file, written as text (OPEN OUTPUT or EXTEND; INPUT and I-O give 37): a record without its
 * trailing spaces, a line end ("\n") for each line advanced, a form feed ("\f") for each page, and
 * a carriage return ("\r") before a record that overprints the last one (ADVANCING 0 LINES, or
 * BEFORE ADVANCING after an AFTER ADVANCING record). WRITE without ADVANCING ends the record with
 * a line end (BEFORE ADVANCING 1 LINE). writeAdvancing's type is a sum of bits, as
 * Factory.vsPositioningType gives it: 1 AFTER (else BEFORE), 2 PAGE (else the given number of
 * LINES); advance and page position the file alone.
 * <p>
 * With LINAGE, a logical page is TOP + LINAGE + BOTTOM lines and there are no form feeds: OPEN
 * skips the TOP lines, and a PAGE, or an advance past the LINAGE body, fills the page with line
 * ends down to line 1 of the next body, before an AFTER record or after a BEFORE one. The values
 * are read at OPEN and at each page break; FOOTING defaults to LINAGE, TOP and BOTTOM to 0.
 * LINAGE-COUNTER is the body line the file is on (1 at OPEN and after a page break). A WRITE
 * returns true (END-OF-PAGE) when its lines overflowed the body or LINAGE-COUNTER reached FOOTING.
 * <p>
 * A name that getFullPaths types as a printer (-P, -Q, PRINTER?) keeps the pages, and CLOSE hands
 * them to LocalSpoolPrinter.print.
 */
public class PrinterFile extends BaseFile {
	private OutputStream out;
	private ByteArrayOutputStream pages;
	private boolean inLine;
	private ICobolVar[] linage;
	private int body, footing, top, bottom;
	private final NumericVar counter = Factory.getVarDisplayAcu(Factory.getMem(5), 0, 5, false, null, null, null,
			"LINAGE-COUNTER", false, 5, 0, false, false, false);

	public PrinterFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt) {
		super(nam, maxLen, memBuf, minLen, opt, 1);
	}

	/** Where OPEN OUTPUT (2) or EXTEND (6) writes the text. */
	protected OutputStream output(String path, int openType) throws IOException {
		if (getFileType() == 1)
			return pages = new ByteArrayOutputStream();
		if (openType == 6 && !new File(path).exists())
			CobolIOException.get(isOptional(6) ? 202 : 130, "", this, 1);
		return new BufferedOutputStream(new FileOutputStream(path, openType == 6));
	}

	@Override
	protected void peerOpen(String path, int openType, int lockType) {
		if (openType != 2 && openType != 6)
			CobolIOException.get(126, "", this, 1);
		try {
			out = output(path, openType);
			inLine = false;
			readLinage();
			counter.set(1);
			put("\n".repeat(top));
		} catch (IOException e) {
			CobolIOException.get(134, e.getMessage(), this, 1);
		}
		setOpenMode(openType);
	}

	@Override
	protected void peerClose(int opts) {
		if (out == null)
			return;
		try {
			if (inLine)
				put("\n");
			out.close();
			if (pages != null)
				LocalSpoolPrinter.print(getOsPath(), printerAttrs, pages.toByteArray());
		} catch (IOException e) {
			CobolIOException.get(134, e.getMessage(), this, 2);
		} finally {
			out = null;
			pages = null;
			setOpenMode(0);
		}
	}

	@Override
	public boolean write(boolean lock, int len) {
		return writeAdvancing(0, 1, lock, len, 0);
	}

	@Override
	public boolean writeAdvancing(int type, int lines, boolean lock, int len, int opts) {
		super.write(lock, len);
		boolean broke = (type & 1) != 0 && position(type, lines);
		try {
			if (inLine)
				put("\r");
			record(getBufferRO(), Math.min(len, getBufferLength()));
		} catch (IOException e) {
			CobolIOException.get(134, e.getMessage(), this, 3);
		}
		inLine = true;
		if ((type & 1) == 0)
			broke = position(type, lines);
		return endOfPage(broke);
	}

	/** Writes the record of len bytes as a line of text: without its trailing spaces. */
	protected void record(byte[] rec, int len) throws IOException {
		while (len > 0 && rec[len - 1] == ' ')
			len--;
		out.write(rec, 0, len);
	}

	/** Writes line ends, carriage returns and form feeds. */
	protected void put(String controls) throws IOException {
		out.write(controls.getBytes());
	}

	@Override
	public boolean advance(int nLines, int opts) {
		return endOfPage(position(0, nLines));
	}

	@Override
	public boolean page(int opts) {
		return endOfPage(position(2, 0));
	}

	private boolean endOfPage(boolean overflow) {
		return overflow || body > 0 && counter.toint() >= footing;
	}

	/** Moves to the next page (type bit 2) or n lines down; true when the lines overflow the LINAGE body. */
	private boolean position(int type, int n) {
		if (out == null)
			CobolIOException.get(101, "", this, 3);
		int line = counter.toint();
		boolean overflow = (type & 2) == 0 && body > 0 && line + n > body;
		try {
			if ((type & 2) == 0 && !overflow) {
				put(n > 0 ? "\n".repeat(n) : inLine ? "\r" : "");
				counter.set(line + n);
			} else if (body == 0) {
				put("\f");
				counter.set(1);
			} else {
				put("\n".repeat(body - line + bottom + 1));
				readLinage();
				put("\n".repeat(top));
				counter.set(1);
			}
		} catch (IOException e) {
			CobolIOException.get(134, e.getMessage(), this, 3);
		}
		inLine = false;
		return overflow;
	}

	private void readLinage() {
		if (linage == null)
			return;
		body = linage[0].toint();
		footing = linage[1] != null ? linage[1].toint() : body;
		top = linage[2] != null ? linage[2].toint() : 0;
		bottom = linage[3] != null ? linage[3].toint() : 0;
	}

	@Override
	public CobolFile setLinage(ICobolVar linage) {
		return setLinage(linage, null, null, null);
	}

	@Override
	public CobolFile setLinage(ICobolVar linage, ICobolVar footing, ICobolVar top, ICobolVar bottom) {
		this.linage = new ICobolVar[] {linage, footing, top, bottom};
		return this;
	}

	@Override
	public NumericVar getLinageCounter() {
		return counter;
	}

	@Override
	public int linageCounter() {
		return counter.toint();
	}
}
