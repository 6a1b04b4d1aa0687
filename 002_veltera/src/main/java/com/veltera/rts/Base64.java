package com.veltera.rts;

/** Base64 text as bytes, on java.util.Base64. */
public class Base64 {

	public static byte[] encode(byte[] b) {
		return java.util.Base64.getEncoder().encode(b);
	}

	public static byte[] encode(byte[] b, int off, int len) {
		return java.util.Base64.getEncoder().encode(java.util.Arrays.copyOfRange(b, off, off + len));
	}

	/** @return the decoded bytes, or null if b is not Base64 (white space is allowed) */
	public static byte[] decode(byte[] b) {
		try {
			return java.util.Base64.getDecoder().decode(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
