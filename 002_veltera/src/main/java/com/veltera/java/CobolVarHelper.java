package com.veltera.java;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import java.util.Hashtable;

/**
 * Builds data items for Java code that calls programs: picX(name, len) adds a PIC X(len) item,
 * get(name) returns it.
 */
public class CobolVarHelper {
	private final Hashtable<String, ICobolVar> vars = new Hashtable<String, ICobolVar>();

	/** name: the group the items stand for; the PIC X items made here need neither argument. */
	public CobolVarHelper(String name, int compOpt) {
	}

	public CobolVarHelper picX(String name, int len) {
		vars.put(name, Factory.getVarAlphanum(Factory.getMem(len), 0, len, false, null, null, null,
			name, false, false));
		return this;
	}

	public ICobolVar get(String name) {
		return vars.get(name);
	}
}
