package com.veltera.rts;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The runtime's environments: maps Class to Object standing in for static data, one per run unit.
 * A thread shares the environment of the thread that created it, unless duplicateEnv gave it a
 * copy of its creator's map (the copy holds the same objects; what the thread adds stays its own).
 */
public class VelteraSystem {
	private static final InheritableThreadLocal<Hashtable<Class, Object>> shared =
		new InheritableThreadLocal<Hashtable<Class, Object>>() {
			@Override
			protected Hashtable<Class, Object> initialValue() {
				return new Hashtable<Class, Object>();
			}
		};
	/** thread -> {own copy, map it was copied from} */
	private static final Map<Thread, Hashtable[]> envs = new WeakHashMap<Thread, Hashtable[]>();
	private static final Set<String> loaded = new HashSet<String>();

	private static Hashtable<Class, Object> env(Thread t) {
		synchronized (envs) {
			Hashtable[] e = envs.get(t);
			if (e != null)
				return e[0];
		}
		return t == Thread.currentThread() ? shared.get() : null;
	}

	public static Object get(Class key) {
		return env(Thread.currentThread()).get(key);
	}

	/** A null value removes the key. */
	public static void set(Class key, Object value) {
		if (value == null)
			env(Thread.currentThread()).remove(key);
		else
			env(Thread.currentThread()).put(key, value);
	}

	/** Reads the environment of thread t; null when t has none that can be seen from here. */
	public static Object getIfExists(Class key, Thread t) {
		Hashtable<Class, Object> e = env(t);
		return e == null ? null : e.get(key);
	}

	/** Gives thread t a copy of the current thread's environment. */
	public static void duplicateEnv(Thread t) {
		Hashtable<Class, Object> src = env(Thread.currentThread());
		synchronized (envs) {
			envs.put(t, new Hashtable[] {new Hashtable<Class, Object>(src), src});
		}
	}

	/**
	 * Drops the environment of thread t. For a copy made by duplicateEnv, the Finalizable objects
	 * the thread added are finalized; a shared environment is only left by the current thread.
	 */
	public static void destroyEnv(Thread t) {
		Hashtable[] e;
		synchronized (envs) {
			e = envs.remove(t);
		}
		if (e != null) {
			for (Object o : e[0].values())
				if (o instanceof Finalizable && !e[1].containsValue(o))
					((Finalizable) o).myFinalize();
		} else if (t == Thread.currentThread()) {
			shared.remove();
		}
	}

	/** Application-server mode; this runtime runs programs locally. */
	public static boolean isAS() {
		return false;
	}

	public static void setLoaded(Class cls) {
		synchronized (loaded) {
			loaded.add(cls.getName());
		}
	}

	public static boolean isLoadedClass(String name) {
		synchronized (loaded) {
			return loaded.contains(name);
		}
	}
}
