/*
 * Resolves COBOL-style CALL and CANCEL requests by name to runnable program objects and runs them
 * with a per-thread registry and active-call stack. The registry holds instances, classes or
 * wrappers, and a shared table records which lookup strategy last worked for each name. On a
 * registry miss, call tries each strategy in turn: a static call, a dynamic call, a library or
 * ordinary class, open-and-load, and then the remote servers. Every execution is bracketed by a
 * push and a pop on the active-call stack, with optional handler hooks and log lines around it.
 * storeCall registers a new program and its entry points, and cancel later removes them.
 */
package com.veltera.rts;
import com.veltera.so.DynamicCall;
import com.veltera.so.StaticCall;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class Factory implements RuntimeErrorsNumbers, Serializable {
	/**
	 * Read once when the class initializes, default false; when true, call renames SQLADR, SQLPRC
	 * and SQLNUL, matched without regard to case, to their IS$ forms before any lookup.
	 */
	public static boolean sqlCallInt = Config.getProperty(
		"veltera.oracle.sqlcall.internal",false
	);

	public static void launchP(String name) 
		throws ClassNotFoundException, NoSuchMethodException,
				InvocationTargetException, IllegalAccessException {
		CallLoader ld;
		Class prgClass;
		// A configured CallLoader takes precedence; classForName is used only when getLoader
		// returns null.
		if ( (ld = getLoader()) == null) {
			prgClass = classForName(name);
		}
		else {
			prgClass = ld.loadClass(name);
		}
		// Only a main declared on the class itself is found, because getDeclaredMethod ignores
		// inherited methods; a missing one throws NoSuchMethodException to the caller.
		Method main = prgClass.getDeclaredMethod("main", new Class[] {String[].class});
		// Invoked statically with an empty argument array; exceptions thrown inside main arrive
		// wrapped in InvocationTargetException.
		main.invoke(null, new Object[] {new String[0]});
	}

	public static void activeCallsPush(Object c, Object[] argv) {
		// The cast throws ClassCastException when c is not an VelteraCall, and the wrapped
		// instance returned by the overload is discarded here.
		activeCallsPush((VelteraCall) c, argv);
	}

	/**
	 * Registers a program that is already running as a main program, then pushes it on the
	 * active-call stack; it must be balanced by activeCallsPop. It returns the object actually
	 * registered, which is a recursion wrapper when recursion support is on.
	 */
	public static VelteraCall activeCallsPush(VelteraCall c, Object[] argv) {
		FactoryData f = Factory.getd(true);
		ThreadDependingData tdd = f.getTdd();

		CallManager calls = tdd.calls;
		String className = c.getClass().getName();
		if (c instanceof IsInitial) {
			// Only the Class is stored for IsInitial programs, so each later call through the
			// registry builds a fresh instance (see the Class check in call).
			calls.put(className, c.getClass());
		}
		else {
			if (f.recurCallList != null) {
				/* Recursive programs support */
				c = LeveledRecursiveCall.get(c, f);
				calls.put(className, c);
			}
			else
				calls.put(className, c);
		}

		// Each entry-point name gets its own registry entry pointing back at the same program with
		// its index, so a CALL of that name finds it directly.
		if (c instanceof WithEntryPoints) {
			String[] ep = ((WithEntryPoints)c).getEntryPoints();

			if (c instanceof IsResident) {
				for (int i = 0; i < ep.length; i++) {
					calls.put(ep[i], 
							new EntryPointResident((WithEntryPoints)c, i));
				}
			}
			else {
				for (int i = 0; i < ep.length; i++) {
					calls.put(ep[i], 
							new EntryPoint((WithEntryPoints)c, i));
				}
			}
		}

		tdd.activeCalls.pushMain(c, argv, 
				calls.getThreadLocalStorage(c),
				className);
		return c;
	}

	public static void activeCallsPop() {
		FactoryData f = Factory.getd(true);
		ThreadDependingData tdd = f.getTdd();

		// Pops the entry pushed by activeCallsPush; calling it without a matching push unbalances
		// the per-thread stack.
		tdd.activeCalls.pop();
	}

	public static Object call(String origName, VelteraCall prg, Object[] argv)
		throws VelteraRuntimeException {
		return call(origName, prg, argv, false, null);
	}

	public static Object call(String origName, VelteraCall prg, Object[] argv, 
		boolean isNew) 
		throws VelteraRuntimeException {
		return call(origName, prg, argv, isNew, null);
	}

	/**
	 * Lookup order: the registry under the prepared name, then under origName, because dynamic and
	 * open-and-load calls are cached under origName. On a miss the remembered CallType decides
	 * which strategies to skip, and remote servers come last. A null hdl falls back to the handler
	 * configured in FactoryData.
	 */
	public static Object call(String origName, VelteraCall prg, Object[] argv, 
		boolean isNew, CallHandler hdl) 
		throws VelteraRuntimeException {
		if (sqlCallInt) {
			if (origName.equalsIgnoreCase("SQLADR")) {
				origName = "IS$SQLADR";
			}
			else
			if (origName.equalsIgnoreCase("SQLPRC")) {
				origName = "IS$SQLPRC";
			}
			else
			if (origName.equalsIgnoreCase("SQLNUL")) {
				origName = "IS$SQLNUL";
			}
		}

		DynamicCall dynC = null;
		String name = prepareCallName(origName);
		FactoryData f = getd(true);
		if (hdl == null)
			hdl = f.callHandler;
		ThreadDependingData tdd = f.getTdd();
		CallManager calls = tdd.calls;
		Hashtable<String,CallType> callsTypes = f.callsTypes;
		CallBiStack activeCalls = tdd.activeCalls;

		/* Try first program name */
		Object call = calls.get(name);
		ClassNotFoundException cnfex = null;

		/* 
		 * Second try: original name
		 */
		if (call == null) {
			call = calls.get(origName);
		}

		if (call != null) {
			/*
			 * A new instance is needed when requested or when only the class is stored
			 */
			if (isNew || (call instanceof Class)) {
				try {
					if (call instanceof Class) {
						call = ((Class)call).newInstance();
					}
					else {
						call = call.getClass().newInstance();
					}
				} 
				catch (IllegalAccessException err) {
					if (f.log != null)
						f.log.info("CALL '" + name + "' FAILED (" + err +")");
					throw new VelteraRuntimeException(2, 
						name + " (" + err + ")");
				}
				catch (InstantiationException err) {
					if (f.log != null)
						f.log.info("CALL '" + name + "' FAILED (" + err + ")");
					throw new VelteraRuntimeException(2, 
						name + " (" + err + ")");
				}
			}

			// A registry entry that is not an VelteraCall fails here with ClassCastException.
			VelteraCall theCall = (VelteraCall)call;
			if (hdl != null)
				hdl.beforeCall(theCall, argv);

			// Pushed before the log lines and the call so the finally block always has a matching
			// entry to pop, even when the program throws.
			activeCalls.push(call, argv, calls.getThreadLocalStorage(theCall),name);
			try {
				if (f.log != null) {
					if (call instanceof StaticCall)
						f.log.info("EXECUTED STATIC CALL '" + origName + "'");
					else
					if (call instanceof DynamicCall)
						f.log.info("EXECUTED DYNAMIC CALL '" + origName + "'");
					else
					if (call instanceof EntryPoint)
						f.log.info("ENTER ENTRY '" + name + "' {");
					else {
						if (call.getClass().getPackage() != null && 
							call.getClass().getPackage().getName().equals(
									"com.veltera.lib")) {
							if (f.traceLib)
								f.log.info("ENTER velteRa LIB '" + name + "' {");
						}
						else
							f.log.info("ENTER PROGRAM '" + name + "' {");
					}
				}
				Object result = theCall.call(argv);
				// afterCall runs only on a normal return; an exception skips it, but the finally
				// block still logs, closes and pops.
				if (hdl != null)
					hdl.afterCall(theCall, argv);
				return result;
			}
			finally {
				// Static and dynamic calls logged their single EXECUTED line on entry, so they get
				// no EXIT line.
				if (f.log != null && 
					(! (call instanceof StaticCall)) &&
					(! (call instanceof DynamicCall)) ) {

					if (call instanceof EntryPoint)
						f.log.info("EXIT ENTRY '" + name + "' }");
					else {
						if (call.getClass().getPackage() != null && 
							call.getClass().getPackage().getName().equals(
										"com.veltera.lib")) {
							if (f.traceLib)
								f.log.info("EXIT velteRa LIB '" + name + "' }");
						}
						else
							f.log.info("EXIT PROGRAM '" + name + "' }");
					}
				}
				// With closeOnExit, recursion wrappers only close their files; any other program
				// is finalized after each call.
				if (f.closeOnExit) {
					if (call instanceof LeveledRecursiveCall)
						((LeveledRecursiveCall)call).closeFiles();
					else
						((VelteraCall)call).finalize();
				}
				activeCalls.pop();
			}
		}
		else {
			/* A new call must be done */
			if (prg == null) {
				/* How we have to call the subprogram ? */
				CallType ct = callsTypes.get(name);
				// A name never called successfully has no recorded type, so every strategy is
				// tried. For example, an unknown name goes to static, then dynamic, then
				// com.veltera.lib.<name>, then <name>, then open-and-load, then remote.
				if (ct == null)
					ct = CallType.UNKNOWN;

				switch (ct) {
				case DYNAMIC_OPEN_LOAD : 
					/* The program was called before successfully using the approach DYNAMIC_OPEN_LOAD */
					break;
				case LIBRARY_ROUTINE: 
					/* The program was called before using the approach LIBRARY_ROUTINE */
					break;
				case STANDARD: 
					/* The program was called before using the approach STANDARD */
					break;
				case SERVER_CALL: 
					/* The program was called before using the approach SERVER_CALL */
					break;
				// STATIC and UNKNOWN land here; the explicit cases above skip both the static and
				// the dynamic attempt.
				default:
					/* Try first as static call and when it fails try with DynamicCall */
					try {
						StaticCall ssc = new StaticCall(origName);
						Object result;
						try {
							// Pushed with no thread-local storage, since a StaticCall is not
							// stored through the registry before it runs.
							activeCalls.push(ssc, argv, null, name);
							result = ssc.call(argv);
						}
						finally {
							activeCalls.pop();
						}
						if (f.log != null)
							f.log.info("EXECUTED STATIC CALL '" + origName + "'");
						// Cached under the prepared name only after a successful run, so a failing
						// static attempt leaves no entry behind.
						calls.put(name, ssc);
						callsTypes.put(name, CallType.STATIC);
						return result;
					}
					catch (StopRunException err) {
						if (f.log != null)
							f.log.info("EXECUTED STATIC CALL '" + origName + "'");
						throw err;
					}
					catch (VelteraRuntimeException err) {
						/* 
						 * A program known to be static fails here,
						 * otherwise DynamicCall is tried.
						 */
						if (ct == CallType.STATIC)
						{
							if (f.log != null)
								f.log.info("CALL '" + name + "' FAILED (" + err + ")");
							throw new VelteraRuntimeException(
									2, 
									name + " (" + err + ")");
						}
					}
					/* falls through */
				case DYNAMIC :
					/*
					 * Try now as DynamicCall
					 */
					int callConv = Config.getProperty(".dll_convention", 0); 
					// dynC is kept beyond this switch; on the UNKNOWN path this same object is
					// reused later for openAndLoad.
					call = dynC = new DynamicCall(origName, callConv);
					try {
						Object result;
						try {
							activeCalls.push(call, argv, null, name);
							result = ((VelteraCall)call).call(argv);
						}
						finally {
							activeCalls.pop();
						}
						if (f.log != null)
							f.log.info("EXECUTED DYNAMIC CALL '" + origName + "'");
						// Keyed by origName, unlike static calls, which is why the registry is
						// also searched by origName.
						calls.put(origName, call);
						callsTypes.put(name, CallType.DYNAMIC);
						return result;
					}
					catch (VelteraRuntimeException e) {
						// Only a name known to be DYNAMIC fails here; UNKNOWN goes on to class
						// lookup.
						if (ct == CallType.DYNAMIC) {
							if (f.log != null)
								f.log.info("CALL '" + name + "' FAILED (" + e + ")");
							throw new VelteraRuntimeException(
								2, 
								name + " (" + e + ")");
						}
					}
				}

				/* Get the program class instance */
				if (ct != CallType.DYNAMIC_OPEN_LOAD && ct != CallType.SERVER_CALL) {
					try {
						switch (ct) {
						case STANDARD: 
							/* The program was called before successfully using the approach STANDARD */
							/* call a normal class by using the class name */
							CallLoader ld;
							if ( (ld = getLoader()) == null) {
								call = classForName(name).newInstance();
							}
							else {
								call = ld.loadClass(name).newInstance();
							}
							break;
						default:
							/* Standard behavior: try first with library routines (i.e. call com.veltera.lib.* classes) */
							try {
								// Library classes are tried before user classes: a name FOO first
								// tries com.veltera.lib.FOO, and only on ClassNotFoundException
								// tries FOO.
								call = classForName("com.veltera.lib." + name).newInstance();
								ct = CallType.LIBRARY_ROUTINE;
							}
							catch (ClassNotFoundException ex) {
								/* Fail when the call is known to be a library routine, otherwise try a normal class */ 
								if (ct == CallType.LIBRARY_ROUTINE) {
									if (f.log != null)
										f.log.info("CALL '" + name + "' FAILED (" + ex + ")");
									throw new VelteraRuntimeException(
										2, 
										name + " (" + ex + ")");
								}
								/* Call a normal class: search by using the class name */
								if ( (ld = getLoader()) == null) {
									call = classForName(name).newInstance();
								}
								else {
									call = ld.loadClass(name).newInstance();
								}
								// ct now records the strategy that produced the instance and is
								// stored in callsTypes once the object proves to be an
								// VelteraCall.
								ct = CallType.STANDARD;
							}
							break;
						}

						/******************************************************
						 * Now it is necessary check the type of call
						 *****************************************************/
						if (call instanceof VelteraCall) {
							Package pkg = call.getClass().getPackage();
							/* The call is an Veltera Program or a library class (com.veltera.lib.*)*/
							VelteraCall theCall = (VelteraCall)call;

							/* Execute the before-call handler if necessary */
							if (hdl != null) {
								hdl.beforeCall(theCall, argv);
							}
							call = storeCall(calls, theCall, name, f);
							activeCalls.push(call, argv, 
									calls.getThreadLocalStorage(theCall),
									name);
							
							// Recorded before execution, so the strategy is remembered even when
							// the program itself throws.
							callsTypes.put(name, ct);
							try {
								if (f.log != null) {
									if (call instanceof EntryPoint)
										f.log.info("ENTER ENTRY '" + name + "' {");
									else {
										if (pkg != null && pkg.getName().equals(
											"com.veltera.lib")) {
											if (f.traceLib)
												f.log.info("ENTER velteRa LIB '" + name + "' {");
										}
										else
											f.log.info("ENTER PROGRAM '" + name + "' {");
									}
								}
								theCall = (VelteraCall)call;
								Object result = theCall.call(argv);
								if (hdl != null)
									hdl.afterCall(theCall, argv);
								return result;
							}
							finally {
								if (f.log != null) {
									if (call instanceof EntryPoint)
										f.log.info("EXIT ENTRY '" + name + "' }");
									else {
										if (pkg != null && pkg.getName().equals(
											"com.veltera.lib")) {
											if (f.traceLib)
												f.log.info("EXIT velteRa LIB '" + name + "' }");
										}
										else
											f.log.info("EXIT PROGRAM '" + name + "' }");
									}
								}
								if (f.closeOnExit) {
									if (call instanceof LeveledRecursiveCall)
										((LeveledRecursiveCall)call).closeFiles();
									else
										((VelteraCall)call).finalize();
								}
								activeCalls.pop();
							}
						}
						else {
							/* The call is something else (ordinary java class): error */
							String fName = name + 
								" (" + call.getClass().getProtectionDomain().getCodeSource().getLocation().getPath() + ")";
							VelteraRuntimeException ex = new VelteraRuntimeException(
								16, fName);
							if (f.log != null)
								f.log.info("CALL '" + name + "' FAILED (" + ex +")");
							throw ex;
						}
					} 
					catch (ExceptionInInitializerError ex) {
						// A failure in a program's static initializer is unwrapped: a runtime
						// error is rethrown as it was, and anything else is wrapped.
						if (ex.getException() instanceof VelteraRuntimeException) {
							throw (VelteraRuntimeException)ex.getException();
						}
						throw new VelteraRuntimeException(ex.getException());
					}
					catch (ClassNotFoundException ex) {
						// A name known to be STANDARD fails at once; otherwise the exception is
						// kept as cnfex so later failures can report why no class was found.
						if (ct == CallType.STANDARD) {
							if (f.log != null)
								f.log.info("CALL '" + name + "' FAILED (" + ex +")");
							throw new VelteraRuntimeException(
								2, 
								name + " (" + ex + ")");
						}
						// Continue with open and load, then with the remote servers
						cnfex = ex;
					}
					catch (InstantiationException ex) {
						if (f.log != null)
							f.log.info("CALL '" + name + "' FAILED (" + ex + ")");
						throw new VelteraRuntimeException(
							16, 
							name + " (" + ex + ")");
					}
					catch (IllegalAccessException ex) {
						if (f.log != null)
							f.log.info("CALL '" + name + "' FAILED (" + ex + ")");
						throw new VelteraRuntimeException(
							16, 
							name + " (" + ex + ")");
					}
				}
				// Reached after DYNAMIC_OPEN_LOAD, or after class lookup found nothing. For
				// DYNAMIC_OPEN_LOAD a fresh DynamicCall is built because the earlier switch
				// created none.
				if (ct != CallType.SERVER_CALL) {
					if (ct == CallType.DYNAMIC_OPEN_LOAD) {
						int callConv = Config.getProperty(".dll_convention", 0); 
						call = dynC = new DynamicCall(origName, callConv);
					}
					try {
						Object result;
						try {
							activeCalls.push(call, argv, null, name);
							// openAndLoad is used here instead of call; on success the name is
							// cached under origName and remembered as DYNAMIC_OPEN_LOAD.
							result = dynC.openAndLoad(argv);
						}
						finally {
							activeCalls.pop();
						}
						if (f.log != null)
							f.log.info("EXECUTED DYNAMIC CALL '" + origName + "'");
						calls.put(origName, call);
						callsTypes.put(name, CallType.DYNAMIC_OPEN_LOAD);
						return result;
					}
					catch (VelteraRuntimeException err) {
						// Other types swallow this failure and go on to the remote servers.
						if (ct == CallType.DYNAMIC_OPEN_LOAD) {
							if (f.log != null)
								f.log.info("CALL '" + name + "' FAILED (" + err + ")");
							throw new VelteraRuntimeException(2,
								name + " (" + err + ")");
						}
					}
				}
				/* Try to call a remote server */
				if (ct == CallType.SERVER_CALL)
					cnfex = new ClassNotFoundException(name);
				int n = f.remoteConns.getConnectionCount();
				if (n > 0) {
					Object result = null;
					int k;
					// Servers are tried in index order, and the first one that answers ends the
					// loop through break, leaving k below n.
					for (k = 0; k < n; k++) {
						try {
							if (f.log != null)
								try {
									String url = f.remoteConns.getRemoteURL(k);
									f.log.info("TRY LOADING:" + url +"/" +name);
								} catch (ArrayIndexOutOfBoundsException ae) {}
							IsRemote isr = f.remoteConns.getIsRemote(k, name);
							call = isr;
							if (hdl != null)
								hdl.beforeCall(isr, argv);

							activeCalls.push(call, argv, null, name);
							try {
								if (f.log != null) {
									if (call instanceof EntryPoint)
										f.log.info("ENTER ENTRY '" + name + "' {");
									else {
										if (call.getClass().getPackage() != null && 
											call.getClass().getPackage().getName().equals(
											"com.veltera.lib")) {
											if (f.traceLib)
												f.log.info("ENTER velteRa LIB '" + name + "' {");
										}
										else
											f.log.info("ENTER PROGRAM '" + name + "' {");
									}
								}
								// isNew is passed through to the remote side; with remote
								// programs, closeOnExit has no effect.
								result = isr.call(name, argv, isNew);
								if (hdl != null)
									hdl.afterCall(isr, argv);
							}
							finally {
								if (f.log != null) 
									if (call instanceof EntryPoint)
										f.log.info("EXIT ENTRY '" + name + "' }");
									else {
										if (call.getClass().getPackage() != null && 
											call.getClass().getPackage().getName().equals(
													"com.veltera.lib")) {
											if (f.traceLib)
												f.log.info("EXIT velteRa LIB '" + name + "' }");
										}
										else
											f.log.info("EXIT PROGRAM '" + name + "' }");
									}
								activeCalls.pop();
							}
							calls.put(name, call);
							break;
						}
						catch (VelteraRuntimeException irex) {
							if (f.log != null)
								f.log.info("CALL '" + name + "' FAILED (" + irex + ")");
							throw irex;
						}
						catch (Exception ex) { // try next
							if (f.log != null) 
								try { 
									String url = f.remoteConns.getRemoteURL(k);
									f.log.info(url + "/" + name + " FAILED!"); 
								} catch (ArrayIndexOutOfBoundsException aioex) {} 
						}
					}
					// k equals n only when every server failed; the CallOverflowException carries
					// cnfex as the reason.
					if ( k == n) {
						if (f.log != null)
							f.log.info("CALL '" + name + "' FAILED (" + cnfex +")");
						throw new CallOverflowException(name, cnfex);
					}
					else {
						callsTypes.put(name, CallType.SERVER_CALL);
						return result;
					}
				}
				else {
					if (f.log != null)
						f.log.info("CALL '" + name + "' FAILED (" + cnfex +")");
					throw new CallOverflowException(name, cnfex);
				}
						
			} 
			else {
				/* The call refer to an instance of a class */
				if (hdl != null)
					hdl.beforeCall(prg, argv);
				// A caller-supplied instance is registered directly under name, with no recursion
				// wrapper and no entry-point entries.
				calls.put(name, prg);
				Object result;
				activeCalls.push(prg, argv, calls.getThreadLocalStorage(prg), 
					name);
				try {
					if (f.log != null)
						f.log.info("ENTER PROGRAM '" + name + "' {");
					result = prg.call(argv);
					if (hdl != null)
						hdl.afterCall(prg, argv);
				}
				finally {
					if (f.log != null)
						f.log.info("EXIT PROGRAM '" + name + "' }");
					if (f.closeOnExit) {
						if (prg instanceof LeveledRecursiveCall)
							((LeveledRecursiveCall)prg).closeFiles();
						else
							prg.finalize();
					}
					activeCalls.pop();
				}
				return result;
			}
		}
	}

	/**
	 * Registers call under name while holding the lock on calls. If an entry already exists under
	 * name it is returned unchanged and nothing else is stored, so concurrent callers end up using
	 * one shared instance.
	 */
	public static VelteraCall storeCall(CallManager calls,
			 VelteraCall call, String name,FactoryData f) {
		
		synchronized (calls) {
			VelteraCall stCall = (VelteraCall)calls.get(name);
			if (stCall != null) {
				return stCall;
			}
			if (call instanceof IsInitial) {
				calls.put(name, call.getClass());
			}
			else {
				if (f.recurCallList != null) {
					/* Recursive programs support */
					call = LeveledRecursiveCall.get(call, f);
					calls.put(name, call);
				}
				else {
					calls.put(name, call);
				}
			}

			if (call instanceof WithEntryPoints) {
				String[] ep = ((WithEntryPoints)call).getEntryPoints();
				if (call instanceof IsResident) {
					for (int i = 0; i < ep.length; i++) {
						calls.put(ep[i], 
								new EntryPointResident((WithEntryPoints)call, i));
					}
				}
				else {
					// Initial programs get entry points built from the Class, while others share
					// the one stored instance.
					if (call instanceof IsInitial) {
						for (int i = 0; i < ep.length; i++) {
							calls.put(ep[i], 
									new EntryPointInitial(call.getClass(), i));
						}
					}
					else {
						for (int i = 0; i < ep.length; i++) {
							calls.put(ep[i], 
									new EntryPoint((WithEntryPoints)call, i));
						}
					}
				}
			}
			// For an IsInitial program the instance is returned even though only its Class was
			// stored.
			return call;
		}
	}

	public static void syncMemory(String origName) {
	}

	public static boolean isCalled(String name) {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		// Delegates to the current thread's active-call stack.
		return tdd.activeCalls.isCalled();
	}

	/**
	 * Only the prepared name is looked up. The handler's beforeCancel can veto the cancel, and
	 * then nothing is logged. afterCancel runs only when beforeCancel was consulted, because
	 * theCall stays null otherwise.
	 */
	public static void cancel(String origName) {
		boolean progRemoved = false;
		String name = prepareCallName(origName);
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		CallManager calls = tdd.calls;
		CallBiStack activeCalls = tdd.activeCalls;
		Object call = calls.get(name);
		if (call != null) {
			CallHandler hdl = f.callHandler;
			VelteraCall theCall = null;
			if (hdl != null && call instanceof VelteraCall && 
				!(call instanceof DynamicCall) && 
				!(call instanceof StaticCall)) {
				if (! hdl.beforeCancel(theCall = (VelteraCall)call))
					return;
			}

			if (call instanceof IsRemote) {
				// Remote programs are always unregistered, whatever the remote cancel does.
				progRemoved = (calls.remove(name) != null);
				((IsRemote)call).cancel();
			}
			else {
				if (call instanceof IsResident) {
					/* No way to unload a resident program */
				}
				else {
					if (call instanceof LeveledRecursiveCall) {
						((VelteraCall)call).finalize();
						// A recursion wrapper is finalized on each cancel but unregistered only
						// once it reports being empty.
						if (((LeveledRecursiveCall)call).isEmpty()) {
							progRemoved = (calls.remove(name) != null);
						}
					}
					else {
						if (call instanceof EntryPoint) {
							/* cancel of entry point has no effect */
						} 
						else {
							// A program that is still on this thread's active-call stack is left
							// in place; only an inactive one is removed, finalized and stripped of
							// its entry-point names.
							if (activeCalls.searchCall(call) < 0) {
								progRemoved = (calls.remove(name) != null);
								if (call instanceof VelteraCall)
									((VelteraCall)call).finalize();
								if (call instanceof WithEntryPoints) {
									String[] ep = ((WithEntryPoints)call).getEntryPoints();
									for (int i = 0; i < ep.length; i++) {
										calls.remove(ep[i]);
									}
								}
							} 
						}
					}
				}
			}
			if (hdl != null && theCall != null) {
				hdl.afterCancel(theCall);
			}
		}
		if (f.log != null) {
			// Success means a registry entry was actually removed; resident programs, entry points
			// and active programs all log FAILED.
			if (progRemoved)
				f.log.info("SUCCESSFUL CANCEL PROGRAM '" + name + "'");
			else 
				f.log.info("FAILED CANCEL PROGRAM '" + name + "'");
				
		}
	}
}
