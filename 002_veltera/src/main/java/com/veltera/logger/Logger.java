package com.veltera.logger;

import java.io.IOException;

/** A trace log; LoggerFactory builds the class named by .logclass (default Java14Logger). */
public interface Logger {
	void info(String msg);
	/** null closes the current file */
	void setFileName(String name) throws IOException;
	/** logLen &gt; 0 rotates over count files of logLen bytes */
	void setFileName(String name, int logLen, int count, boolean append) throws IOException;
	String getFileName();
	void close();
}
