/*
 * Forwards each class being loaded to the profiler's own transformer, obtained through
 * Agent.getProfilerTransformer with the class's loader and the options parsed by Agent.premain.
 */
package com.veltera.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class ProfilerTransformer implements ClassFileTransformer {

	private File htmlDir, xmlFile, txtFile;
	/**
	 * Include and exclude class patterns from the agent arguments; either may be null and is
	 * handed to the profiler on each call.
	 */
	private final String includes, excludes;

    public ProfilerTransformer(File htmlDir, File xmlFile, File txtFile, String includes, String excludes) {
        this.htmlDir   = htmlDir;
        this.xmlFile   = xmlFile;
        this.txtFile   = txtFile;
        this.includes  = includes;
        this.excludes  = excludes;
    }
	
	/**
	 * Delegates to the transformer of the profiler loaded through the
	 * class's own loader; classes of the bootstrap and platform loaders are left unchanged.
	 */
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
			throws IllegalClassFormatException {

		// A null loader means the bootstrap loader; those classes and platform classes keep their
		// bytes.
		if (loader!=null && loader!=ClassLoader.getPlatformClassLoader()) {
			ClassFileTransformer t=Agent.getProfilerTransformer(loader, htmlDir, xmlFile, txtFile, includes, excludes);
			// Null means the profiler could not be loaded or set up through this loader; the class
			// then stays as loaded.
			if (t!=null) {
				return t.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
			}
		}

		return null;
	}
}
