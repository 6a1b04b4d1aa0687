/*
 * Wraps a fixed byte array as a block buffer. It reads and writes big-endian integers of 8, 16, 32
 * and 48 bits at byte offsets, and it also compares, fills, copies and shifts bytes in place. The
 * array passed to the constructor is kept by reference and exposed by getBytes, so a write through
 * either one is seen by both; only copy() makes an independent block. No method checks bounds
 * itself, so an out-of-range offset ends in an index exception.
 */
package com.cymevel.vision4j.file.internals;

public class Block {
    private final byte[] bytes;
    private final int size;

    public int size() {
        return size;
    }

    public Block(byte[] bytes) {
        this.bytes = bytes;
        this.size = bytes.length;
    }

    public Block(int size) {
        this(new byte[size]);
    }

    /**
     * Compares bytes as unsigned values, so 0x80 sorts after 0x7F. It returns -1 or 1 at the first
     * byte that differs, and 0 when all length bytes match or length is 0.
     */
    public int compare(int offset, byte[] other, int otherOffset, int length) {
        for (int i = 0; i < length; i++) {
            int a = bytes[offset + i] & 0xFF;
            int b = other[otherOffset + i] & 0xFF;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public int compare(int offset, Block other, int otherOffset, int length) {
        return compare(offset, other.bytes, otherOffset, length);
    }

    public void fill(int offset, int length, byte val) {
        for (int i = offset, limit = offset + length; i < limit; i++) {
            bytes[i] = val;
        }
    }

    public Block copy() {
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        return new Block(copy);
    }

    public void copy(int offset, byte[] source, int sourceOffset, int sourceLength) {
        System.arraycopy(source, sourceOffset, bytes, offset, sourceLength);
    }

    public void copy(int offset, Block source, int sourceOffset, int sourceLength) {
        System.arraycopy(source.bytes, sourceOffset, bytes, offset, sourceLength);
    }

    /**
     * Moves len bytes that start at offset by shift positions. A positive shift copies from the
     * end backward and a negative one copies from the start forward, so overlapping source bytes
     * are read before they are overwritten. Example: offset 2, shift 1, len 3 moves bytes 2..4 to
     * 3..5. The bytes left behind keep their old values.
     */
    public void shift(int offset, int shift, int len) {
        if (shift > 0) {
            for (int i = offset + len - 1, k = offset + len - 1 + shift; len > 0; len--, i--, k--) {
                bytes[k] = bytes[i];
            }
        } else if (shift < 0) {
            for (int i = offset, k = offset + shift; len > 0; len--, i++, k++) {
                bytes[k] = bytes[i];
            }
        }
    }

    public void put8(int offset, byte value) {
        bytes[offset] = value;
    }

    public byte get8(int offset) { return bytes[offset]; }

    public void put16(int offset, short value) {
        // Stores the most significant byte first, so 0x1234 becomes 0x12 followed by 0x34.
        bytes[offset] = (byte)(value >>> 8);
        bytes[++offset] = (byte)value;
    }

    /**
     * Masking each byte stops sign extension, and the short cast brings the sign back, so bytes FF
     * FE read as -2.
     */
    public short get16(int offset) { return (short)(((bytes[offset] & 0xff) << 8) | (bytes[++offset] & 0xff)); }

    public void put32(int offset, int value) {
        bytes[offset] = (byte)(value >>> 24);
        bytes[++offset] = (byte)(value >>> 16);
        bytes[++offset] = (byte)(value >>> 8);
        bytes[++offset] = (byte)value;
    }

    public int get32(int offset) { return ((bytes[offset] & 0xff) << 24 ) | ((bytes[++offset] & 0xff) << 16) | ((bytes[++offset] & 0xff) << 8) | (bytes[++offset] & 0xff); }

    /**
     * Writes only the low 48 bits of value and drops any higher bits.
     */
    public void put48(int offset, long value) {
        bytes[offset] = (byte)(value >>> 40);
        bytes[++offset] = (byte)(value >>> 32);
        bytes[++offset] = (byte)(value >>> 24);
        bytes[++offset] = (byte)(value >>> 16);
        bytes[++offset] = (byte)(value >>> 8);
        bytes[++offset] = (byte)value;
    }

    /**
     * Reads the value as unsigned, so the result is always between 0 and 2^48-1.
     */
    public long get48(int offset) { return ((bytes[offset] & 0xffL) << 40 ) | ((bytes[++offset] & 0xffL) << 32) | ((bytes[++offset] & 0xffL) << 24) | ((bytes[++offset] & 0xffL) << 16) | ((bytes[++offset] & 0xffL) << 8) | (bytes[++offset] & 0xffL); }

    /**
     * Signed form: only the first byte is sign-extended, so six FF bytes read as -1 here, while
     * get48 gives 281474976710655.
     */
    public long get48s(int offset) {
        return ((long) bytes[offset]) << 40 | ((bytes[++offset] & 0xffL) << 32) | ((bytes[++offset] & 0xffL) << 24) |
                ((bytes[++offset] & 0xffL) << 16) | ((bytes[++offset] & 0xffL) << 8) | (bytes[++offset] & 0xffL);
    }


    public byte[] getBytes() {
        return bytes;
    }
}
