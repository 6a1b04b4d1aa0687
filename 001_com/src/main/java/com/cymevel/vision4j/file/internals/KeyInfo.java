/*
 * Describes one key made of one or more segments; each segment has an offset and a size taken from
 * the given parallel arrays. It also tracks the key's root address and height. totalSize is the
 * sum of the sizes, computed once in the constructor. The arrays are kept by reference, so
 * changing them later changes getOffset and getSize but not totalSize or the segment count.
 */
package com.cymevel.vision4j.file.internals;

public class KeyInfo {
    private final FileAddress keyRoot;
    private short height;
    private final int segments;
    private final boolean duplicate;
    private final int[] offsets;
    private final int[] sizes;
    private int totalSize;

    public int getOffset(int segment) { return offsets[segment]; }

    public int getSize(int segment) { return sizes[segment]; }

    /**
     * Returns the height after the change, so a key at height 0 gets 1 from the first call.
     */
    public short incHeight() { return ++height; }

    public short decHeight() { return --height; }

    public KeyInfo(boolean duplicate, int[] offsets, int[] sizes) {
        this.keyRoot = new FileAddress();
        this.duplicate = duplicate;
        this.offsets = offsets;
        this.sizes = sizes;
        // Takes the segment count from offsets. Example: offsets {0, 8} with sizes {4, 6} give 2
        // segments and a total size of 10.
        this.segments = offsets.length;

        this.totalSize = 0;
        for (int s : sizes) {
            totalSize += s;
        }
    }

    public KeyInfo(boolean duplicate, int offset, int size) {
        this(duplicate, new int[]{offset}, new int[]{size});
    }

    @Override
    public String toString() {
        return "duplicate: " + duplicate + ", segments: " + segments + ", total size: " + totalSize;
    }

    public FileAddress getKeyRoot() {
        return keyRoot;
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public int getSegments() {
        return segments;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public int getTotalSize() {
        return totalSize;
    }
}
