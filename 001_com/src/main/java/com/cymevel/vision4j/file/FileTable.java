package com.cymevel.vision4j.file;

import java.io.IOException;
import java.nio.file.Files;

/**
 * <p>A table of files opened by the current process.</p>
 *
 * <p>When requested, adding a file checks its open mode against the open modes
 * of the already opened instances of the same file. The file is refused when:</p>
 *
 * <ul>
 *     <li>either open mode has the 0x200 bit set;</li>
 *     <li>one open mode has the 0x100 bit set and the other has any of the
 *     bits 0x3 set.</li>
 * </ul>
 */
public class FileTable {

	private final File[] openedFiles;
	private final int[] freeId;
	private int next;

	private boolean locked(File newOpen) {
		int counter = 0;
		if (next > 0) {
				for (File alreadyOpen : openedFiles) {
					if (alreadyOpen != null) {
						if (isSameFile(alreadyOpen, newOpen)) {
							int alreadyOpenMode = alreadyOpen.getOpenMode();
							int newOpenMode = newOpen.getOpenMode();
							if ((newOpenMode & 0x200) != 0 || (alreadyOpenMode & 0x200) != 0) {
								return true;
							}
							if ((newOpenMode & 0x100) != 0 && (alreadyOpenMode & 3) != 0) {
								return true;
							}
							if (((alreadyOpenMode & 0x100) != 0 && (newOpenMode & 3) != 0)) {
								return true;
							}
						}
						counter++;
						if (counter >= next) {
							return false;
						}
					}
				}
		}
		return false;
	}

	private static boolean isSameFile(File a, File b) {
		try {
			return Files.isSameFile(a.getSegment(0).getPath(), b.getSegment(0).getPath());
		}
		catch (IOException ioe) {
			return false;
		}
	}

	/**
	 * Gets a new file table.
	 * @param capacity the maximum number of file that it can contain
	 */
	public FileTable(int capacity) {
		openedFiles = new File[capacity];
		freeId = new int[capacity];
		next = 0;
	}

	private int nextId() {
		if (next < freeId.length) {
			int id = freeId[next++];
			return id == 0 ? next : id;
		}
		return 0;
	}

	private void freeId(int id) {
		freeId[--next] = id;
	}

	/**
	 * Checks if the table is full.
	 * @return {@code true} if it is full, {@code false} otherwise
	 */
	public synchronized boolean isFull() {
		return next >= freeId.length;
	}

	/**
	 * Finds a file using its id.
	 * @param fileId the file id
	 * @return the corresponding file, or {@code null} if not found
 	 */
	public synchronized File get(int fileId) {
		return fileId < 1 || fileId > openedFiles.length ? null : openedFiles[fileId - 1];
	}

	/**
	 * Adds a file into the table.
	 * @param file the file
	 * @param checkLock if {@code true}, apply rules explained in {@link FileTable}
	 * @return the new file id, 0 if the table is full, -1 if the file is subject to a lock
	 */
	public synchronized int add(File file, boolean checkLock) {
		if (checkLock) {
			if (locked(file)) {
				return -1;
			}
		}
		int id = nextId();
		file.setId(id);
		if (id > 0) {
			openedFiles[id - 1] = file;
			return id;
		}
		return 0;
	}

	/**
	 * Removes a file from the table.
	 * @param file the file to remove
	 */
	public synchronized void remove(File file) {
		int id = file.getId();
		openedFiles[id - 1] = null;
		freeId(id);
		file.setId(0);
	}
}
