/*
 * Keeps a stack of call frames. Each frame holds the called object, its name, its arguments and
 * its thread local storage. LocalStorageProvider calls also get fresh local storage made at push
 * time. Frames are read from the top with the peek methods, or by index where 0 is the first frame
 * pushed. pushMain marks the first frame as main so that isCalled can skip it.
 */
package com.veltera.rts;

public class CallBiStack {
	private static final int INCR_SIZE = 32;

	private static class CallObj {
		Object call;
		String name;
		Object[] argv;
		Object ls;
		Object tls;
	}

	private CallObj[] calls = new CallObj[INCR_SIZE];
	private int       allocated = INCR_SIZE;
	private int       size;
	private int       main;

	public void pushMain(Object call, Object[] argv, Object tls, String name) {
		main = 1;
		push(call, argv, tls, name);
	}

	public void push(Object call, Object[] argv, Object tls, String name) {
		// The array grows by INCR_SIZE when it is full, so 32 slots become 64, and allocated stays
		// equal to calls.length.
		if (size == allocated) {
			int    length = calls.length;
			allocated = length + INCR_SIZE;
			CallObj[] newCalls = new CallObj[allocated];
			System.arraycopy(calls, 0, newCalls, 0, length);
			calls = newCalls;
		}
		CallObj newObj = new CallObj();
		newObj.call = call;
		newObj.argv = argv;
		newObj.tls  = tls;
		newObj.name = name;
		if (call instanceof LocalStorageProvider) {
			newObj.ls = ((LocalStorageProvider)call).newLocalStorage();
		}
		calls[size] = newObj;
		size++;
	}

	public void pop() {
		--size;
		calls[size] = null;
	}

	public int size() {
		return size;
	}

	public boolean isCalled() {
		// After pushMain and one push, size 2 minus main 1 gives true; without pushMain any frame
		// counts.
		return size - main > 0;
	}

	public Object peekCall() {
		if (size > 0) {
			return calls[size - 1].call;
		}
		return null;
	}
	public String peekName() {
		if (size > 0) {
			return calls[size - 1].name;
		}
		return null;
	}
	public Object[] peekArgv() {
		if (size > 0) {
			return calls[size - 1].argv;
		}
		return null;
	}

	public Object callAt(int i) {
		return calls[i].call;
	}
	public Object[] argvAt(int i) {
		return calls[i].argv;
	}
	public Object localStorageAt(int i) {
		return calls[i].ls;
	}
	public Object threadLocalStorageAt(int i) {
		return calls[i].tls;
	}
	public int searchCall(Object call) {
		// Matching is by identity and starts at the bottom, so the oldest frame holding the object
		// wins; -1 means there is none.
		for (int i = 0; i < size; i++) {
			if (calls[i].call == call) {
				return i;
			}
		}
		return -1;
	}
}
