/*
 * Keeps a growable, ordered list of segment file descriptors with a parallel array of per-segment
 * sizes, plus two FileAddress objects for the file size and the next block. addSegment appends a
 * descriptor and grows both arrays in the same step, so one index names the same segment in each.
 * A segment's size can be set or read only after addSegment has registered it; any index at or
 * past the segment count throws IndexOutOfBoundsException. The two address objects are final and
 * returned by reference, so callers change them in place.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.FileAddress;
import com.cymevel.vision4j.file.internals.FileDescriptor;

abstract class SegmentedFile {
    private static final int INITIAL_SIZE = 10;

    private FileDescriptor[] fileDescriptors = new FileDescriptor[INITIAL_SIZE];
    private long[] segmentSizes = new long[INITIAL_SIZE];
    private int segmentCount;

    private final FileAddress fileSize = new FileAddress();
    private final FileAddress nextBlock = new FileAddress();

    void setSegmentSize(int index, long size) {
        if (index >= segmentCount) {
            throw new IndexOutOfBoundsException();
        }

        segmentSizes[index] = size;
    }

    long getSegmentSize(int index) {
        if (index >= segmentCount) {
            throw new IndexOutOfBoundsException();
        }

        return segmentSizes[index];
    }

    void addSegment(FileDescriptor fileDescriptor) {
        if (segmentCount >= fileDescriptors.length) {
            FileDescriptor[] tmpFd = fileDescriptors;
            // Grows by a quarter, so a length of 10 becomes 12, then 15, then 18; both arrays grow
            // by the same formula and stay the same length.
            fileDescriptors = new FileDescriptor[tmpFd.length + (tmpFd.length / 4)];
            System.arraycopy(tmpFd, 0, fileDescriptors, 0, tmpFd.length);

            long[] tmpSs = segmentSizes;
            segmentSizes = new long[tmpSs.length + (tmpSs.length / 4)];
            System.arraycopy(tmpSs, 0, segmentSizes, 0, tmpSs.length);
        }

        // The new segment's size stays 0 until setSegmentSize is called for it.
        fileDescriptors[segmentCount] = fileDescriptor;
        segmentCount++;
    }

    FileDescriptor getSegment(int segmentIndex) {
        if (segmentIndex < segmentCount) {
            return fileDescriptors[segmentIndex];
        }

        throw new IndexOutOfBoundsException();
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public FileAddress getFileSize() {
        return fileSize;
    }

    public FileAddress getNextBlock() {
        return nextBlock;
    }
}
