/*
 * Runs COBOL-style program control and inter-thread messaging on top of per-thread FactoryData
 * obtained through getd: it resolves and instantiates called programs, starts them on new threads
 * or new run units, chains to new run units, exchanges messages between Monitor objects, and tears
 * a run unit down on STOP RUN. The thread and run launchers validate the target on the caller's
 * thread first, so a load failure is thrown at once. They then start a Monitor or CallRun whose
 * launch calls Factory.call and copies the result into the Return variable. Small helpers for
 * trimming, hashing and print positioning follow.
 */
package com.veltera.rts;
import com.veltera.interfaces.debugger.IDebuggerExtension2;
import com.veltera.io.CobolFile;
import com.veltera.java.VelteRa;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class Factory
		implements RuntimeErrorsNumbers, Serializable {
	public String[]				gArgs;

	/**
	 * The monitor list is locked during removal because other threads read and change it, for
	 * example the copies taken through toArray elsewhere in this class.
	 */
	static void removeMonitor(Monitor mon, Thread t) {
		FactoryData f = getd(true);
		LinkedList monList = f.monitorList;
		synchronized (monList) {
			monList.remove(mon);
		}
		f.removeThreadDependingData(t);
	}

	/**
	 * Looks up the prepared name as com.veltera.lib.<name> first, then through the CallLoader if
	 * one exists, else through classForName. A class that is not an VelteraCall raises error 16,
	 * and the message includes the jar or directory the class came from. A missing class raises
	 * CallOverflowException. With ni false the method only validates and returns null; with ni
	 * true it returns a new instance made by the no-argument constructor.
	 */
	public static VelteraCall checkCallThread(final String origName, final boolean ni) {
		String name = prepareCallName(origName);
		Class<?> call = null;
		FactoryData f = getd(true);
		try {
			try {
				call = classForName("com.veltera.lib." + name);
			} catch (ClassNotFoundException ex) {
				CallLoader ld;
				if ((ld = getLoader()) == null)
					call = classForName(name);
				else
					call = ld.loadClass(name);
			}
			if (!VelteraCall.class.isAssignableFrom(call)) {
				String fName = name + " (" + call.getProtectionDomain().getCodeSource().getLocation().getPath() + ")";
				VelteraRuntimeException ex = new VelteraRuntimeException(16, fName);
				if (f.log != null)
					f.log.info("CALL '" + name + "' FAILED (" + ex + ")");
				// This exception is thrown outside the inner catch, and the outer catch only
				// handles ClassNotFoundException, so it reaches the caller unchanged.
				throw ex;
			}
		} catch (ClassNotFoundException ex) {
			if (f.log != null)
				f.log.info("CALL THREAD '" + name + "' FAILED (" + ex + ")");
			throw new CallOverflowException(name, ex);
		}
		if (ni) {
			try {
				return (VelteraCall) call.newInstance();
			} catch (InstantiationException ex) {
				if (f.log != null)
					f.log.info("CALL THREAD '" + name + "' FAILED (" + ex + ")");
				throw new VelteraRuntimeException(16, name + " (" + ex + ")");
			} catch (IllegalAccessException ex) {
				if (f.log != null)
					f.log.info("CALL THREAD '" + name + "' FAILED (" + ex + ")");
				throw new VelteraRuntimeException(16, name + " (" + ex + ")");
			}
		}
		return null;
	}

	/**
	 * The thread's own result is discarded; the statement itself always yields the numeric literal
	 * 0.
	 */
	public static Object callThread(NumericVar handle, String origName, VelteraCall prg, Object[] argv) {
		callThread(handle, origName, prg, argv, null, null);
		return getNumLiteral(0, 1, 0, false);
	}

	public static void callThread(NumericVar handle, final String origName, final VelteraCall prg, final Object[] argv, final CobolVar Return) {
		callThread(handle, origName, prg, argv, Return, null);
	}

	/**
	 * The caller's top call and arguments are read here, on the calling thread, so that the new
	 * thread's activeCalls stack starts from the same frame. When the caller has none, a fresh
	 * VelteRa is pushed instead.
	 */
	public static void callThread(NumericVar handle, final String origName, final VelteraCall prg, final Object[] argv, final CobolVar Return, final MonitorNotifier notifier) {
		ThreadDependingData tdd = getd(true).getTdd();
		final Object call = tdd.activeCalls.peekCall();
		final Object[] args = tdd.activeCalls.peekArgv();
		checkCallThread(origName, false);

		new Monitor(handle, getCurrentMonitor()) {
			@Override
			public void launch() {
				if (notifier != null)
					notifier.startThread();

				// This push is balanced by activeCallsPop in the finally block, so the stack stays
				// consistent even when the call throws.
				Factory.activeCallsPush(call != null ? call : new VelteRa(), args);
				try {
					Object o = Factory.call(origName, prg, argv, false);
					if (Return != null)
						if (o instanceof CobolVar)
							Return.setValue((CobolVar) o);
						else
							Return.set(o);
				} finally {
					Factory.activeCallsPop();
					if (notifier != null)
						notifier.endThread();
					Thread t = Thread.currentThread();
					// getIfExists is used rather than getd because this thread's data may already
					// have been discarded, and it must not be recreated during cleanup.
					FactoryData f = (FactoryData) VelteraSystem.getIfExists(FactoryData.class, t);
					if (f != null && f.recurCallList != null)
						Factory.removeAllCalls(f);
				}
			}
		}.start();
	}

	public static Object callRun(String origName, VelteraCall prg, Object[] argv) {
		callRun(origName, prg, argv, null, null);
		return getNumLiteral(0, 1, 0, false);
	}

	public static void callRun(final String origName, final VelteraCall prg, final Object[] argv, final CobolVar Return) {
		callRun(origName, prg, argv, Return, null);
	}

	/**
	 * Starts a separate run unit that shares the caller's FactoryData f. The new thread registers
	 * its thread-depending data before calling. In the finally block it removes that data and
	 * calls stopRun(0, false), which finalizes the run unit's programs without exiting the JVM.
	 */
	public static void callRun(final String origName, final VelteraCall prg, final Object[] argv, final CobolVar Return, final MonitorNotifier notifier) {
		final FactoryData f = getd(true);
		checkCallThread(origName, false);

		new CallRun(f.xArgs.gArgs) {
			@Override
			public void launch() {
				if (notifier != null)
					notifier.startThread();
				Thread t = Thread.currentThread();
				f.addThreadDependingData(t);
				try {
					Object o = Factory.call(origName, prg, argv, true);
					if (Return != null)
						if (o instanceof CobolVar)
							Return.setValue((CobolVar) o);
						else
							Return.set(o);
				} finally {
					f.removeThreadDependingData(t);
					Factory.stopRun(0, false);
					if (notifier != null)
						notifier.endThread();
				}
			}
		}.start();
	}

	public static Object clientCallThread(NumericVar handle, String origName, Object[] argv) {
		clientCallThread(handle, origName, argv, null, null);
		return getNumLiteral(0, 1, 0, false);
	}

	public static void clientCallThread(NumericVar handle, final String origName, final Object[] argv, final CobolVar Return) {
		clientCallThread(handle, origName, argv, Return, null);
	}

	/**
	 * Hands the call to clientCall on a new Monitor. Unlike callThread, it does no local
	 * resolution or validation first.
	 */
	public static void clientCallThread(NumericVar handle, final String origName, final Object[] argv, final CobolVar Return, final MonitorNotifier notifier) {
		new Monitor(handle, getCurrentMonitor()) {
			@Override
			public void launch() {
				if (notifier != null)
					notifier.startThread();
				Object o = Factory.clientCall(origName, argv, true);
				if (Return != null)
					if (o instanceof CobolVar)
						Return.setValue((CobolVar) o);
					else
						Return.set(o);
				if (notifier != null)
					notifier.endThread();
			}
		}.start();
	}

	public static Object clientCallRun(String origName, Object[] argv) {
		clientCallRun(origName, argv, null, null);
		return getNumLiteral(0, 1, 0, false);
	}

	public static void clientCallRun(final String origName, final Object[] argv, final CobolVar Return) {
		clientCallRun(origName, argv, Return, null);
	}

	/**
	 * Like callRun, but it runs clientCall and skips both the up-front checkCallThread and the
	 * closing stopRun.
	 */
	public static void clientCallRun(final String origName, final Object[] argv, final CobolVar Return, final MonitorNotifier notifier) {
		final FactoryData f = getd(true);
		new CallRun(f.xArgs.gArgs) {
			@Override
			public void launch() {
				if (notifier != null)
					notifier.startThread();
				Thread t = Thread.currentThread();
				f.addThreadDependingData(t);
				try {
					Object o = Factory.clientCall(origName, argv, true);
					if (Return != null)
						if (o instanceof CobolVar)
							Return.setValue((CobolVar) o);
						else
							Return.set(o);
				} finally {
					f.removeThreadDependingData(t);
					if (notifier != null)
						notifier.endThread();
				}
			}
		}.start();
	}

	/**
	 * Never returns normally: success ends in NewRunUnitException, which carries the new program
	 * and its arguments to whatever handles run-unit switches. The old external and shared-memory
	 * tables are saved first and restored if resolution fails, so a failed CALL PROGRAM leaves the
	 * current run unit intact.
	 */
	public static Object callProgram(String origName, VelteraCall prg, Object[] argv) {
		VelteraCall call = null;
		FactoryData f = getd(true);
		Hashtable externVars = f.externVars;
		Hashtable sharedMem = f.sharedMem;
		try {
			f.externVars = new Hashtable();
			f.sharedMem = new Hashtable();
			call = checkCallThread(origName, true);
			removeAllCalls(f);
		} catch (RuntimeException ex) {
			f.externVars = externVars;
			f.sharedMem = sharedMem;
			throw ex;
		}
		throw new NewRunUnitException(call, argv);
	}

	public static Object chainProgram(String origName, Object[] argv) {
		VelteraCall call = null;
		FactoryData f = getd(true);
		Hashtable externVars = f.externVars;
		Hashtable sharedMem = f.sharedMem;
		// External files are closed before the try block and are not reopened if resolution then
		// fails.
		f.closeExtFiles();
		try {
			f.externVars = new Hashtable();
			f.sharedMem = new Hashtable();
			call = checkCallThread(origName, true);
			removeAllCalls(f);
		} catch (RuntimeException ex) {
			f.externVars = externVars;
			f.sharedMem = sharedMem;
			throw ex;
		}
		// The running program, the top of activeCalls, is finalized before control leaves it. A
		// LeveledRecursiveCall has all of its recursion levels finalized.
		VelteraCall me = (VelteraCall) f.getTdd().activeCalls.peekCall();
		if (me instanceof LeveledRecursiveCall)
			((LeveledRecursiveCall) me).forceAllFinalize();
		else
			((VelteraCall) me).finalize();
		throw new NewRunUnitException(call, argv);
	}

	/**
	 * Chooses targets in one of three ways. With a handle, only that monitor receives the message,
	 * and an unknown id is silently skipped. With last set, the most recent monitor receives it,
	 * or ThreadException 10 is raised when there is none. Otherwise the message is broadcast to
	 * every monitor except the sender.
	 */
	public static void send(NumericVar handle, CobolVar msg, boolean last) {
		Monitor from = getCurrentMonitor();
		Monitor to = null;
		if (handle != null) {
			try {
				to = getMonitorById(handle.toint());
				if (to != null)
					from.send(to, msg);
			} catch (ClassCastException e) {
				// A ClassCastException while resolving the handle is reported as error 9 with the
				// handle's name.
				throw new VelteraRuntimeException(9, handle.getName());
			}
		} else if (last) {
			to = from.getLastMonitor();
			if (to == null)
				throw new ThreadException(10);
			from.send(to, msg);
		} else {
			Object[] monList = getMonitors();
			for (int i = 0; i < monList.length; i++) {
				if ((to = (Monitor) monList[i]) != from)
					from.send(to, msg);
			}
		}
	}

	/**
	 * The source id stays 0 when neither a handle nor a last monitor is available, and 0 is what
	 * Monitor.receive gets. The timeout is scaled by 10 before the call (5 becomes 50), and -1 is
	 * passed when there is no timeout. A received size larger than msg sets the status to code 4
	 * instead of 0. On failure the status is filled in before the exception is rethrown.
	 */
	public static void receive(NumericVar handle, CobolVar msg, boolean last, CobolVar timeout, NumericVar thread, CobolVar size, CobolVar status) throws ThreadException {
		Monitor to = getCurrentMonitor();
		int from = 0;
		if (handle != null)
			from = handle.toint();
		else if (last) {
			Monitor lm = to.getLastMonitor();
			if (lm != null)
				from = lm.getId();
			else
				from = 0;
		}
		try {
			if (thread != null)
				thread.set(from);
			int sz;
			if (timeout != null)
				sz = to.receive(from, msg, timeout.tolong() * 10);
			else
				sz = to.receive(from, msg, -1L);
			if (size != null)
				size.set(sz);
			if (status != null) {
				if (sz > msg.length())
					status.set(ThreadException.getCode(4));
				else
					status.set(ThreadException.getCode(0));
			}
		} catch (ThreadException e) {
			if (status != null)
				status.set(e.getCode());
			throw e;
		}
	}

	/**
	 * The priority is clamped to Java's thread priority range 1 to 10: 15 becomes 10 and 0 becomes
	 * 1. A handle that matches no monitor raises ThreadException 10.
	 */
	public static void setPriority(NumericVar handle, CobolVar priority) {
		Monitor mon;
		if (handle != null)
			mon = getMonitorById(handle.toint());
		else
			mon = getCurrentMonitor();
		if (mon == null) {
			throw new ThreadException(10);
		}
		int prio = priority.toint();
		if (prio > 10)
			prio = 10;
		else if (prio < 1)
			prio = 1;
		mon.setPriority(prio);
	}

	public static void receiveAll(CobolVar msg, NumericVar thread, CobolVar size, CobolVar status) throws ThreadException {
		Monitor to = getCurrentMonitor();
		try {
			int sz = to.receiveAll(msg, thread);
			if (size != null)
				size.set(sz);
			if (status != null) {
				if (sz > msg.length())
					status.set(ThreadException.getCode(4));
				else
					status.set(ThreadException.getCode(0));
			}
		} catch (ThreadException e) {
			ThreadException e1 = e;
			// When this thread is the only monitor, error 99 is reported as error 10 instead.
			if (e1.getNum() == 99 && getMonitorsCount() == 1)
				e1 = new ThreadException(10);
			if (status != null)
				status.set(e1.getCode());
			throw e1;
		}
	}

	/**
	 * Resolves the target and scales the timeout the same way receive does. Success always sets
	 * the status to code 0, whatever size is returned.
	 */
	public static void waitEnd(NumericVar handle, boolean last, CobolVar timeout, NumericVar thread, CobolVar size, CobolVar status) throws ThreadException {
		Monitor to = getCurrentMonitor();
		int from = 0;
		if (handle != null)
			from = handle.toint();
		else if (last) {
			Monitor lm = to.getLastMonitor();
			if (lm != null)
				from = lm.getId();
			else
				from = 0;
		}
		try {
			if (thread != null)
				thread.set(from);
			int sz;
			if (timeout != null)
				sz = to.waitEnd(from, timeout.tolong() * 10);
			else
				sz = to.waitEnd(from, -1L);
			if (size != null)
				size.set(sz);
			if (status != null)
				status.set(ThreadException.getCode(0));
		} catch (ThreadException e) {
			if (status != null)
				status.set(e.getCode());
			throw e;
		}
	}

	public static int getMonitorsCount() {
		return getMonitors().length;
	}

	/**
	 * Scans every monitor and stops at the first whose isThread accepts the current thread.
	 */
	public static com.veltera.rts.Monitor getCurrentMonitor() {
		Monitor Return = null;
		Object[] monList = getMonitors();
		Thread ct = Thread.currentThread();
		for (int i = 0; i < monList.length; i++)
			if ((Return = (Monitor) monList[i]).isThread(ct))
				break;
		return Return;
	}

	/**
	 * Works for any thread, not only the current one, and reads its FactoryData through
	 * getIfExists, so it returns null instead of creating data when none exists.
	 */
	public static com.veltera.rts.Monitor getMonitorIfExists(Thread ct) {
		Monitor Return = null;
		FactoryData f = (FactoryData) VelteraSystem.getIfExists(FactoryData.class, ct);
		if (f != null && f.monitorList != null) {
			Object[] monList = f.monitorList.toArray();
			for (int i = 0; i < monList.length; i++)
				if ((Return = (Monitor) monList[i]) != null && Return.isThread(ct))
					break;
		}
		return Return;
	}

	public static com.veltera.rts.Monitor getMainMonitor() {
		return getCurrentMonitor().getMainMonitor();
	}

	/**
	 * 0 stands for "no monitor" when the current thread has none.
	 */
	public static int getCurrentThreadId() {
		Monitor mon = getCurrentMonitor();
		return mon == null ? 0 : mon.getId();
	}

	/**
	 * Finalizes without exiting the JVM, then removes the whole environment of this thread.
	 */
	public static void stopExtThread() {
		Thread ct = Thread.currentThread();
		stopRun(0, false);
		VelteraSystem.destroyEnv(ct);
	}

	public static void stopRun() {
		stopRun(0);
	}

	public static void stopRun(int xCode) {
		stopRun(xCode, true);
	}

	/**
	 * Runs in a fixed order. First it waits for background print monitors, except one running on
	 * this very thread, which would wait on itself. Then it runs the pending exit procedure once
	 * and finalizes every registered program. External files are closed and the current monitor is
	 * finalized only after that. The JVM exit happens only if exit was requested, the environment
	 * type allows it, and no CallRun or NoExit is registered.
	 */
	public static void stopRun(int xCode, boolean exit) {
		Thread t = Thread.currentThread();

		ThreadGroup tg = t.getThreadGroup();
		FactoryData f = getd(false);
		if (f != null) {
			Object[] monList = f.monitorList.toArray();
			for (int i = 0; i < monList.length; i++)
				if (monList[i] instanceof PrintBackgroundMonitor) {
					PrintBackgroundMonitor pbm = (PrintBackgroundMonitor) monList[i];
					if (Thread.currentThread() != pbm.getThread())
						pbm.waitFor();
				}
			ThreadDependingData tdd = f.getTdd();
			CallManager calls = tdd.calls;
			if (tdd.exitProc != null) {
				String c = tdd.exitProc;
				// The exit procedure is cleared before it is called, so a stopRun reached from
				// inside it does not run it again.
				tdd.exitProc = null;
				call(c, null, null);
			}
			synchronized (calls) {
				// iterate over a snapshot of the keys while finalizing programs
				for (Object k : calls.keySet().toArray()) {
					Object call = calls.get((String) k);
					if (call instanceof LeveledRecursiveCall)
						((LeveledRecursiveCall) call).forceAllFinalize();
					else if (call instanceof VelteraCall) {
						((VelteraCall) call).finalize();
					}
				}
				calls.clear();
			}
			f.closeExtFiles();
			getCurrentMonitor().finalize();
		}

		// Checking isLoadedClass avoids loading EsqlRuntime just to shut it down.
		if (VelteraSystem.isLoadedClass("com.veltera.rts.EsqlRuntime"))
			EsqlRuntime.stopRun(t);

		RuntimeInfo ri = (RuntimeInfo) VelteraSystem.get(RuntimeInfo.class);
		if (ri != null)
			switch (ri.getRuntimeEnvironmentType()) {
			// These environment types never exit the JVM, whatever the caller asked for.
			case WD2:
			case MOBILE:
			case J2EE:
				exit = false;
				break;
			default:
				break;
			}
		// For an AsKill thread group the log is left open and the group is killed with the exit
		// code instead of calling System.exit.
		boolean isAsKill = tg instanceof AsKill;
		if (!isAsKill)
			LoggerFactory.closeLog();
		if (exit && VelteraSystem.get(CallRun.class) == null
				&& VelteraSystem.get(NoExit.class) == null)
			if (isAsKill)
				((AsKill) tg).kill(xCode);
			else
				System.exit(xCode);
	}

	public static void stopThread(CobolVar handle) {
		stopThread((ICobolVar) handle);
	}

	/**
	 * A null handle stops the current thread's monitor; an id that matches no monitor is ignored.
	 */
	public static void stopThread(ICobolVar handle) {
		Monitor toStop;
		if (handle == null) {
			toStop = getCurrentMonitor();
		} else {
			toStop = getMonitorById(handle.toint());
		}
		if (toStop != null) {
			toStop.stopThread();
		}
	}

	public static void yield() {
		getCurrentMonitor().yield();
	}

	public static int getPrintBackgroundMonitorCount() {
		int Return = 0;
		FactoryData f = getd(false);
		if (f != null) {
			Object[] monList = f.monitorList.toArray();
			for (int i = 0; i < monList.length; i++)
				if (monList[i] instanceof PrintBackgroundMonitor)
					Return++;
		}
		return Return;
	}

	/**
	 * A positive excValue maps that value to actionName. Zero or a negative value removes every
	 * entry whose action equals actionName. For example, {5:"A", 7:"A", 9:"B"} with putAction(0,
	 * "A") leaves {9:"B"}. Keys are collected before removal because removing while iterating
	 * keySet would fail.
	 */
	public static void putAction(int excValue, String actionName) {
		Hashtable automatedActionTable = getd(true).automatedActionTable;
		if (excValue > 0) {
			automatedActionTable.put(excValue, actionName);
		} else {
			ArrayList keyToRemove = new ArrayList();
			for (Iterator it = automatedActionTable.keySet().iterator(); it.hasNext();) {
				Integer key = (Integer) it.next();
				String val = (String) automatedActionTable.get(key);
				if (val.equals(actionName))
					keyToRemove.add(key);
			}
			for (Iterator it = keyToRemove.iterator(); it.hasNext();) {
				automatedActionTable.remove(it.next());
			}
		}
	}

	/**
	 * Returns null when no action is registered for excValue.
	 */
	public static String getAction(int excValue) {
		return (String) (getd(true).automatedActionTable.get(new Integer(excValue)));
	}

	public static final boolean isDPC() {
		return getd(true).decimalPointIsComma;
	}

	public static final char getCS() {
		return getd(true).currencyChar;
	}

	/**
	 * Loads the debugger by reflection. When it reports that it is suspending, the method prints
	 * the current program and warns if that program lacks debug information. Any failure,
	 * including a missing debugger class, is ignored.
	 */
	public static void setStepIntoDebugStatus() {
		try {
			IDebuggerExtension2 dbg = (IDebuggerExtension2) Class.forName("com.veltera.debugger.DebuggerImpl").newInstance();
			boolean ok = dbg.suspending();
			if (ok) {
				int size = getd(true).getTdd().activeCalls.size();
				Object call = peekCall(size - 1);
				if (call != null) {
					System.out.println("Current program: '" + call.getClass().getName() + "'");
					if (!dbg.hasVelteraDebugInfos(call))
						System.out.println("Warning: class '" + call.getClass().getName() + "' has not debugging information");
				} else {
					System.out.println("Current program: unknown");
				}
			}
		} catch (Throwable e) {
			// ignore
		}
	}

	public static String rtrim(String s) {
		return rightTrim(s);
	}

	/**
	 * Strips only trailing ASCII spaces and ideographic spaces (U+3000); tabs and other whitespace
	 * stay. "AB  " becomes "AB", and an all-space string becomes "". The same instance is returned
	 * when nothing is trimmed.
	 */
	public static String rightTrim(String s) {
		if (s == null)
			return s;
		int end = s.length() - 1;
		int idx = end;
		loop: while (idx >= 0) {
			switch (s.charAt(idx)) {
			case '\u0020':
			case '\u3000':
				idx--;
				continue;
			}
			break loop;
		}
		return idx < 0 ? "" : idx == end ? s : s.substring(0, idx + 1);
	}

	/**
	 * The mirror of rightTrim for leading spaces: "  AB" becomes "AB", and the input is returned
	 * unchanged when it starts with neither space.
	 */
	public static String leftTrim(String s) {
		if (s == null)
			return s;
		int end = s.length();
		int idx = 0;
		loop: while (idx < end) {
			switch (s.charAt(idx)) {
			case '\u0020':
			case '\u3000':
				idx++;
				continue;
			}
			break loop;
		}
		return idx >= end ? "" : idx == 0 ? s : s.substring(idx, end);
	}

	/**
	 * A negative hash code is shifted by Integer.MAX_VALUE, so -1 becomes 2147483646.
	 */
	public static int getHashcode(String s) {
		int hc = s.hashCode();
		if (hc >= 0)
			return hc;
		return Integer.MAX_VALUE + hc;
	}

	/**
	 * Raises error 9 unless either config property is set; both default to false.
	 */
	public static void throwInvalidHandle(String cv) {
		if (!Config.getProperty(".gui.ignore_invalid_handle", ".ignore_invalid_handle", false))
			throw new VelteraRuntimeException(9, cv);
	}

	/**
	 * Only the first character of p is read, so an empty value throws
	 * StringIndexOutOfBoundsException. '2' and unknown characters call advance(1), '0' calls
	 * advance(2), '+' calls advance(0), '-' calls advance(3) and '1' calls page. The line counts
	 * match those in vsPositioningLines.
	 */
	public static boolean vsPositioning(CobolFile f, CobolVar p, int opts) {
		switch (p.toString().charAt(0)) {
		default:
		case '2':
			return f.advance(1, opts);
		case '0':
			return f.advance(2, opts);
		case '+':
			return f.advance(0, opts);
		case '-':
			return f.advance(3, opts);
		case '1':
			return f.page(opts);
		}
	}

	/**
	 * '1' yields type 3 and every other character yields type 1.
	 */
	public static int vsPositioningType(CobolVar p) {
		switch (p.toString().charAt(0)) {
		default:
		case '2':
		case '0':
		case '-':
		case '+':
			return 1;
		case '1':
			return 3;
		}
	}

	/**
	 * Mirrors the advance counts of vsPositioning. For example, '0' gives 2, and both '1' (page)
	 * and '+' give 0.
	 */
	public static int vsPositioningLines(CobolVar p) {
		switch (p.toString().charAt(0)) {
		case '1':
			return 0;
		default:
		case '2':
			return 1;
		case '0':
			return 2;
		case '+':
			return 0;
		case '-':
			return 3;
		}
	}

	/**
	 * Copies exactly one byte; no range is checked beyond Java's own array bounds.
	 */
	public static final void cp(byte[] src, int srcPos, byte[] dst, int dstPos) {
		dst[dstPos] = src[srcPos];
	}
}
