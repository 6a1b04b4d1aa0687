package com.veltera.types;

import java.io.Serializable;

/** The element items of one table (CobolVar.intAt), one per index; the slots are allocated on first use. */
public class ArrayCache implements Serializable {
	private static final long serialVersionUID = 123L;

	private final int size;
	private Object[] items;

	private ArrayCache(int size) {
		this.size = size;
	}

	public static ArrayCache getInstance(int size) {
		return new ArrayCache(size);
	}

	public Object get(int idx) {
		return items != null && idx >= 0 && idx < size ? items[idx] : null;
	}

	public void put(Object o, int idx) {
		if (idx < 0 || idx >= size)
			return;
		if (items == null)
			items = new Object[size];
		items[idx] = o;
	}

	public void clear() {
		items = null;
	}
}
