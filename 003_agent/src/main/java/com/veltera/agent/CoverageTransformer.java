/*
 * Forwards each class being loaded to the coverage engine's own transformer. That transformer is
 * obtained through Agent.getCoverageTransformer, using the class's loader and the options parsed
 * by Agent.premain; returning null leaves the class bytes unchanged.
 */
package com.veltera.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class CoverageTransformer implements ClassFileTransformer {

	private File htmlDir, xmlFile;
	/**
	 * These settings are kept exactly as given, possibly null, and passed unchanged to the engine
	 * on every transform call.
	 */
	private String includes, excludes, sessionName, append, sourceFiles, classFiles;

	public CoverageTransformer(String sessionName, File htmlDir, File xmlFile, String includes, String excludes, String append, String sourceFiles, String classFiles) {
		this.htmlDir = htmlDir;
		this.xmlFile = xmlFile;
		this.includes = includes;
		this.excludes = excludes;
		this.sessionName = sessionName;
		this.append = append;
		this.sourceFiles = sourceFiles;
		this.classFiles = classFiles;
	}

	/**
	 * Delegates to the transformer of the coverage engine loaded through the
	 * class's own loader; classes of the bootstrap and platform loaders are left unchanged.
	 */
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
			throws IllegalClassFormatException {

		// A null loader means the bootstrap loader, so bootstrap and platform classes are skipped.
		if (loader!=null && loader!=ClassLoader.getPlatformClassLoader()) {
			ClassFileTransformer t=Agent.getCoverageTransformer(loader, sessionName, htmlDir, xmlFile, includes, excludes, append, sourceFiles, classFiles);
			// Null means the engine could not be loaded or set up through this loader; the error
			// is already printed.
			if (t!=null) {
				return t.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
			}
		}

		return null;
	}
}
