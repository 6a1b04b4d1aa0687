/*
 * Pairs one Block, built with 4096, with the file descriptor id and offset it belongs to; the
 * Block is final and reused.
 */
package com.cymevel.vision4j.file.internals;

public class ReadAheadBuffer {
    private final Block block = new Block(4096);
    private int fileDescriptorId;
    private long offset;

    public Block getBlock() { return block; }

    public int getFileDescriptorId() { return fileDescriptorId; }

    public void setFileDescriptorId(int fileDescriptorId) { this.fileDescriptorId = fileDescriptorId; }

    public long getOffset() { return offset; }

    public void setOffset(long offset) { this.offset = offset; }
}
