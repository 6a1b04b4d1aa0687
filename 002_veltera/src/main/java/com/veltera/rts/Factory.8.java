/*
 * Provides the runtime's static entry points for calling and cancelling programs, unloading native
 * libraries, and the ACCEPT and DISPLAY forms that read the clock, console, command line and
 * configuration properties. Calls are tracked per thread in the CallManager that getd(true)
 * reaches through its ThreadDependingData, and the cancel methods walk that table. Client calls
 * are sent through a channel cached in FactoryData after the first use. Environment values are
 * stored as configuration properties whose names are built from the COBOL name by trimming,
 * lowercasing, turning '-' into '_' and adding a leading '.'. DISPLAY UPON ENVIRONMENT-VALUE
 * depends on an earlier DISPLAY UPON ENVIRONMENT-NAME to choose the key.
 */
package com.veltera.rts;

import com.veltera.gui.GuiFactory;
import com.veltera.gui.ScreenUtility;
import com.veltera.io.BaseFile;
import com.veltera.lib.C$KEYSTROKE;
import com.veltera.so.DynamicCall;
import com.veltera.types.CobolNum;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.PicG;
import com.veltera.types.PicN;
import com.veltera.types.PicX;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;

/**
 * Holds only static methods; the shared state lives in FactoryData and its ThreadDependingData
 * rather than in instances of this class.
 */
public class Factory implements RuntimeErrorsNumbers, Serializable {
	/**
	 * Read once when the class loads, with a default of true; while it is true, setEnv refreshes
	 * FactoryData.closeOnExit whenever a close_on_exit property is changed.
	 */
	public static final boolean m20970 	= Config.getProperty(".m20970", true);

	/**
	 * Do a cancel on all called programs, but don't do cancel
	 * of reentrant/resident programs.
	 * 
	 */
    public static void cancelAll() {
        FactoryData f = getd(true);
        CallHandler hdl = f.callHandler;
		if (hdl != null) {
			// A handler may veto the whole cancel by returning false, in which case no call is
			// touched and afterCancelAll is not invoked.
			if (!hdl.beforeCancelAll()) { return; }
		}
		ThreadDependingData tdd = f.getTdd();
		CallBiStack activeCalls = tdd.activeCalls;
		CallManager calls = tdd.calls;
	    Object call = null;
	    // The keys are copied into an array so that the second pass can remove entries without
	    // disturbing the map's own key set.
	    String keys[] = calls.keySet().toArray(new String[calls.size()]);
	    // First call finalize() for not reentrant/resident calls 
	    // (before that, remote protocol cancel must be done)
	    for (String key : keys) {
	    	call = calls.get(key);
	    	if (call instanceof IsRemote) {
	    		((IsRemote)call).cancel();
	    	} else if (call instanceof IsResident) {
	    		continue;
	    	} else {
		    	if (call instanceof LeveledRecursiveCall) {
			        ((VelteraCall)call).finalize();
			    } else {
		    		// Only calls that are not on the active call stack (searchCall returns a
		    		// negative index) are finalized, so a program cancelled while it is still
		    		// running keeps its state.
		    		if (activeCalls.searchCall(call) < 0 && call instanceof VelteraCall) {
		    			((VelteraCall)call).finalize();
		    		}
			    }
	    	}
	    }
	    // The second pass removes what the first pass released: remote calls always, leveled
	    // recursive calls only once isEmpty() reports no levels left, and other non-resident calls
	    // only when they are not active. Resident calls survive both passes.
	    for (String key : keys) {
	    	call = calls.get(key);
	    	if (call instanceof IsRemote) {
	    		calls.remove(key);
	    	} else if (call instanceof IsResident) {
	    		continue;
	    	} else {
		    	if (call instanceof LeveledRecursiveCall) {
			    	if (((LeveledRecursiveCall)call).isEmpty()) {
			    		calls.remove(key);
			    	}
			    } else {
		    		if (activeCalls.searchCall(call) < 0) {
		    			calls.remove(key);
		    		}
			    }
	    	}
	    }
	    // Remote connections are dropped only after every remote call has been cancelled and
	    // removed.
	    RemoteConnections rc = (RemoteConnections)VelteraSystem.get(RemoteConnections.class);
		if (rc != null) {
			rc.disconnectAll();
		}
		if (hdl != null) {
			hdl.afterCancelAll();
		}
    }
    
    /**
     * Remove all called programs, including the reentrant/resident ones.
     * 
     * @param f		the factory data holding the calls
     */
    public static void removeAllCalls(FactoryData f) {
		ThreadDependingData tdd = f.getTdd();
		CallManager calls = tdd.calls;
		// Unlike cancelAll, this pass ignores residency and the active stack, so every entry
		// leaves the table; remote calls are removed before cancel is sent to them.
		String keys[] = calls.keySet().toArray(new String[calls.size()]);
		for (int i=0; i<keys.length; i++) {
	    	Object call = calls.get(keys[i]);
	    	if (call instanceof IsRemote) {
	    		calls.remove(keys[i]);
	    		((IsRemote)call).cancel();
	    	} else {
		    	if (call instanceof VelteraCall) {
		    		((VelteraCall)call).finalize();
		    	}
	    		calls.remove(keys[i]);
	    	}
		}
    }

    public static boolean unloadNative(String origName) {
    	// Returns false without any lookup when VelteraSystem.isAS() is true.
    	if(VelteraSystem.isAS()) {
    		return false;
    	}
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		CallManager calls = tdd.calls;
        origName = origName.trim();
    	Object call = calls.get(origName);
        // When there is no exact match on the trimmed name, the extension is dropped from both
        // sides and the first DynamicCall key that matches wins. For example, "mylib.dll" finds a
        // key "mylib.so" because both reduce to "mylib", and origName then becomes "mylib.so".
        if (call == null) {
        	// compare names without their extension
        	int idx = origName.lastIndexOf('.');
        	if (idx >= 0) {
        		origName = origName.substring(0, idx);
        	}
        	String keys[] = new String[calls.size()];
        	calls.keySet().toArray(keys);
        	Object c = null;
        	String k = null;
        	for (int i=0; i<keys.length; i++) {
        		c = calls.get(keys[i]);
        		if (c instanceof DynamicCall) {
        			k = keys[i];
        			idx = k.lastIndexOf('.');
                	if (idx >= 0) {
                		k = k.substring(0, idx);
                	}
        			if (k.equals(origName)) {
        				call = c;
        				origName = keys[i];
        				break;
        			}
        		}
        	}
        }
        if (call instanceof DynamicCall) {
			// unload returns a newline-separated list of call keys to drop; an empty string means
			// nothing was unloaded and the method returns false. An exact match that is not a
			// DynamicCall also ends in false.
			String calls2Del = DynamicCall.unload(origName);
			if (calls2Del.length() > 0) {
				String call2DelArray[] = calls2Del.split("\n");
				for (int i=0; i< call2DelArray.length; i++) {
					calls.remove(call2DelArray[i]);
				}
				return true;
			}
        }
         return false;
    }

	public static Object clientCall(String name, Object[] argv) throws VelteraRuntimeException {
		return clientCall(name, argv, false);
	}
	/**
	 * Doubles the length of PicN and PicG items, so a 5-character item gives 10 bytes; the same
	 * rule is used both when sending and when copying results back.
	 */
	private static int getVarLen(CobolVar cv) {
		int len = cv.getLength();
		if (cv instanceof PicN || cv instanceof PicG) {
			len = len*2;
		}
		return len;
	}
    private static Object getRemoteArg(Object arg) {
    	if (arg instanceof CobolVar) {
    		CobolVar cv = (CobolVar)arg;
    		// Only fixed-length items, not IPicAnyLength, and not numeric items passed by value
    		// are repackaged; every other argument is passed unchanged.
    		if (!cv.isDynamicLength() && (!(cv instanceof IPicAnyLength)) && (!cv.isByVal() || (!(cv instanceof NumericVar)))) {
    			byte[] mem = cv.getMemory();
    			int offs = cv.getOffset();
    			int len = getVarLen(cv);
    			// An item that starts past offset 0 or is shorter than its backing array gets its
    			// own byte array, so that only its bytes are sent.
    			if (offs > 0 || len < mem.length) {
    				byte tmp[] = mem;
    				mem = new byte[len];
    				myArraycopy(tmp, offs, mem, 0, len);
    			} else if (cv.hasChildren() || cv.getParent() != null) {
    				// linked to other items: pass a detached copy
    			} else {
    				// A standalone item whose memory is exactly its own bytes is sent as is.
    				return arg;
    			}
    			PicX picx = new PicX(mem, 0, len, null, null, 
    				null, cv.isDecimalPointComma(), cv.isJustified()); 
    			// The replacement PicX keeps the by-value flag and the decimal-point and
    			// justification settings of the original item.
    			picx.setByVal(cv.isByVal()); // set byval on the clone
    			return picx;
    		}
    	}
		return arg;
    }
    private static void setRemoteArg(Object retVal, Object arg) {
		if (arg instanceof CobolVar && retVal != null) {
			CobolVar src = (CobolVar)retVal;
			CobolVar dst = (CobolVar)arg;
			// Dynamic-length items take the result through moveTo, which lets their length follow
			// the returned value; fixed items receive a raw byte copy sized by the source and
			// destination lengths from getVarLen.
			if (dst.isDynamicLength() || (dst instanceof IPicAnyLength)) {
				src.moveTo(dst);
			} else {
				dst.set(src.getMemory(), src.getOffset(), getVarLen(src), getVarLen(dst), false);
			}
    	} 
	}

	public static Object clientCall(String name, Object[] argv, boolean isNew) throws VelteraRuntimeException {
		// When VelteraSystem.isAS() is false the program is called locally through call(name,
		// null, argv, isNew) and none of the remote handling applies.
		if (!VelteraSystem.isAS()) {
			return call(name, null, argv, isNew);
		}
		Object result = null;
		FactoryData prop = getd(true);
		try {
			// The client channel is created on first use and cached in FactoryData for later calls
			// and cancels.
			if (prop.clientCall == null) {
			    GuiFactory gf = ScreenUtility.getGuiFactory();
			    prop.clientCall = gf.getClientCall();
			}
			if (prop.log != null) {
				prop.log.info("ENTER CLIENT PROGRAM '" + name + "' {");
			}
			int argLen = (argv == null) ? 0 : argv.length;
			Object argv0[] = new Object[argLen];
			int i;
			for (i=0; i<argLen; i++) {
				argv0[i] = getRemoteArg(argv[i]);
			}
			Object rv[] = prop.clientCall.call(name, argv0, isNew, false); 
			if (prop.log != null) {
				prop.log.info("EXIT CLIENT PROGRAM '" + name + "' }");
			}
			// The last element of the reply carries a runtime error raised on the client; it is
			// rethrown before any argument is updated, so the caller's items keep their old
			// contents.
			if (rv[rv.length-1] instanceof VelteraRuntimeException) {
				throw (VelteraRuntimeException)rv[rv.length-1];
			}
			// Elements 0 to argLen-1 of the reply are the updated arguments and the element that
			// follows is the return value. With two arguments, rv[0] and rv[1] are copied back and
			// rv[2] is returned.
			for (i=0; i<argLen; i++) {
				setRemoteArg(rv[i], argv[i]);
			}
			result = rv[i];
		} catch (IOException re) {
			ScreenUtility.handleIOException(re);
		}
		return result;
    }
	public static void clientCancel(String origName) {
		if (!VelteraSystem.isAS()) {
			cancel(origName);
			return;
		}
		FactoryData prop = getd(true);
		// Nothing is sent when no client call has been made yet, since the channel is created only
		// by clientCall.
		if (prop.clientCall != null) {
			try {
				prop.clientCall.cancel(origName, false);
			} catch (IOException re) {
				ScreenUtility.handleIOException(re);
			}
		}
	}
	public static void clientCancelAll() {
		FactoryData prop = getd(true);
		// Like clientCancel, this does nothing before the first client call; it does not consult
		// isAS.
		if (prop.clientCall != null) {
			try {
				prop.clientCall.cancelAll(false);
			} catch (IOException re) {
				ScreenUtility.handleIOException(re);
			}
		}
	}

    /**
     * Return the current timestamp
     * in the format YYYYMMDDhhmmsscc.
     * 
     * @return 	a numeric literal, representing
     *			the format YYYYMMDDhhmmsscc
     */
	public static NumericVar acceptFromTimestamp() {
		long result = 0L;
		GregorianCalendar now = CurrentDate.get();
		// Each field is scaled to its own digit positions in a 16-digit YYYYMMDDhhmmsscc value;
		// MONTH is zero-based in Calendar, hence the +1.
		result  = now.get(Calendar.YEAR)         * 1000000000000L;
		result += (now.get(Calendar.MONTH) +1)   * 10000000000L;
    	result += now.get(Calendar.DAY_OF_MONTH) * 100000000L;
    	result += now.get(Calendar.HOUR_OF_DAY)  * 1000000;
    	result += now.get(Calendar.MINUTE)       * 10000;
    	result += now.get(Calendar.SECOND)       * 100;
    	// Milliseconds are divided by 10, which truncates to hundredths: 13:05:09.457 contributes
    	// 13050945 to the low eight digits.
    	result += now.get(Calendar.MILLISECOND)  / 10;  
		return getNumLiteral(result, 16, 0, false);
	}
    /**
     * Return the current time
     * in the format hhmmsscc.
     * 
     * @return 	a numeric literal, representing
     *			the format hhmmsscc
     */
	public static NumericVar acceptFromTime() {
		long result = 0L;
		GregorianCalendar now = CurrentDate.get();
    	result += now.get(Calendar.HOUR_OF_DAY)  * 1000000;
    	result += now.get(Calendar.MINUTE)       * 10000;
    	result += now.get(Calendar.SECOND)       * 100;
    	result += now.get(Calendar.MILLISECOND)  / 10;  
		// Traced with 13:05:09.457: 13*1000000 + 5*10000 + 9*100 + 45 gives 13050945, returned as
		// an 8-digit literal.
		return getNumLiteral(result, 8, 0, false);
	}
    /**
     * Return the current date
     * in the format YYYYMMDD.
     * 
     * @return 	a numeric literal, representing
     *			the format YYYYMMDD
     */
    public static NumericVar acceptFromCenturyDate() {
    	return acceptFromDate(true);
    }
    /**
     * Return the current date
     * in the format YYMMDD.
     * 
     * @return 	a numeric literal, representing
     *			the format YYMMDD
     */
    public static NumericVar acceptFromDate() {
    	return acceptFromDate(false);
    }
    private static NumericVar acceptFromDate(boolean century) {
        long result = 0L;
        GregorianCalendar now = CurrentDate.get();
        int year = now.get(Calendar.YEAR);
        if (!century) {
        	// Without century only the last two digits of the year are kept; the fixed 6-digit
        	// literal preserves a leading zero in the year.
        	year = year % 100;
        }
        result += year * 10000;
        result += (now.get(Calendar.MONTH) +1) * 100;
        result += now.get(Calendar.DAY_OF_MONTH);
    	if (century) {
    		return getNumLiteral(result, 8, 0, false);
    	}
    	return getNumLiteral(result, 6, 0, false);
    }
    /**
     * Return the current day
     * in the format YYYYDDD.
     * 
     * @return 	a numeric literal, representing
     *			the format YYYYDDD
     */
    public static NumericVar acceptFromCenturyDay() {
    	return acceptFromDay(true);
    }
    /**
     * Return the current day
     * in the format YYDDD.
     * 
     * @return 	a numeric literal, representing
     *			the format YYDDD
     */
    public static NumericVar acceptFromDay() {
    	return acceptFromDay(false);
    }
	private static NumericVar acceptFromDay(boolean century) {
        long result = 0L;
        GregorianCalendar now = CurrentDate.get();
        int year = now.get(Calendar.YEAR);
        if (!century) {
        	year = year % 100;
        }
        // The day of the year (1 to 366) fills the three low digits, so day 45 of a year ending in
        // 07 gives 7045, shown as 07045 in the 5-digit literal.
        result += year * 1000;
        result += now.get(Calendar.DAY_OF_YEAR);
    	if (century) {
    		return getNumLiteral(result, 7, 0, false);
    	}
    	return getNumLiteral(result, 5, 0, false);
	}
    /**
     * Return the current day of week.
     * 
     * @return 	a numeric literal, that represent the 
     * 			day of the week, 1 to 7 where 1 represent 
     * 			Monday.
     */
    public static NumericVar acceptFromDayOfWeek() {
        long result = 0L;
        GregorianCalendar now = CurrentDate.get();
        // Calendar numbers the days from Sunday as 1; the switch maps them to Monday=1 through
        // Sunday=7, so Wednesday (Calendar value 4) gives 3.
        switch (now.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY 	: result = 7L; break;
        case Calendar.MONDAY 	: result = 1L; break;
        case Calendar.TUESDAY 	: result = 2L; break;
        case Calendar.WEDNESDAY : result = 3L; break;
        case Calendar.THURSDAY 	: result = 4L; break;
        case Calendar.FRIDAY 	: result = 5L; break;
        case Calendar.SATURDAY 	: result = 6L; break;
        }
    	return getNumLiteral(result, 1, 0, false);
    }
    /**
     * Return the system information.
     * 
     * @return 	an alphanumeric literal containing
     *			the system information like operating system,
     *			version, user id etc.
     */
    public static PicX acceptFromSystemInfo() {
        // Builds a 68-byte group and redefines subfields over it at fixed offsets; each subfield
        // writes straight into the group's memory, and the group is what gets returned.
        PicX SYSTEM_INFORMATION = getVarAlphanum(getMem(68), 0, 68, false, null, null, 
        		null, "SYSTEM-INFORMATION", false, false); // 0 X(68)
        PicX OPERATING_SYSTEM 	= getVarAlphanum(SYSTEM_INFORMATION, 0, 10, false, null, null,
        		null, "OPERATING-SYSTEM", false, false); // 0 X(10)
        PicX USER_ID 			= getVarAlphanum(SYSTEM_INFORMATION, 10, 12, false, null, null, 
        		null, "USER-ID", false, false); // 10 X(12)
        PicX STATION_ID 		= getVarAlphanum(SYSTEM_INFORMATION, 22, 12, false, null, null,
        		null, "STATION-ID", false, false); // 22 X(12)
        PicX filler1 			= getVarAlphanum(SYSTEM_INFORMATION, 34, 1, false, null, null, 
        		null, "FILLER", false, false); // 34 X
        PicX filler2 			= getVarAlphanum(SYSTEM_INFORMATION, 35, 1, false, null, null, 
        		null, "FILLER", false, false); // 35 X
        PicX filler3 			= getVarAlphanum(SYSTEM_INFORMATION, 36, 1, false, null, null, 
        		null, "FILLER", false, false); // 36 X
        PicX filler4 			= getVarAlphanum(SYSTEM_INFORMATION, 37, 1, false, null, null, 
        		null, "FILLER", false, false); // 37 X
        PicX RUNTIME_VERSION 	= getVarAlphanum(SYSTEM_INFORMATION, 38, 6, false, null, null, 
        		null, "RUNTIME-VERSION", false, false); // 38 X(6)
        // Three 2-digit numeric fields cover the six bytes of RUNTIME-VERSION at offsets 38, 40
        // and 42 and are filled from Version.major, Version.minor and Version.spack.
        NumericVar RUNTIME_MAJOR_VERSION = getVarDisplayAcu(RUNTIME_VERSION, 38, 2, false, 
        		null, null, null, "RUNTIME-MAJOR-VERSION", false, 2, 0, false, false, false); // 38
        NumericVar RUNTIME_MINOR_VERSION = getVarDisplayAcu(RUNTIME_VERSION, 40, 2, false, 
        		null, null, null, "RUNTIME-MINOR-VERSION", false, 2, 0, false, false, false); // 40
        NumericVar RUNTIME_RELEASE 		 = getVarDisplayAcu(RUNTIME_VERSION, 42, 2, false, 
        		null, null, null, "RUNTIME-RELEASE", false, 2, 0, false, false, false); // 42 99
        PicX filler5 			= getVarAlphanum(SYSTEM_INFORMATION, 44, 1, false, null, null, 
        		null, "FILLER", false, false); // 44 X
        PicX SERIAL_NUMBER 		= getVarAlphanum(SYSTEM_INFORMATION, 45, 20, false, null, null, 
        		null, "SERIAL-NUMBER", false, false); // 45 X(20)
        PicX filler6 			= getVarAlphanum(SYSTEM_INFORMATION, 65, 1, false, null, null, 
        		null, "FILLER", false, false); // 65 X
        getVarAlphanum(SYSTEM_INFORMATION, 66, 1, false, null, null, 
        		null, "FILLER", false, false); // 66 X
        PicX filler8 			= getVarAlphanum(SYSTEM_INFORMATION, 67, 1, false, null, null, 
        		null, "FILLER", false, false); // 67 X
        // Configuration properties take precedence over the JVM system properties, and an empty
        // string is the final fallback.
        OPERATING_SYSTEM.set(Config.getProperty(".os.name", System.getProperty("os.name", "")));
        USER_ID.set(Config.getProperty(".user.name", System.getProperty("user.name", "")));
        STATION_ID.set(Config.getProperty(".station", ""));
        filler1.set("Y");
        filler2.set("Y");
        filler3.set("Y");
        filler4.set("Y");
        filler5.set("N");
        RUNTIME_MAJOR_VERSION.set(CobolNum.noo(Version.major, 0), false, false);
        RUNTIME_MINOR_VERSION.set(CobolNum.noo(Version.minor, 0), false, false);
        RUNTIME_RELEASE.set(CobolNum.noo(Version.spack, 0), false, false);
        String serialNumber = "XXXXXXXXXXXXXXXXXXXX";
        // Without a .licinfo property the 20-character placeholder is used; it contains no "##",
        // so the split yields a single piece and the placeholder stays as the serial number.
        String licinfo = Config.getProperty(".licinfo", serialNumber);
        if (licinfo.length() > 0) {
	        // A fixed-length tail is dropped, the rest is split on "##", and the second piece, cut
	        // at its first '/', becomes the serial number.
	        String ss[] = licinfo.substring(0, licinfo.length() - 9).split("(##)");
	        if(ss.length > 1) {
	        	serialNumber = ss[1];
	            int idx = serialNumber.indexOf('/'); 
	            if(idx >= 0) {
	                serialNumber = serialNumber.substring(0,idx);
	            }
	        }
        }
		SERIAL_NUMBER.set(serialNumber);
        filler6.set("Y");
        // The last flag byte reports whether OSValidator detects a 64-bit system.
        filler8.set(OSValidator.is64bit() ? "Y" : "N"); // 64/32 bit system 
        return SYSTEM_INFORMATION;
    }
    /**
     * Return the line number, taken from the station property (0 if not set).
     * 
     * @param decPointComma		decimal point is comma
     * @return 	a numeric literal, representing the line
     */
    public static NumericVar acceptFromLineNumber(boolean decPointComma) {
    	// The station property is parsed as a numeric-edited string, so a missing property gives
    	// 0.
    	return Functions.numValC(Config.getProperty(".station", "0"), decPointComma, '\0');
    }
    /**
     * Simulate an ACCEPT without any object to receive the data from console.
     */
    public static void acceptOmitted() {
    	acceptOmitted(null);
    }
    /**
     * Simulate an ACCEPT without any object to receive the data from console.
     * 
     * @param filename	the input file, or null
     */
    public static void acceptOmitted(String filename) {
		GuiFactory gf = ScreenUtility.getGuiFactory();
		try {
			gf.acceptOmitted(filename);
		} catch (IOException re) {
			ScreenUtility.handleIOException(re);
		}
    }
    /**
     * ACCEPT FROM CONSOLE.
     * 
     * @return 	the value
     */
    public static PicX acceptFromConsole() {
    	return acceptFromConsole(null);
    }
    /**
     * ACCEPT FROM CONSOLE.
     * 
     * @param filename		the input file, or null
     * @return 	the value
     */
    public static PicX acceptFromConsole(String filename) {
		GuiFactory gf = ScreenUtility.getGuiFactory();
		if (filename != null) {
			// A file name is expanded through BaseFile before the GUI factory reads from it; a
			// null name means standard input.
			filename = BaseFile.expandFileName(filename);
		} 
		try {
			return getStrLiteral(gf.acceptFromSysIn(filename));
		} catch (IOException re) {
			ScreenUtility.handleIOException(re);
		}
		// Reached only after an I/O failure has been handled, and gives an empty literal in place
		// of a value.
		return getStrLiteral("");
    }
    /**
     * DISPLAY UPON SYSERR.
     * 
     * @param flush		force flush on output stream
     * @param str		the string
     */
    public static void displayUponSysErr(boolean flush, String str) {
    	displayUponSysErr(flush, str, true);
    }
    /**
     * DISPLAY UPON SYSERR.
     * 
     * @param flush		force flush on output stream
     * @param str		the string
     * @param eol		write the eoln if true
     */
    public static void displayUponSysErr(boolean flush, String str, boolean eol) {
        ContextEnv.get().displayUponSysErr(flush, str, eol);
    }
    /**
     * DISPLAY UPON SYSOUT.
     * 
     * @param flush		force flush on output stream
     * @param str		the string
     */
    public static void displayUponSysOut(boolean flush, String str) {
    	// All SYSOUT overloads end in the six-argument form; without a file they pass record
    	// length 0 and line-sequential true.
    	displayUponSysOut(null, 0, true, flush, str, true);
    }
    /**
     * DISPLAY UPON SYSOUT.
     * 
     * @param flush		force flush on output stream
     * @param str		the string
     * @param eol		write the eoln if true
     */
	public static void displayUponSysOut(boolean flush, String str, boolean eol) {
		displayUponSysOut(null, 0, true, flush, str, eol);
	}
	/**
     * DISPLAY UPON SYSOUT.
     * 
     * @param filename	if not null it will be used to open the file.
     * @param recLen	the length of the records written to filename.
     * @param lineSeq	if filename is not null it specifies the line sequential property
     * @param flush		force flush on output stream
     * @param str		the string
     */
    public static void displayUponSysOut(String filename, int recLen, boolean lineSeq, boolean flush, String str) {
    	displayUponSysOut(filename, recLen, lineSeq, flush, str, true);
    }
    /**
     * DISPLAY UPON SYSOUT.
     * 
     * @param filename	if not null it will be used to open the file.
     * @param recLen	the length of the records written to filename.
     * @param lineSeq	if filename is not null it specifies the line sequential property
     * @param flush		force flush on output stream
     * @param str		the string
     * @param eol		write the eoln if true
     */
	public static void displayUponSysOut(String filename, int recLen, boolean lineSeq, boolean flush, String str, boolean eol) {
		GuiFactory gf = ScreenUtility.getGuiFactory();
		if (filename != null) {
			filename = BaseFile.expandFileName(filename);
		} 
		try {
			gf.displayUponSysOut(flush, str, filename, recLen, lineSeq, eol);
		} catch (IOException re) {
			ScreenUtility.handleIOException(re);
		}
	}
    /**
     * Return the command line arguments joined by spaces, or "" if null or none.
     * 
     * @param args original arguments
     * @return the argument.
     */
	public static PicX acceptFromCommandLine(String[] args) {
		String result = "";
		if (args != null && args.length > 0) {
			// Joins the arguments with single spaces and no trailing space, so {"a", "b"} gives "a
			// b"; a null or empty array gives "".
			for (int i=0; ; i++) {
				result += args[i];
				if (i+1 >= args.length) {
					break;
				}
				result += ' ';
			}
		}
		return getStrLiteral(result);
	}
	/**
	 * Return the command line argument in a one element string array.
	 *
	 * @param arg The argument for command line
	 */
	public static String[] displayUponCommandLine(String arg) {
		return new String[] { arg };
	}
    /**
     * ACCEPT FROM ENVIRONMENT.
     * 
     * @param key	environment key
     * @return the environment value
     */
	public static String acceptFromEnv(String key) {
		return acceptFromEnv(key, false);
	}

    /**
     * ACCEPT FROM ENVIRONMENT.
     * 
     * In case no exception is specified
     * an empty string is returned, instead
     * of raising the runtime error.
     * 
     * @param key	environment key
     * @param excpt	specify if exception is needed
     * @return the environment value
     */
	public static String acceptFromEnv(String key, boolean excpt) {
		String result;
		// The key becomes a property name, so "File-Prefix" is looked up as ".file_prefix".
		result = Config.getProperty("." + key.trim().toLowerCase().replace('-','_'), null);
		if (result == null) {
			if (excpt) {
				throw AcceptException.go;
			}
			return "";
		}
		int idx;
		// Only when veltera.env.trunc_on_null is set is the value cut at its first NUL character.
		if (Config.getProperty("veltera.env.trunc_on_null", false)
			&& (idx = result.indexOf('\000')) >= 0) {
			result = result.substring(0, idx);
		}
		return result;
	}
	/**
	 * DISPLAY UPON ENVIRONMENT.
	 * 
	 * @param key	environment key
	 * @param value	environment value
	 */
	public static void setEnv(String key, String value) {
		setEnv(new String[]{key}, new String[]{value});
	}
	/**
	 * DISPLAY UPON ENVIRONMENT.
	 * 
	 * @param keys	array of environment keys
	 * @param values value for the above keys
	 * @return	true if all goes ok
	 */
	public static boolean setEnv(String keys[], String values[]) {
		boolean result = true;
		for (int i=0; i<keys.length; i++) {
			// The caller's arrays are rewritten in place: values lose their trailing spaces and
			// keys are trimmed and lowercased.
			values[i] = rightTrim(values[i]); // trailing spaces are cut
			keys[i] = keys[i].trim().toLowerCase();
			// The keystroke test runs before hyphens are replaced, so only the exact name
			// "keystroke" reaches C$KEYSTROKE and it is never stored as a property.
			if (keys[i].equals("keystroke")) {
				C$KEYSTROKE.set(values[i]);
			} else {
				keys[i] = keys[i].replace('-','_');
				// A rejected property makes the overall result false, but the remaining keys are
				// still processed.
				if (Config.setProperty("." + keys[i], values[i], true)) {
					// Changing either close_on_exit name updates the cached flag in FactoryData,
					// so the new setting holds without the property being read again.
					if (m20970 && (keys[i].equals("file.close_on_exit") || keys[i].equals("close_on_exit"))) {
						FactoryData fd = (FactoryData)VelteraSystem.get(FactoryData.class);
				       	fd.closeOnExit = Config.getProperty("." + keys[i], false);
					}
				} else {
					result = false;
				}
			}
		}
		return result;
	}
	/**
	 * Return the runtime properties as a map of names to values.
	 *
	 * @return	the properties map
	 */
	public static HashMap getEnvList(){
		HashMap envList = new HashMap();
		Properties pp = Config.getVelteraProperties();
		// propertyNames also lists names that come only from the default properties, so they
		// appear in the returned map as well.
		Enumeration en = Config.getVelteraProperties().propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement().toString();
			String value = pp.getProperty(key);
			System.out.println("In getEnvList add to Return("+key+","+value+")");
			envList.put(key, value);
		}
		return envList;
	}
	/**
	 * DISPLAY UPON ENVIRONMENT-VALUE.
	 */
	public static void displayUponEnvValue(String value, boolean excp) {
		FactoryData f = getd(true);
		// Writes to the name stored by displayUponEnvName; that method must run first for envName
		// to hold a key.
		if (setEnv(new String[]{f.envName}, new String[]{value})) {
			f.envValue = value;
		} else if (excp ) {
			throw DisplayException.go;
		} 
	}
	/**
	 * DISPLAY UPON ENVIRONMENT-NAME.
	 */
	public static void displayUponEnvName(String name, boolean excp) {
		FactoryData f = getd(true);
		// Caches the variable's current value (null when it is not set) together with the name for
		// a later DISPLAY UPON ENVIRONMENT-VALUE.
		f.envValue = Config.getProperty("." + name.trim().toLowerCase().replace('-','_'), null);
		f.envName = name;
	}
}
