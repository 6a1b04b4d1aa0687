package com.veltera.rts;

import com.veltera.gui.ServerCall;

/**
 * Makes the proxies of server programs and methods for RemoteConnections.
 */
public interface IsRemoteFactory {
	IsRemoteMethod getIsRemoteMethod(ServerCall serverCall, String className, String methodName,
			String signature, Object[] parameters);

	IsRemote getIsRemote(ServerCall serverCall, String callName, boolean isCp);
}
