package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;

import java.io.File;

/** A RELATIVE file: IndexFile over the DynamicRelative engine, or the one named by .file.relative.&lt;name&gt;. */
public class RelativeDFile extends IndexFile {

	public RelativeDFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am) {
		super(nam, maxLen, memBuf, minLen, opt, am);
	}

	@Override
	DynamicFile isInConfig(String name) {
		return isInConfig(name, ".file.relative.");
	}

	/** The engine named by the property prefix + the base name of the file, or null. */
	static DynamicFile isInConfig(String name, String prefix) {
		if (name == null)
			return null;
		String prop = Config.getProperty(prefix + new File(name).getName().toLowerCase().replace('-', '_'), null);
		return prop == null ? null : getDefaultDynamicFile(name, FileTypeManager.getIndex(prop));
	}

	@Override
	protected Class getClazz() {
		return _clazz == null ? DynamicRelative.class : super.getClazz();
	}
}
