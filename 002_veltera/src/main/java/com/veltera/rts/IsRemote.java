package com.veltera.rts;

import java.io.IOException;

/**
 * A program run by a server.
 */
public interface IsRemote extends VelteraCall {
	void cancel();

	String getName();

	Object call(String name, Object[] argv, boolean isNew) throws IOException;
}
