/*
 * A mutable position made of a segment number and a byte offset within that segment. Addresses are
 * ordered by segment first and by offset second. invalidate() sets the marker offset -1 and
 * segment 0xFFFF, and initialize() sets both fields to 0. Several methods change the object in
 * place, so take a copy() before keeping an address that may change later.
 */
package com.cymevel.vision4j.file.internals;

public class FileAddress {
    private int    segment;
    private long offset;

    public boolean isZero() { return offset == 0 && segment == 0; }

    /**
     * An address counts as invalid when either field holds its invalidate() marker, even if the
     * other field does not.
     */
    public boolean isValid() { return offset != -1 && segment != 0xFFFF; }

    public boolean eq(FileAddress addr) {
        return offset == addr.getOffset() && segment == addr.getSegment();
    }

    /**
     * Example: segment 1, offset 0 is greater than segment 0, offset 5000, because the segment is
     * compared before the offset.
     */
    public boolean gt(FileAddress addr) {
        return segment > addr.getSegment() ||
                (segment == addr.getSegment() && offset > addr.getOffset());
    }

    /**
     * Any positive offset counts as greater than zero; a zero offset counts only in a segment
     * above 0, and a negative offset never does.
     */
    public boolean gtZero() { return offset > 0 || (offset == 0 && segment > 0); }

    public boolean lt(FileAddress addr) {
        return segment < addr.getSegment() ||
                (segment == addr.getSegment() && offset < addr.getOffset());
    }

    /**
     * Looks only at the offset and ignores the segment.
     */
    public boolean ltZero() { return offset < 0; }

    /**
     * ge and le are the negations of lt and gt, so two equal addresses satisfy both.
     */
    public boolean ge(FileAddress addr) { return !lt(addr); }

    public boolean le(FileAddress addr) { return !gt(addr); }

    public void invalidate() {
        offset = -1;
        segment = 0xffff;
    }

    public void initialize() {
        offset = 0;
        segment = 0;
    }

    public void incSegment() {
        segment++;
    }

    public void incOffset(long val) {
        offset += val;
    }

    /**
     * Calling this twice restores the original offset; after one call, a positive offset makes
     * ltZero true.
     */
    public void flipOffset() {
        offset = -offset;
    }

    public FileAddress copy() {
        return new FileAddress(segment, offset);
    }

    public void copyFrom(FileAddress address) {
        segment = address.getSegment();
        offset = address.getOffset();
    }

    public FileAddress() {
        this(0, 0);
    }

    public FileAddress(int segment, long offset) {
        this.segment = segment;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "offset: " + offset + ", segment: " + segment;
    }

    public int getSegment() {
        return segment;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
