/*
 * Reports an INVALID KEY condition, turning the runtime error number into a two-character file
 * status.
 */
package com.veltera.io;

/** INVALID KEY condition: 22 duplicate key, 23 record not found, 24 boundary violation. */
public class InvalidKeyException extends CobolIOException {
	private static final long serialVersionUID = 1L;

	public InvalidKeyException(int err, String efs, BaseFile f, int op) {
		super(err, efs, f, op);
	}

	public static void get(int err, String efs, BaseFile f, int op) {
		new InvalidKeyException(err, efs, f, op).throwMe();
	}

	@Override
	public String getFileStatus() {
		// 100 gives "22" and 145 gives "24"; any other number, such as 111, falls to "23".
		return err == 100 ? "22" : err == 145 ? "24" : "23";
	}
}
