/*
 * Opens one file through a FileChannel in the constructor and pairs it with an id, the file name,
 * an optional exclusive Lock and a running offset that callers advance with incOffset. The open
 * mode chooses a set of NIO open options. close() closes only the channel and leaves the lock
 * field as it is. toString marks the file as locked whenever a lock object is attached.
 */
package com.cymevel.vision4j.file.internals;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileDescriptor implements Closeable {
    /**
     * Indexed by open mode. Entry 1 creates the file or truncates an existing one. Entries 0, 2
     * and 3 open an existing file for reading and writing and fail if it does not exist.
     */
    private final static StandardOpenOption[][] OPTIONS;

    static {
        OPTIONS = new StandardOpenOption[][]{
                {StandardOpenOption.READ, StandardOpenOption.WRITE},
                {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.READ, StandardOpenOption.WRITE},
                {StandardOpenOption.READ, StandardOpenOption.WRITE},
                {StandardOpenOption.READ, StandardOpenOption.WRITE},
        };
    }

    private final int id;
    private final String name;
    private final Path path;
    private final FileChannel channel;
    private Lock exclusiveLock;
    private long offset;

    public void incOffset(long val) {
        offset += val;
    }

    public FileDescriptor(int id, String fileName, int openMode) throws IOException {
        this.id = id;
        this.name = fileName;
        this.path = Paths.get(name);
        // Only the low two bits of openMode are used, so mode 5 acts as mode 1 and the index
        // always stays within 0..3.
        this.channel = FileChannel.open(path, OPTIONS[openMode & 3]);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public String toString() {
        return name + (exclusiveLock != null ? " (locked)" : "");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        return path;
    }

    public FileChannel getChannel() {
        return channel;
    }

    public Lock getExclusiveLock() {
        return exclusiveLock;
    }

    public void setExclusiveLock(Lock exclusiveLock) {
        this.exclusiveLock = exclusiveLock;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
