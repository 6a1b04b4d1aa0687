/*
 * Holds a file's record-size limits, its compression factor and its key definitions. From the keys
 * it derives the largest total key size and the number of keys that allow duplicates. The
 * constructor normalizes every input.
 */
package com.cymevel.vision4j.file.internals;

public class  LogicalAttributes {
    private final int minRecordSize;
    private final int maxRecordSize;
    private final int compressFactor;
    private final int numKeys;
    private int maxKeySize;
    private int duplicates;
    private final KeyInfo[] keys;

    public KeyInfo getKey(int index) { return keys[index]; }

    public boolean isCompressed() { return compressFactor > 0; }

    public LogicalAttributes(int minRecordSize, int maxRecordSize, KeyInfo[] keys, int compressFactor) {
        // Example: min 0 with max 0 gives max 1 and min 1, and min 0 with max 200 gives min 200,
        // so an unset minimum takes the value of the maximum.
        this.maxRecordSize = Math.max(1, maxRecordSize);
        this.minRecordSize = minRecordSize < 1 ? this.maxRecordSize : minRecordSize;
        this.numKeys = keys.length;
        this.keys = keys;

        for (KeyInfo k : keys) {
            // With no keys, maxKeySize and duplicates both stay 0.
            this.maxKeySize = Math.max(maxKeySize, k.getTotalSize());
            if (k.isDuplicate()) {
                duplicates++;
            }
        }

        // Clamps the factor to 0..100, so -5 becomes 0 and 150 becomes 100. isCompressed is true
        // for any value above 0.
        if (compressFactor < 0) {
            this.compressFactor = 0;
        } else {
            this.compressFactor = Math.min(compressFactor, 100);
        }
    }

    @Override
    public String toString() {
        return "min record size: " + minRecordSize + ", max record size: " + maxRecordSize + ", compress factor: " + compressFactor + ", keys: " + numKeys + ", max key size: " + maxKeySize + ", duplicates: " + duplicates;
    }

    public int getMinRecordSize() {
        return minRecordSize;
    }

    public int getMaxRecordSize() {
        return maxRecordSize;
    }

    public int getCompressFactor() {
        return compressFactor;
    }

    public int getNumKeys() {
        return numKeys;
    }

    public int getMaxKeySize() {
        return maxKeySize;
    }

    public int getDuplicates() { return duplicates; }
}
