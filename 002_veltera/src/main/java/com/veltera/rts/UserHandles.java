package com.veltera.rts;

/**
 * The handles that programs hold (threads, cursors, ...), shared by the whole process.
 */
public class UserHandles {
	private static final HandlesManager handles = new HandlesManager(64);

	public static int ssetId(Object obj) {
		return handles.newHandle(obj);
	}

	public static Object getId(int id) {
		return handles.getObject(id);
	}

	public static void free(int id) {
		handles.removeHandle(id);
	}
}
