/*
 * Reads a debugger command line token by token: commands resolve to int codes, a marker saves a
 * position to rewind to, and tokens can be pushed back.
 */
package com.veltera.interfaces.debugger;

import com.veltera.debugger.DebuggerException;

/**
 * Token manager of the debugger's command line.
 */
public interface IDebugTM {
	int getCommand() throws DebuggerException;

	int getCommand(String token) throws DebuggerException;

	IDebugTMMarker setMarker();

	void rewindToMarker(IDebugTMMarker mk);

	String getAllToken();

	void ungetAllToken();

	void ungetToken();

	String getTokenAndComma();

	String getToken();

	int countAllTokens();

	int countTokens();
}
