package com.veltera.rts;

import com.veltera.io.BaseFile;
import java.util.Stack;

/**
 * The part of FactoryData that belongs to one thread: its called programs and its stack of
 * active calls.
 */
public class ThreadDependingData {
	public final CallManager calls = new CallManager();
	public final CallBiStack activeCalls = new CallBiStack();
	public String errorProc, exitProc;
	public Stack<Object> methodLs, methodTls;
	public BaseFile lastUsedFile;
	public long pidLock;
}
