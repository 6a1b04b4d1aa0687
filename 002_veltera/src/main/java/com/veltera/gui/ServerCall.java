package com.veltera.gui;

import java.io.IOException;

/**
 * The channel to the side that runs programs for this one. call answers the arguments' new values
 * followed by the return value or a Throwable; callStaticMethod answers {value, error}.
 */
public interface ServerCall {
	Object[] call(String name, Object[] argv, boolean isNew, boolean isCp) throws IOException;

	void cancel(String name, boolean isCp) throws IOException;

	void cancelAll(boolean isCp) throws IOException;

	Object[] callStaticMethod(String className, String methodName, String signature,
			Object[] parameters) throws IOException;
}
