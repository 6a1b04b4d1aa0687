/*
 * One cache slot: a fixed index, a Block built with 512, the file descriptor id and block number
 * of what it holds, and two int links, lruLink and mruLink. Callers set the links; the class keeps
 * no ordering of its own.
 */
package com.cymevel.vision4j.file.internals;

public class BufferBlock {
    private final int index;
    /**
     * Created once with the slot and never replaced; getBlock hands out this same Block, so
     * callers fill it in place.
     */
    private final Block block = new Block(512);
    private int fileDescriptorId;
    private long blockNumber;
    private int lruLink;
    private int mruLink;

    public BufferBlock(int index) { this.index = index; }

    public int getIndex() { return index; }

    public Block getBlock() { return block; }

    public int getFileDescriptorId() { return fileDescriptorId; }

    public void setFileDescriptorId(int fileDescriptorId) { this.fileDescriptorId = fileDescriptorId; }

    public long getBlockNumber() { return blockNumber; }

    public void setBlockNumber(long blockNumber) { this.blockNumber = blockNumber; }

    public int getLruLink() { return lruLink; }

    public void setLruLink(int lruLink) { this.lruLink = lruLink; }

    public int getMruLink() { return mruLink; }

    public void setMruLink(int mruLink) { this.mruLink = mruLink; }
}
