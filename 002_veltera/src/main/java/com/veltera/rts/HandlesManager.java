/*
 * Maps small integer handles to objects: slot 0 stays null, so handle 0 never names one,
 * removeHandle clears a slot, and newHandle refills the lowest cleared slot before growing the
 * list.
 */
package com.veltera.rts;

import java.util.ArrayList;

/**
 * Numbers objects: newHandle gives the lowest free number (from 1; 0 is no handle).
 */
public class HandlesManager {
	private final ArrayList<Object> objs;

	public HandlesManager(int initialCapacity) {
		objs = new ArrayList<Object>(initialCapacity);
		objs.add(null);
	}

	public synchronized int newHandle(Object obj) {
		int h = 1;
		// With slots 1 and 3 filled and 2 cleared, the scan stops at 2 and reuses it.
		while (h < objs.size() && objs.get(h) != null)
			h++;
		if (h == objs.size())
			objs.add(obj);
		else
			objs.set(h, obj);
		return h;
	}

	public synchronized Object getObject(int handle) {
		return handle > 0 && handle < objs.size() ? objs.get(handle) : null;
	}

	public synchronized void removeHandle(int handle) {
		if (handle > 0 && handle < objs.size())
			objs.set(handle, null);
	}
}
