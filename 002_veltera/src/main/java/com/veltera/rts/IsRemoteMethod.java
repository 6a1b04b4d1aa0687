package com.veltera.rts;

/**
 * A static method call run by a server.
 */
public interface IsRemoteMethod {
	Object invoke();
}
