package com.veltera.io;

import com.veltera.rts.KeyDescription;

/**
 * Stand-in for the client of the maker's remote Vision file server ("vconnector"), which cannot be
 * had: it sends nothing over the network and serves the file from this machine through DynamicVision.
 * It stays in this module because FileTypeManager and BaseFile name its class.
 */
public class DynamicVConnector extends DynamicVision {

	/** The path of an "@host[:port]:path" name, which BaseFile.checkISF leaves to this engine. */
	private static String local(String path) {
		if (!path.startsWith("@"))
			return path;
		path = path.substring(path.indexOf(':') + 1);
		return path.contains(":") ? path.substring(path.indexOf(':') + 1) : path;
	}

	@Override
	public int build(String path, String comment, int blockingFactor, int preAllocate, int extensionFactor, int compressionsFactor, int ecryptionFlag, int maxRecordSize, int minRecordSize, KeyDescription[] keys, byte[] sequence, boolean assignExt) {
		return super.build(local(path), comment, blockingFactor, preAllocate, extensionFactor, compressionsFactor,
				ecryptionFlag, maxRecordSize, minRecordSize, keys, sequence, assignExt);
	}

	@Override
	public int open(String path, int openType, int lockType, KeyDescription[] keys, int maxRec, int minRec, int nKeys, int accessMode, boolean optional, boolean assignExt) {
		return super.open(local(path), openType, lockType, keys, maxRec, minRec, nKeys, accessMode, optional, assignExt);
	}

	@Override
	public int remove(String name) {
		return super.remove(local(name));
	}
}
