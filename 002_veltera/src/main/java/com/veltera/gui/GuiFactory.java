package com.veltera.gui;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The console of the runtime: DISPLAY goes to standard output or to the named file, ACCEPT reads
 * lines from standard input or from the named file. There is no screen and no thin client.
 */
public class GuiFactory {
	private static final byte[] EOL = System.lineSeparator().getBytes();

	private BufferedReader stdin;
	private final Map<String, OutputStream> outFiles = new HashMap<>();
	private final Map<String, BufferedReader> inFiles = new HashMap<>();

	/** The channel to a thin client that runs programs; the console has none. */
	public ServerCall getClientCall() throws IOException {
		throw new IOException("no client connection: the console runtime has no thin client");
	}

	/** ACCEPT OMITTED: waits for a line (Enter) and drops it. */
	public void acceptOmitted(String filename) throws IOException {
		readLine(filename);
	}

	/** ACCEPT FROM CONSOLE: the next line, without its end; "" at end of input. */
	public String acceptFromSysIn(String filename) throws IOException {
		String line = readLine(filename);
		return line == null ? "" : line;
	}

	/**
	 * DISPLAY UPON SYSOUT. With a file name, the file is written from its start at the first
	 * DISPLAY of the run and appended to afterwards; a record file (lineSeq false) gets records of
	 * recLen bytes, padded with spaces or cut, without line ends.
	 */
	public synchronized void displayUponSysOut(boolean flush, String str, String filename, int recLen,
			boolean lineSeq, boolean eol) throws IOException {
		OutputStream out;
		if (filename == null) {
			out = System.out;
		} else {
			out = outFiles.get(filename);
			if (out == null)
				outFiles.put(filename, out = new FileOutputStream(filename));
		}
		byte[] b = str.getBytes();
		if (filename != null && !lineSeq && recLen > 0) {
			byte[] rec = new byte[recLen];
			java.util.Arrays.fill(rec, (byte) ' ');
			System.arraycopy(b, 0, rec, 0, Math.min(b.length, recLen));
			out.write(rec);
		} else {
			out.write(b);
			if (eol)
				out.write(EOL);
		}
		if (flush || filename != null)
			out.flush();
	}

	private synchronized String readLine(String filename) throws IOException {
		if (filename == null) {
			System.out.flush();
			if (stdin == null)
				stdin = new BufferedReader(new InputStreamReader(System.in));
			return stdin.readLine();
		}
		BufferedReader in = inFiles.get(filename);
		if (in == null)
			inFiles.put(filename, in = new BufferedReader(new InputStreamReader(new FileInputStream(filename))));
		return in.readLine();
	}
}
