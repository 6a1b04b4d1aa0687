/*
 * Error 110 with an empty detail; its status is always 10, so throwMe records it on the file and
 * throws.
 */
package com.veltera.io;

/** AT END condition (status 10). */
public class AtEndException extends CobolIOException {
	private static final long serialVersionUID = 1L;

	public AtEndException(BaseFile f, int op) {
		super(110, "", f, op);
	}

	public static void get(BaseFile f, int op) {
		new AtEndException(f, op).throwMe();
	}

	@Override
	public String getFileStatus() {
		return "10";
	}
}
