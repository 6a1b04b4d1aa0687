/*
 * Pairs a file's logical attributes with a record count taken at construction. The size and key
 * queries delegate to LogicalAttributes on each call, while totalRecords never changes afterward.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.KeyInfo;
import com.cymevel.vision4j.file.internals.LogicalAttributes;

public class FileInfoHelper {

	private final LogicalAttributes logicalAttributes;
	private final long totalRecords;

	public int getMinRecSize() {
		return logicalAttributes.getMinRecordSize();
	}

	public int getMaxRecSize() {
		return logicalAttributes.getMaxRecordSize();
	}

	public int getNumKeys() {
		return logicalAttributes.getNumKeys();
	}

	/**
	 * The index goes straight to LogicalAttributes.getKey without a range check here.
	 */
	public KeyInfo getKey(final int index) {
		return logicalAttributes.getKey(index);
	}

	public FileInfoHelper(final LogicalAttributes logicalAttributes, final long totalRecords) {
		this.logicalAttributes = logicalAttributes;
		this.totalRecords = totalRecords;
	}

	public long getTotalRecords() {
		return totalRecords;
	}

}
