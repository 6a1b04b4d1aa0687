package com.veltera.rts;

import com.veltera.gui.ServerCall;
import com.veltera.io.CobolFile;
import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.so.DynamicCall;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

/**
 * The state of Factory for one VelteraSystem environment (run unit), shared by its threads;
 * what belongs to a single thread is in its ThreadDependingData.
 */
public class FactoryData {
	public Factory xArgs = new Factory();
	public RemoteConnections remoteConns;
	public boolean closeOnExit, decimalPointIsComma;
	public char currencyChar = '$';
	/** null: recursion data is global (no per-level copies of the programs) */
	public Hashtable recurCallList;
	public Hashtable externVars = new Hashtable(), sharedMem = new Hashtable();
	public Hashtable extFiles = new Hashtable();
	public Hashtable<String, CallType> callsTypes = new Hashtable<String, CallType>();
	public CallHandler callHandler;
	public Logger log = LoggerFactory.get(LoggerFactory.TR_C_STACK);
	public boolean traceLib = LoggerFactory.get(LoggerFactory.TR_LIB_STACK) != null;
	public LinkedList<Monitor> monitorList = new LinkedList<Monitor>();
	public ServerCall clientCall;
	public String envName, envValue;
	public ResourceBundle systemResource, resource;
	public Hashtable automatedActionTable = new Hashtable();
	/** the shared libraries that CALL loaded (DynamicCall.openAndLoad) */
	public final List<DynamicCall> libraries = new ArrayList<DynamicCall>();

	private final Map<Thread, ThreadDependingData> tdds =
		Collections.synchronizedMap(new WeakHashMap<Thread, ThreadDependingData>());
	private CallLoader loader;
	private String loaderPrefix;
	private boolean loaderApply;

	/** The data of the current thread, made on first use. */
	public ThreadDependingData getTdd() {
		Thread t = Thread.currentThread();
		synchronized (tdds) {
			ThreadDependingData tdd = tdds.get(t);
			if (tdd == null)
				tdds.put(t, tdd = new ThreadDependingData());
			return tdd;
		}
	}

	public void addThreadDependingData(Thread t) {
		tdds.put(t, new ThreadDependingData());
	}

	public void removeThreadDependingData(Thread t) {
		tdds.remove(t);
	}

	/** null when there is no code prefix: the programs come from the class path. */
	public synchronized CallLoader getCallLoader(String codePrefix, boolean applyCodePath) {
		if (codePrefix == null || codePrefix.trim().length() == 0)
			return null;
		if (loader == null || !codePrefix.equals(loaderPrefix) || applyCodePath != loaderApply) {
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			loader = new CallLoader(RtsUtil.getPathList(codePrefix), applyCodePath,
				parent != null ? parent : FactoryData.class.getClassLoader());
			loaderPrefix = codePrefix;
			loaderApply = applyCodePath;
		}
		return loader;
	}

	/** Makes the CALL/CANCEL hook handler from its class name. */
	public void createCallHandler(String className, String codePrefix, boolean applyCodePath) {
		try {
			CallLoader ld = getCallLoader(codePrefix, applyCodePath);
			Class cls = ld == null ? Factory.classForName(className) : ld.loadClass(className);
			callHandler = (CallHandler) cls.newInstance();
		} catch (Exception e) {
			throw new VelteraRuntimeException(e);
		}
	}

	/** Closes the EXTERNAL files still open. */
	public void closeExtFiles() {
		for (Object o : extFiles.values()) {
			CobolFile f = (CobolFile) o;
			if (f.isOpen())
				f.close();
		}
	}

	/** Runtime messages: to the trace when there is one, else to stderr. */
	public void log(String s) {
		if (log != null)
			log.info(s);
		else
			System.err.println(s);
	}
}
