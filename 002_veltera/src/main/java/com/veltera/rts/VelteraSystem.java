package com.veltera.rts;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The runtime's environments: maps Class to Object standing in for static data, one per run unit.
 * A thread works in the environment of the thread that created it (or that duplicateEnv gave it);
 * a thread that leaves its environment (destroyEnv) gets a new one on its next use.
 */
public class VelteraSystem {
	private static final class Env {
		final Hashtable<Class, Object> map = new Hashtable<Class, Object>();
		final Thread owner = Thread.currentThread();
	}

	private static final InheritableThreadLocal<Env> inherited = new InheritableThreadLocal<Env>() {
		@Override
		protected Env initialValue() {
			return new Env();
		}
	};
	private static final Map<Thread, Env> given = new WeakHashMap<Thread, Env>();
	private static final Set<String> loaded = new HashSet<String>();

	private static Env env(Thread t) {
		synchronized (given) {
			Env e = given.get(t);
			if (e != null)
				return e;
		}
		return t == Thread.currentThread() ? inherited.get() : null;
	}

	public static Object get(Class key) {
		return env(Thread.currentThread()).map.get(key);
	}

	/** A null value removes the key. */
	public static void set(Class key, Object value) {
		if (value == null)
			env(Thread.currentThread()).map.remove(key);
		else
			env(Thread.currentThread()).map.put(key, value);
	}

	/** Reads the environment of thread t; null when t has none that can be seen from here. */
	public static Object getIfExists(Class key, Thread t) {
		Env e = env(t);
		return e == null ? null : e.map.get(key);
	}

	/** Thread t (not started yet) is to work in the current thread's environment. */
	public static void duplicateEnv(Thread t) {
		Env e = env(Thread.currentThread());
		synchronized (given) {
			given.put(t, e);
		}
	}

	/**
	 * Thread t leaves its environment (t must be the current thread unless duplicateEnv gave it
	 * one). When t made that environment, the environment ends: its Finalizable objects are
	 * finalized.
	 */
	public static void destroyEnv(Thread t) {
		Env e;
		synchronized (given) {
			e = given.remove(t);
		}
		if (e == null && t == Thread.currentThread()) {
			e = inherited.get();
			inherited.remove();
		}
		if (e != null && e.owner == t)
			for (Object o : e.map.values())
				if (o instanceof Finalizable)
					((Finalizable) o).myFinalize();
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
