package com.veltera.io;

/** AT END condition (status 10). */
public class AtEndException extends CobolIOException {
	private static final long serialVersionUID = 1L;

	public AtEndException(int err, String efs, BaseFile f, int op) {
		super(err, efs, f, op);
	}

	public AtEndException(BaseFile f, int op) {
		this(110, "", f, op);
	}

	public static void get(int err, String efs, BaseFile f, int op) {
		new AtEndException(err, efs, f, op).throwMe();
	}

	public static void get(BaseFile f, int op) {
		new AtEndException(f, op).throwMe();
	}

	@Override
	public String getFileStatus() {
		return "10";
	}
}
