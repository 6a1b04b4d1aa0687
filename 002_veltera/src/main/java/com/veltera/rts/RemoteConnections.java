package com.veltera.rts;

import java.io.IOException;

/**
 * Remote connections; this implementation manages none.
 */
public class RemoteConnections
{
	/**
	 * Constructor.
	 * 
	 * @param factory
	 *            A IsRemoteFactory class used to create the remote connections
	 */
	public RemoteConnections(IsRemoteFactory factory) {
		super();
	}

	/**
	 * Loads the remote informations; does nothing here.
	 */
	public void load() {
	}

	/**
	 * Gets count of managed connections
	 * 
	 * @return Count of connections, always 0
	 */
	public int getConnectionCount() {
		return 0;
	}

	/**
	 * Gets one of the remote connections.
	 * 
	 * @param idx
	 *            Index of the connection
	 * @param callName
	 *            The name of the object used to identifies the connection
	 * @return always null
	 */
	public IsRemote getIsRemote(int idx, String callName)
			throws IOException, ArrayIndexOutOfBoundsException
	{
		return null;
	}

	/**
	 * Gets the url name of a connection.
	 * 
	 * @param idx
	 *            Index of the connection
	 * @return always null
	 */
	public String getRemoteURL(int idx) {
		return null;
	}

	/**
	 * Disconnect from all connections; does nothing here.
	 */
	public void disconnectAll() {
	}
}
