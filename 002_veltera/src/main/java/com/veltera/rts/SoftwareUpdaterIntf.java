package com.veltera.rts;

import java.util.Properties;

/**
 * The software updater, loaded by name (com.veltera.updater.SoftwareUpdater).
 */
public interface SoftwareUpdaterIntf {
	String findPropertiesFileName() throws Exception;

	void setConnectionTimeout(int millis);

	void setLocalProperties(Properties props);

	/** The runtime calls start(null, null, false, false). */
	void start(String site, String version, boolean interactive, boolean runMainClass) throws Exception;

	void cleanDirectories() throws Exception;

	int getSuccessfulUpdateCount();

	void runMainClass(String mainClass, String[] args) throws Exception;
}
