/*
 * Reads and writes fields in place in the caller's byte array. Two-byte values at 272 and 274 are
 * read in the platform's native byte order. The name and size are written as zero-terminated ASCII
 * fields at 0 and 256.
 */
package com.cymevel.vision4j.file;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SegmentInfoHelper {

	private static final ByteOrder byteOrder = ByteOrder.nativeOrder();

	private final byte[] bytes;

	/**
	 * For the bytes 0x01 0x02, a little-endian platform gives 0x0201 (513) and a big-endian one
	 * gives 0x0102 (258).
	 */
	private int getNativeUnsignedShort(int offset) {
		if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
			return ((bytes[offset + 1] & 0xFF) << 8) | (bytes[offset] & 0xFF);
		}
		return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
	}

	private void setCString(String value, int offset, int size) {
		Arrays.fill(bytes, offset, offset + size, (byte) 0); // Fills the whole field with zeroes
		byte[] valueBytes = value.getBytes(StandardCharsets.US_ASCII);
		// Copying at most size - 1 bytes keeps the last byte zero as a terminator, and longer
		// strings are cut short.
		System.arraycopy(valueBytes, 0, bytes, offset, Math.min(size - 1, valueBytes.length)); // Always up to size - 1
	}

	public SegmentInfoHelper(byte[] bytes) {
		this.bytes = bytes;
	}

	public boolean isDataSegment() {
		return getNativeUnsignedShort(272) == 0xFF;
	}

	public boolean isIndexSegment() {
		return getNativeUnsignedShort(272) == 0xFE;
	}

	public int getSegmentNumber() {
		return getNativeUnsignedShort(274);
	}

	public void setSegmentName(String name) {
		setCString(name, 0, 256);
	}

	public void setSegmentSize(long size) {
		// A size of 1024 becomes "000000000001024": 15 digits plus the terminator fill the 16-byte
		// field.
		setCString(String.format("%015d", size), 256, 16);
	}
}
