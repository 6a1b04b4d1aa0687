package com.veltera.rts;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * Loads the called programs from the code prefix (a path list of directories and jars).
 * A name with a path part ("dir/PROG") is loaded from that directory, taken relative to each
 * code prefix entry when applyCodePath is set.
 */
public class CallLoader extends URLClassLoader {
	private final String[] paths;
	private final boolean applyCodePath;
	private final Hashtable<String, URLClassLoader> dirLoaders = new Hashtable<String, URLClassLoader>();

	public CallLoader(String[] paths, boolean applyCodePath, ClassLoader parent) {
		super(toURLs(paths, null), parent);
		this.paths = paths;
		this.applyCodePath = applyCodePath;
	}

	private static URL[] toURLs(String[] paths, String dir) {
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			String p = dir == null ? paths[i] : paths[i] + "/" + dir;
			try {
				urls[i] = new File(p).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new VelteraRuntimeException(e);
			}
		}
		return urls;
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
		if (i < 0)
			return super.loadClass(name);
		String dir = name.substring(0, i);
		URLClassLoader ld = dirLoaders.get(dir);
		if (ld == null)
			dirLoaders.put(dir, ld = new URLClassLoader(applyCodePath ? toURLs(paths, dir)
				: toURLs(new String[] {dir}, null), getParent()));
		return ld.loadClass(name.substring(i + 1));
	}
}
