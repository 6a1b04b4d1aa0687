package com.veltera.io;

/**
 * An I/O error of a COBOL file: the engine error number (err) turned into a file status for the
 * operation (op: 1 OPEN, 2 CLOSE, 3 WRITE, 4 REWRITE, 5 DELETE, 6 READ NEXT, 7 READ PREVIOUS, 8 READ KEY,
 * 9 START, 10 UNLOCK, 11 DELETE FILE). The codes 202, 203 and 206 only set a status and are not thrown.
 */
public class CobolIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	protected final int err;
	protected final String efs;
	protected final transient BaseFile file;
	protected final int op;

	public CobolIOException(int err, String efs, BaseFile f, int op) {
		super(f == null ? "err " + err : f.getLogicName() + ": err " + err);
		this.err = err;
		this.efs = efs == null ? "" : efs;
		this.file = f;
		this.op = op;
	}

	public static void get(int err, String efs, BaseFile f, int op) {
		new CobolIOException(err, efs, f, op).throwMe();
	}

	/** Sets the status of the file and throws this exception, unless the error is only a warning. */
	public void throwMe() {
		String fs = getFileStatus();
		file.setFileStatus(fs);
		if (efs.length() == 2) {
			file.setExtendedStatus(efs);
		} else if (efs.length() > 3 && efs.charAt(2) == ' ' && Character.isDigit(efs.charAt(0))) {
			file.setExtendedStatus(efs.substring(0, 2));
			file.setStatusMessage(efs.substring(3));
		} else {
			file.setStatusMessage(efs);
		}
		file.setLastException(this);
		if (fs.charAt(0) != '0')
			throw this;
	}

	public int getErrNum() {
		return err;
	}

	public String getFileStatus() {
		switch (err) {
		case 100: return "22";
		case 101:
			switch (op & 0xff) {
			case 3: return "48";
			case 4: case 5: return "49";
			case 6: case 7: case 8: case 9: return "47";
			default: return "42";
			}
		case 102: return "39";
		case 107: return "99";
		case 110: return "10";
		case 111: return (op & 0xff) == 6 || (op & 0xff) == 7 ? "10" : "23";
		case 112: return "46";
		case 113: return "93";
		case 126: case 147: return "37";
		case 130: return "35";
		case 131: return "34";
		case 135: return "41";
		case 136: return "47";
		case 137: return "48";
		case 138: return "49";
		case 141: return "38";
		case 143: return "43";
		case 145: return "24";
		case 202: return "05";
		case 203: return (op & 0xff) == 11 && !file.isOptional(0) ? "35" : "05";
		case 206: return "07";
		default: return "30";
		}
	}
}
