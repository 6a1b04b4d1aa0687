package com.veltera.rts;

import java.util.ArrayList;

/**
 * Recursive CALLs of a program when recursion data is not global (veltera.recursion_data_global
 * false): the outermost activation runs the program's own instance, each nested one a fresh
 * instance, finalized when it returns. One wrapper a program class (FactoryData.recurCallList); a
 * new instance of a program not running (loaded again after CANCEL) gets a new wrapper.
 */
public class LeveledRecursiveCall implements VelteraCall {
	private final VelteraCall base;
	private final ArrayList<VelteraCall> levels = new ArrayList<VelteraCall>();

	private LeveledRecursiveCall(VelteraCall base) {
		this.base = base;
	}

	public static LeveledRecursiveCall get(VelteraCall call, FactoryData f) {
		if (call instanceof LeveledRecursiveCall)
			return (LeveledRecursiveCall) call;
		synchronized (f.recurCallList) {
			LeveledRecursiveCall r = (LeveledRecursiveCall) f.recurCallList.get(call.getClass());
			if (r == null || r.base != call && r.isEmpty())
				f.recurCallList.put(call.getClass(), r = new LeveledRecursiveCall(call));
			return r;
		}
	}

	public Object call(Object[] argv) {
		VelteraCall p;
		synchronized (this) {
			if (levels.isEmpty()) {
				p = base;
			} else {
				try {
					p = base.getClass().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new VelteraRuntimeException(2, base.getClass().getName() + " (" + e + ")");
				}
			}
			levels.add(p);
		}
		try {
			return p.call(argv);
		} finally {
			synchronized (this) {
				levels.remove(levels.size() - 1);
			}
			if (p != base)
				p.finalize();
		}
	}

	public void perform(int begin, int end) {
		getMostRecent().perform(begin, end);
	}

	/** CANCEL: finalizes the program when no activation is running. */
	public synchronized void finalize() {
		if (levels.isEmpty())
			base.finalize();
	}

	/** After a CALL with close-on-exit: closes the program when its outermost activation ended. */
	public void closeFiles() {
		finalize();
	}

	/** True when no activation is running. */
	public synchronized boolean isEmpty() {
		return levels.isEmpty();
	}

	/** STOP RUN, CHAIN: finalizes every activation. */
	public synchronized void forceAllFinalize() {
		for (int i = levels.size() - 1; i >= 0; i--)
			if (levels.get(i) != base)
				levels.get(i).finalize();
		base.finalize();
	}

	/** The instance of the innermost running activation (the program's own when none runs). */
	public synchronized VelteraCall getMostRecent() {
		return levels.isEmpty() ? base : levels.get(levels.size() - 1);
	}
}
