/*
 * Holds a position in a key structure: the file address of the node, a key offset, a depth, and
 * the offset of the key before it.
 */
package com.cymevel.vision4j.file.internals;

public class KeyEntry {
    private FileAddress nodeAddress;
    private int keyOffset;
    private int keyDepth;
    private int previousKeyOffset;

    // Physical offsets are 3 bytes past the stored key offsets
    public int getPhysicalKeyOffset() {
        return keyOffset  + 3;
    }

    /**
     * Has no negative marker case, unlike the previous offset, so a physical 0 is stored as -3.
     */
    public void setPhysicalKeyOffset(int physicalOffset) {
        keyOffset = physicalOffset - 3;
    }

    /**
     * A negative previous offset is a marker and is kept unchanged in both directions, so -1 stays
     * -1, while a stored 0 reads as physical 3.
     */
    public int getPreviousPhysicalKeyOffset() {
        return previousKeyOffset < 0 ? previousKeyOffset : previousKeyOffset + 3;
    }

    public void setPreviousPhysicalKeyOffset(int physicalOffset) {
        previousKeyOffset = physicalOffset >= 0 ? physicalOffset - 3 : physicalOffset;
    }

    public KeyEntry() {
        this.nodeAddress = new FileAddress();
    }

    @Override
    public String toString() {
        return "offset: " + keyOffset + ", depth: " + keyDepth;
    }

    public FileAddress getNodeAddress() {
        return nodeAddress;
    }

    /**
     * Returns the stored value, which is 3 less than getPhysicalKeyOffset.
     */
    public int getKeyOffset() {
        return keyOffset;
    }

    public void setKeyOffset(int keyOffset) {
        this.keyOffset = keyOffset;
    }

    public int getKeyDepth() {
        return keyDepth;
    }

    public void setKeyDepth(int keyDepth) {
        this.keyDepth = keyDepth;
    }

    public int getPreviousKeyOffset() {
        return previousKeyOffset;
    }

    public void setPreviousKeyOffset(int previousKeyOffset) {
        this.previousKeyOffset = previousKeyOffset;
    }
}
