package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.Block;
import com.cymevel.vision4j.file.internals.BufferBlock;
import com.cymevel.vision4j.file.internals.CacheDataType;
import com.cymevel.vision4j.file.internals.CacheResult;
import com.cymevel.vision4j.file.internals.FileDescriptor;
import com.cymevel.vision4j.file.internals.ReadAheadBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>An interface inspired to the Vision File System to manage raw files.</p>
 *
 * <p>It encapsulates also a low-level caching system of 512-byte blocks. It is
 * configured by the values of the following properties:</p>
 *
 * <ul>
 *     <li>v_buffers_per_file</li>
 *     <li>v_buffers_nodes_only</li>
 *     <li>v_read_ahead</li>
 * </ul>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class FileSystemCache implements Constants {

	private final Status status;
	private final int numBuffers;
	private final boolean buffersNodesOnly;
	private boolean readAhead;
	private final ReadAheadBuffer readAheadBuffer = new ReadAheadBuffer();
	private int readAheadLength;
	private long buffersVersion;
	private final List<HashMap<Long, BufferBlock>> buffersMap = new ArrayList<>();
	private final BufferBlock[] buffers;
	private int mruHead;
	private int lruHead;
	private int fileDescriptorCounter = 0;

	private void addIntoMap(BufferBlock bufferBlock) {
		buffersMap.get(bufferBlock.getFileDescriptorId() - 1).put(bufferBlock.getBlockNumber(), bufferBlock);
	}

	private void deleteFromMap(BufferBlock bufferBlock) {
		buffersMap.get(bufferBlock.getFileDescriptorId() - 1).remove(bufferBlock.getBlockNumber());
	}

	private BufferBlock getFromMap(int fileDescriptorId, long blockNumber) {
		return buffersMap.get(fileDescriptorId - 1).get(blockNumber);
	}

	private boolean lookupMap(int fileDescriptorId, long blockNumber) {
		return buffersMap.get(fileDescriptorId - 1).containsKey(blockNumber);
	}

	private static long sectorModule(long val) {
		return val & 0x1ffL;
	}

	private static boolean notAlignedRegion(long offset, int size) {
		return sectorModule(offset) != 0 || sectorModule(size) != 0;
	}

	private CacheResult isCachedRegion(FileDescriptor file, long offset, int size) {
		long blockNumber;
		int blockOffset;
		int hitCount = 0;
		int blockCount = 0;

		blockNumber = offset >> 9;
		blockOffset = (int) sectorModule(offset);
		for (int i = size; i > 0;) {
			int amount = 512 - blockOffset;
			if (amount > i) {
				amount = i;
			}
			if (lookupMap(file.getId(), blockNumber)) {
				hitCount++;
			}
			i -= amount;
			blockCount++;
			blockNumber++;
			blockOffset = 0;
		}
		if (hitCount == 0) {
			return CacheResult.NONE;
		}
		if (hitCount < blockCount) {
			return CacheResult.PARTIAL;
		}
		return CacheResult.FULL;
	}

	private int getCachedRegion(FileDescriptor file, long offset, int size, Block buffer, int bufferOffset) {
		long blockNumber;
		int blockOffset;

		blockNumber = offset >> 9;
		blockOffset = (int) sectorModule(offset);
		for (int i = size; i > 0;) {
			int amount = 512 - blockOffset;
			if (amount > i) {
				amount = i;
			}
			BufferBlock bufferBlock = getFromMap(file.getId(), blockNumber);
			if (bufferBlock == null) {
				return -1;
			}
			bumpBuffer(bufferBlock.getIndex());
			buffer.copy(bufferOffset, bufferBlock.getBlock(), blockOffset, amount);
			bufferOffset += amount;
			i -= amount;
			blockNumber++;
			blockOffset = 0;
		}
		return size;
	}

	private void bumpBuffer(int bufferIndex) {
		if (bufferIndex == mruHead) {
			return;
		}
		if (bufferIndex == lruHead) {
			lruHead = buffers[bufferIndex].getLruLink();
			buffers[lruHead].setMruLink(-1);
		}
		else {
			int lru = buffers[bufferIndex].getLruLink();
			int mru = buffers[bufferIndex].getMruLink();
			buffers[lru].setMruLink(mru);
			buffers[mru].setLruLink(lru);
		}
		buffers[bufferIndex].setMruLink(mruHead);
		buffers[bufferIndex].setLruLink(-1);
		buffers[mruHead].setLruLink(bufferIndex);
		mruHead = bufferIndex;
	}

	private void ignoreBuffer(int bufferIndex) {
		if (bufferIndex == lruHead) {
			return;
		}
		if  (bufferIndex == mruHead) {
			mruHead = buffers[bufferIndex].getMruLink();
			buffers[mruHead].setLruLink(-1);
		}
		else {
			int lru = buffers[bufferIndex].getLruLink();
			int mru = buffers[bufferIndex].getMruLink();
			buffers[lru].setMruLink(mru);
			buffers[mru].setLruLink(lru);
		}
		buffers[bufferIndex].setLruLink(lruHead);
		buffers[bufferIndex].setMruLink(-1);
		buffers[lruHead].setMruLink(bufferIndex);
		lruHead = bufferIndex;
	}

	private int doCacheNotAlignedRegion(FileDescriptor file, long offset, int size, Block buffer, int bufferOffset) {
		long blockNumber;
		int blockOffset;
		int totalAmount = 0;

		blockNumber = offset >> 9;
		blockOffset = (int) sectorModule(offset);
		for (int i = size; i > 0;) {
			int amount = 512 - blockOffset;
			if (amount > i) {
				amount = i;
			}
			BufferBlock bufferBlock = loadBufferBlock(file, blockNumber);
			if (bufferBlock == null) {
				int readBytes = readRegion(file, offset + totalAmount, amount, buffer, bufferOffset + totalAmount);
				if (readBytes < amount) {
					return -1;
				}
			}
			else {
				buffer.copy(bufferOffset + totalAmount, bufferBlock.getBlock(), blockOffset, amount);
			}
			totalAmount += amount;
			i -= amount;
			blockNumber++;
			blockOffset = 0;
		}
		return size;
	}

	private BufferBlock loadBufferBlock(FileDescriptor file, long blockNumber) {
		// Check if this block is already loaded
		BufferBlock bufferBlock = getFromMap(file.getId(), blockNumber);
		if (bufferBlock != null) {
			bumpBuffer(bufferBlock.getIndex());
			return bufferBlock;
		}
		// This block was not cached; retrieve a free block.
		bufferBlock = buffers[lruHead];
		// Free LRU block invalidating it in the map.
		if (bufferBlock.getFileDescriptorId() > 0) {
			deleteFromMap(bufferBlock);
		}
		// Read the block into the buffer.
		int readResult = readRegion(file, blockNumber << 9, 512, bufferBlock.getBlock(), 0);
		if (readResult < 512) {
			bufferBlock.setFileDescriptorId(0);
			bufferBlock.setBlockNumber(-1);
			return null;
		}
		// Now fill in the buffer.
		bufferBlock.setFileDescriptorId(file.getId());
		bufferBlock.setBlockNumber(blockNumber);
		// Insert the block in the map.
		addIntoMap(bufferBlock);
		bumpBuffer(bufferBlock.getIndex());
		return bufferBlock;
	}

	private int doCacheRegion(FileDescriptor file, long offset, int size, Block buffer, int bufferOffset) {
		long blockNumber;

		// First read the data. This operation can fail.
		if (readRegion(file, offset, size, buffer, bufferOffset) < size) {
			return -1;
		}

		blockNumber = offset >> 9;
		for (int i = size; i > 0;) {
			// Look if this block is already loaded.
			BufferBlock bufferBlock = getFromMap(file.getId(), blockNumber);

			if (bufferBlock == null) {
				// Retrieve a free block.
				bufferBlock = buffers[lruHead];
				// Free LRU block invalidating it in the map.
				if (bufferBlock.getFileDescriptorId() > 0) {
					deleteFromMap(bufferBlock);
				}
				// Fill in the buffer.
				bufferBlock.setFileDescriptorId(file.getId());
				bufferBlock.setBlockNumber(blockNumber);
				bufferBlock.getBlock().copy(0, buffer, bufferOffset, 512);
				// Insert the block in the map.
				addIntoMap(bufferBlock);
			}
			bumpBuffer(bufferBlock.getIndex());
			bufferOffset += 512;
			blockNumber++;
			i -= 512;
		}
		return size;
	}

	private int readRegion(FileDescriptor file, long offset, int size, Block buffer, int bufferOffset) {
		FileChannel fileChannel = file.getChannel();
		if (readAhead && size <= 4096) {
			long readAheadOffset = readAheadBuffer.getOffset();
			if (file.getId() != readAheadBuffer.getFileDescriptorId() || offset < readAheadOffset
					|| offset + size > readAheadOffset + 4096) {
				int bytesRead;
				try {
					fileChannel.position(offset);
					bytesRead = fileChannel.read(
							ByteBuffer.wrap(readAheadBuffer.getBlock().getBytes(), 0, 4096));
					bytesRead = Math.max(bytesRead, 0);
					readAheadLength = bytesRead;
					if (bytesRead < size) {
						size = bytesRead;
					}
					// Less than a sector (512 bytes) read: the read-ahead buffer stays invalid.
					readAheadBuffer.setFileDescriptorId((bytesRead < 512) ? 0 : file.getId());
					readAheadBuffer.setOffset(offset);
				} catch (IOException ioe) {
					readAheadBuffer.setFileDescriptorId(0);
					readAhead = false;
				}
			}
			if (readAhead) {
				int aheadOffset = (int) (offset - readAheadBuffer.getOffset());
				size = Math.max(0, Math.min(size, readAheadLength - aheadOffset));
				buffer.copy(bufferOffset, readAheadBuffer.getBlock(), aheadOffset, size);
				return size;
			}
		}
		try {
			fileChannel.position(offset);
			return fileChannel.read(ByteBuffer.wrap(buffer.getBytes(), bufferOffset, size));
		}
		catch (IOException ioe) {
			return -1;
		}
	}

	private int readFromCache(FileDescriptor file, long offset, int size, Block buffer, int bufferOffset) {
		if (notAlignedRegion(offset, size)) {
			return doCacheNotAlignedRegion(file, offset, size, buffer, bufferOffset);
		}
		if (isCachedRegion(file, offset, size) == CacheResult.FULL) {
			return getCachedRegion(file, offset, size, buffer, bufferOffset);
		}
		return doCacheRegion(file, offset, size, buffer, bufferOffset);
	}

	private int writeRegion(FileDescriptor file, long offset, int size, Block buffer, int bufferOffset) {
		try {
			FileChannel fileChannel = file.getChannel();
			fileChannel.position(offset);
			return fileChannel.write(ByteBuffer.wrap(buffer.getBytes(), bufferOffset, size));
		}
		catch (IOException ioe) {
			return -1;
		}
	}

	private int writeRegionAndUpdateCache(FileDescriptor file, long offset, int size, Block buffer, int bufferOffset) {
		long blockNumber;
		int blockOffset;
		int writtenBytes;

		writtenBytes = writeRegion(file, offset, size, buffer, bufferOffset);
		if (writtenBytes < size) {
			return writtenBytes;
		}

		// Now update all blocks that are loaded with the new information.
		blockNumber = offset >> 9;
		blockOffset = (int) sectorModule(offset);
		for (int i = size; i > 0;) {
			int amount = 512 - blockOffset;

			if (amount > i) {
				amount = i;
			}
			BufferBlock bufferBlock = getFromMap(file.getId(), blockNumber);
			if (bufferBlock != null) {
				bumpBuffer(bufferBlock.getIndex());
				bufferBlock.getBlock().copy(blockOffset, buffer, bufferOffset, amount);
			}
			bufferOffset += amount;
			i -= amount;
			blockNumber++;
			blockOffset = 0;
		}

		return size;
	}

	private boolean useCache(CacheDataType cacheDataType) {
		if (numBuffers > 0) {
			return buffersNodesOnly ? cacheDataType == CacheDataType.INDEX : cacheDataType != CacheDataType.HEADER;
		}
		return false;
	}

	/**
	 * Constructs a caching file system interface.
	 * @param status a status
	 */
	public FileSystemCache(Status status) {
		int i;
		this.status = status;
		numBuffers = Config.V_BUFFERS_PER_FILE.getIntegerValue();
		readAhead = Config.V_READ_AHEAD.isOn();
		buffersNodesOnly = Config.V_BUFFERS_NODES_ONLY.isOn();
		buffers = new BufferBlock[numBuffers];
		for (i = 0; i < numBuffers; i++) {
			buffers[i] = new BufferBlock(i);
			buffers[i].setFileDescriptorId(0);
			buffers[i].setBlockNumber(-1);
			buffers[i].setLruLink(i - 1);
			buffers[i].setMruLink(i + 1);
		}
		if (numBuffers > 0) {
			buffers[numBuffers - 1].setMruLink(-1);
		}
		mruHead = 0;
		lruHead = numBuffers - 1;
	}

	/**
	 * This method is currently a no-op.
	 */
	public void syncCache() {
	}

	/**
	 * Checks if the cache is still valid for the given tree version; if not, the
	 * cache is cleared.
	 * @param treeVersion the expected tree version
	 */
	public void checkCacheVersion(long treeVersion) {
		if (treeVersion != buffersVersion) {
			readAheadBuffer.setFileDescriptorId(0);

			for (int i = 0; i < numBuffers; i++) {
				buffers[i].setFileDescriptorId(0);
				buffers[i].setBlockNumber(-1L);
			}
			buffersVersion = 0;
			for (HashMap map : buffersMap) {
				map.clear();
			}
		}
	}

	/**
	 * Sets the version of the tree that owns the caching.
	 * @param treeVersion the tree version
	 */
	public void setCacheVersion(long treeVersion) {
		buffersVersion = treeVersion;
	}

	/**
	 * Locks a file.
	 * @param file the file to lock
	 * @return the acquired lock
	 */
	public FileLock lock(FileDescriptor file) {
		return lock(file, 0, 1);
	}

	/**
	 * Locks a region of a file.
	 * @param file the file to lock
	 * @param offset the starting offset of the region to lock
	 * @param size the size of the region to lock
	 * @return the acquired lock
	 */
	public FileLock lock(FileDescriptor file, long offset, int size) {
		for (;;) {
			try {
				return file.getChannel().lock(offset, size, false);
			}
			catch (OverlappingFileLockException ole) {
				Thread.yield();
			}
			catch (IOException | RuntimeException ioe) {
				status.setErrno(1);
				return null;
			}
		}
	}

	/**
	 * Tests a lock on a region of a file.
	 * @param file the file to test
	 * @param offset the starting offset of the region to test
	 * @param size the size of the region to test
	 * @return a {@code java.nio.channels.FileLock FileLock} or {@code null}
	 */
	public FileLock testLock(FileDescriptor file, long offset, int size) {
		try {
			FileLock ret = file.getChannel().tryLock(offset, size, false);
			if (ret == null) {
				status.setErrno(5);
			}
			return ret;
		}
		catch (OverlappingFileLockException ole) {
			status.setErrno(5);
		}
		catch (IOException | RuntimeException ioe) {
			status.setErrno(1);
		}
		return null;
	}

	/**
	 * Unlocks a previously locked file.
	 * @param lock a {@code java.nio.channels.FileLock FileLock} instance
	 * @return {@code true} if the unlock has been successful, {@code false} otherwise
	 */
	public boolean unlock(FileLock lock) {
		try {
			lock.release();
			return true;
		}
		catch (IOException | RuntimeException ioe) {
			return false;
		}
	}

	/**
	 * Opens a file.
	 * @param fileName the file name
	 * @param openMode the open mode
	 * @return the file descriptor
	 */
	public FileDescriptor open(String fileName, int openMode) {
		try {
			FileDescriptor fileDescriptor = new FileDescriptor(fileDescriptorCounter + 1, fileName, openMode);
			fileDescriptorCounter++;
			buffersMap.add(new HashMap<>());
			return fileDescriptor;
		}
		catch (NoSuchFileException nsfe) {
			status.setErrno(15);
		}
		catch (AccessDeniedException | SecurityException ade) {
			status.setErrno(16);
		}
		catch (IOException | RuntimeException ioe) {
			status.setErrno(1);
		}
		return null;
	}

	/**
	 * Attempts to delete the file specified by the parameter {@code fileName}. It sets an error
	 * if the specified file doesn't exist, if it is a directory or if it cannot be accessed.
	 * @param fileName the file to remove
	 * @return {@code true} if successful, otherwise {@code false}
	 */
	public boolean remove(String fileName) {
		Path pathToRemove = Paths.get(fileName);
		if (Files.isDirectory(pathToRemove)) {
			status.setErrno(1);
			return false;
		}
		try {
			Files.delete(pathToRemove);
			return true;
		}
		catch (NoSuchFileException nsfe) {
			status.setErrno(15);
		}
		catch (AccessDeniedException | SecurityException ade) {
			status.setErrno(16);
		}
		catch (IOException | RuntimeException ioe) {
			status.setErrno(1);
		}
		return false;
	}

	/**
	 * Renames the file specified by the parameter {@code oldName} to the one specified by the parameter {@code newName}.
	 * @param oldName the old name
	 * @param newName the new name
	 * @return {@code true} if successful, otherwise {@code false}
	 */
	public boolean rename(String oldName, String newName) {
		Path oldPath = Paths.get(oldName);
		Path newPath = Paths.get(newName);
		if (Files.isDirectory(oldPath) || Files.isDirectory(newPath)) {
			status.setErrno(1);
			return false;
		}
		try {
			Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (NoSuchFileException nsfe) {
			status.setErrno(15);
		}
		catch (AccessDeniedException | SecurityException ade) {
			status.setErrno(16);
		}
		catch (IOException | RuntimeException ioe) {
			status.setErrno(1);
		}
		return false;
	}

	/**
	 * Checks if the size of the specified file matches to the specified one.
	 * @param file the file to check
	 * @param size the size to check
	 * @return true if it matches, false otherwise
	 */
	public boolean checkSize(FileDescriptor file, long size) {
		try {
			return file.getChannel().size() == size;
		}
		catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Sets the current offset.
	 * @param file the file
	 * @param offset the new offset
	 * @return the new offset
	 */
	public long seek(FileDescriptor file, long offset) {
		file.setOffset(offset);
		return offset;
	}

	/**
	 * Reads the whole buffer from the current offset of the file.
	 * @param file a file descriptor
	 * @param buffer a buffer
	 * @param type the data type of the content in the buffer
	 * @return the number of bytes read
	 */
	public int read(FileDescriptor file, Block buffer, CacheDataType type) {
		return read(file, buffer, 0, buffer.size(), type);
	}

	/**
	 * Reads data and stores it in the given range.
	 * @param file a file descriptor
	 * @param buffer a buffer
	 * @param bufferOffset the offset in the buffer where to start
	 * @param length the numbers of bytes to read
	 * @param type the data type of the content in the buffer
	 * @return the number of bytes read
	 */
	public int read(FileDescriptor file, Block buffer, int bufferOffset, int length, CacheDataType type) {
		int bytesRead = useCache(type)
				? readFromCache(file, file.getOffset(), length, buffer, bufferOffset)
				: readRegion(file, file.getOffset(), length, buffer, bufferOffset);
		if (bytesRead >= 0) {
			if (bytesRead != length) {
				status.setErrno(6);
				status.setIntErrno(9);
			}
			file.incOffset(bytesRead);
		}
		else {
			status.setErrno(1);
		}
		return bytesRead;
	}

	/**
	 * Writes the whole buffer at the current offset of the file.
	 * @param file a file descriptor
	 * @param buffer a buffer
	 * @param type the data type of the content in the buffer
	 * @return the number of bytes written
	 */
	public int write(FileDescriptor file, Block buffer, CacheDataType type) {
		return write(file, buffer, 0, buffer.size(), type);
	}

	/**
	 * Writes data stored in the given buffer starting at {@code bufferOffset} and {@code length} bytes long.
	 * @param file a file descriptor
	 * @param buffer a buffer
	 * @param bufferOffset the offset in the buffer where to start
	 * @param length the numbers of bytes to write
	 * @param type the data type of the content in the buffer
	 * @return the number of bytes written
	 */
	public int write(FileDescriptor file, Block buffer, int bufferOffset, int length, CacheDataType type) {
		readAheadBuffer.setFileDescriptorId(0);
		int bytesWritten = useCache(type)
				? writeRegionAndUpdateCache(file, file.getOffset(), length, buffer, bufferOffset)
				: writeRegion(file, file.getOffset(), length, buffer, bufferOffset);
		if (bytesWritten >= 0) {
			if (bytesWritten != length) {
				status.setErrno(10);
			}
			file.incOffset(bytesWritten);
		}
		else {
			status.setErrno(1);
		}
		return bytesWritten;
	}

	/**
	 * Closes a file descriptor.
	 * @param file the file descriptor to close
	 * @return {@code true} if the operation has been successful, {@code false} otherwise
	 */
	public boolean close(FileDescriptor file) {
		try {
			if (readAheadBuffer.getFileDescriptorId() == file.getId()) {
				readAheadBuffer.setFileDescriptorId(0);
			}
			buffersVersion = 0;
			file.close();
			return true;
		}
		catch (IOException ioe) {
			return false;
		}
	}
}
