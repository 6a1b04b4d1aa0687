/*
 * Supplies the runtime's shared byte constants, its configuration switches, its per-runtime state
 * and its construction of edited COBOL data items. The static initializers read Config once at
 * class load. They fill process-wide buffers of spaces, zero digits and high values, and compute
 * substring-check flags. getd lazily builds one FactoryData per VelteraSystem context, and nearly
 * every other static method reaches its shared tables through it: shared memory blocks, EXTERNAL
 * variables, call loader and remote connections. Nested classes adapt ServerCall so
 * RemoteConnections can forward program calls, cancels and static method calls to a server,
 * copying argument values back and rethrowing server-side exceptions locally. The getVar* methods
 * build a variable over a parent group or a raw byte array, and reuse EXTERNAL items by name.
 */
package com.veltera.rts;
import com.veltera.gui.GuiFactory;
import com.veltera.gui.ScreenUtility;
import com.veltera.gui.ServerCall;
import com.veltera.interfaces.debugger.IDebuggerExtension2;
import com.veltera.io.BaseFile;
import com.veltera.io.CobolFile;
import com.veltera.java.VelteRa;
import com.veltera.lib.C$KEYSTROKE;
import com.veltera.logger.LoggerFactory;
import com.veltera.so.DynamicCall;
import com.veltera.so.StaticCall;
import com.veltera.types.CobolNum;
import com.veltera.types.CobolVar;
import com.veltera.types.LiteralAll;
import com.veltera.types.LiteralAllN;
import com.veltera.types.NumericLiteralAll;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.Pic9Comp_1;
import com.veltera.types.Pic9Comp_2;
import com.veltera.types.Pic9Comp_3;
import com.veltera.types.Pic9Comp_4;
import com.veltera.types.Pic9Comp_5;
import com.veltera.types.Pic9Comp_6;
import com.veltera.types.Pic9Comp_9;
import com.veltera.types.Pic9Comp_N;
import com.veltera.types.Pic9Comp_X;
import com.veltera.types.PicAlphaEdit;
import com.veltera.types.PicAlphaEditG;
import com.veltera.types.PicAlphaEditN;
import com.veltera.types.PicDisplay;
import com.veltera.types.PicDisplayLZ;
import com.veltera.types.PicDisplayWP;
import com.veltera.types.PicG;
import com.veltera.types.PicGAnyLength;
import com.veltera.types.PicInt;
import com.veltera.types.PicIntLE;
import com.veltera.types.PicLong;
import com.veltera.types.PicLongLE;
import com.veltera.types.PicN;
import com.veltera.types.PicNAnyLength;
import com.veltera.types.PicNativeDouble;
import com.veltera.types.PicNativeFloat;
import com.veltera.types.PicNumEdit;
import com.veltera.types.PicNumEditN;
import com.veltera.types.PicShort;
import com.veltera.types.PicShortLE;
import com.veltera.types.PicX;
import com.veltera.types.PicXAnyLength;
import com.veltera.types.PicXF;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class Factory implements RuntimeErrorsNumbers, Serializable {

    static final String LIBPKG = "com.veltera.lib" ;
    static final String libPkg = LIBPKG + "." ;

    /**
     * SPACE and ZERO come from getStrLiteral, so they follow the runtime's literal encoding rather
     * than a fixed byte value; they are declared above the static block because that block reads
     * them while filling spaces and zeroes.
     */
    public static final byte SPACE = getStrLiteral(" ").tobyte() ;
    public static final byte ZERO = getStrLiteral("0").tobyte() ;
    public static final int CONST_LEN = 1024 ;
    /**
     * These public arrays are shared by the whole process and are mutable; lowValues is never
     * written here, so it keeps Java's default of all zero bytes.
     */
    public static byte[] spaces     = new byte[CONST_LEN] ;
    public static byte[] zeroes     = new byte[32] ;
    public static byte[] lowValues  = new byte[CONST_LEN] ;
    public static byte[] highValues = new byte[CONST_LEN] ;


    private static Hashtable callNamesCache = new Hashtable();

    /**
     * Read once at class load; a later change to the property does not affect this constant.
     */
    public static final boolean LITTLE_ENDIAN =
            Config.getProperty(".little_endian",Config.LITTLE_ENDIAN) ;
    public static final boolean UTF16LE =
            Config.getProperty(".utf16.little_endian", false);

    /**
     * Set in the static block below: 1 when the property's first character means yes (Y, S, T or
     * 1, either case), 0 when it means no (N, F or 0), otherwise the whole property read as an int
     * with default 0; for example "true" gives 1, "no" gives 0 and "2" gives 2.
     */
    public static int substringCheck;
    static{
        char tmp = Config.getProperty("veltera.array_check","N").charAt(0);
        // Only the first character is tested, so values such as "Yes" or "False" are accepted
        // without a full match.
        tmp = Config.getProperty("veltera.substring_check",
		"veltera.substring.check", "N").charAt(0);
	if (tmp=='Y' || tmp=='y' || tmp=='S' || tmp=='s' || tmp=='T' || tmp=='t'
		|| tmp == '1') {
	    substringCheck = 1;
	} else if (tmp=='N' || tmp=='n' || tmp=='F' || tmp=='f' || tmp == '0') {
	    substringCheck = 0;
	} else {
	    substringCheck = Config.getProperty("veltera.substring_check",
		    "veltera.substring.check", 0);
	}
	
        VelteraSystem.setLoaded(Factory.class);
        // warn the user when the license is flagged as expired
        if (Config.getProperty(".expired", true)) {
            // Runs inside static initialization, so the dialog appears at most once per class
            // loader, the first time Factory is touched.
            ErrorBox.showError("LicenseExpired",
                    "The license key has expired. Contact Examplesoft or your distributor for technical support.");
        }
        // Both buffers are filled across the full CONST_LEN; -1 as a byte is 0xFF, the high-value
        // byte.
        for (int i = CONST_LEN - 1; i >= 0; i--) {
            spaces[i] = SPACE;
            highValues[i] = -1;
        }
        // zeroes is only 32 bytes long, independent of CONST_LEN, so callers must not read past
        // index 31.
        for (int i = zeroes.length - 1; i >= 0; i--) {
            zeroes[i] = ZERO;
        }
    }

    /**
     * Static initializers run in textual order, so these settings are read after the static block
     * above, including its license check, has run.
     */
    public static final boolean substr0lenAll = Config.getProperty("veltera.substring.zero_len_all",true);

    public static final boolean substrUnbound =
        Config.getProperty("veltera.substring.unbound",false);

    public static final int upper_lower_method =
            Config.getProperty("veltera.upper_lower_method",1);

    public static final boolean setEnvUpdatesCloseOnExit = 
        Config.getProperty(".m20970",true);

    public static final char NUM_PREFIX = '$' ;

    /**
     * Unlike the final flags above, sqlCallInt and sqlcaDb2 are plain static fields and can be
     * reassigned while the program runs.
     */
    public static boolean sqlCallInt = Config.getProperty(
            "veltera.oracle.sqlcall.internal", false);
    public static boolean sqlcaDb2 = false;
    /**
     * The global arguments.
     */
    public String[] gArgs ;
    private static Method clearCache;
    
    /**
     * Holds one remote static-method request. Each invoke resends it through
     * ServerCall.callStaticMethod, which answers with a two-slot array: the return value at index
     * 0 and any error at index 1.
     */
    static class IsRemoteMethodImpl implements IsRemoteMethod {

	private ServerCall serverCall;
        private final String className, methodName, signature;
	private final Object[] parameters;

	public IsRemoteMethodImpl(ServerCall serverCall, String className,
		String methodName, String  signature, Object[] parameters) {
	    super();
	    this.serverCall = serverCall;
	    this.className = className;
	    this.methodName = methodName;
	    this.signature = signature;
	    this.parameters = parameters;
	}
	
	@Override
	public Object invoke(){
	    Object[] result;
	    try {
		result = serverCall.callStaticMethod(className, methodName, signature, parameters);
	    } catch (IOException e) {
		// Wrapping the transport failure into the same value/error shape lets the single check
		// below handle both network errors and server-side errors.
		result = new Object[]{null, new VelteraRuntimeException(e)};
	    }
	    // A non-null error slot is thrown instead of returning; when it is null, result[0],
	    // possibly null itself, is the method's return value.
	    if(result[1] != null){
		throw (VelteraRuntimeException)result[1];
	    }
            return result[0];
	}
    	
    }
    
    /**
     * Proxy for a program that runs on the server under callName; the isCp flag is passed
     * unchanged to both ServerCall.call and ServerCall.cancel.
     */
    private static class IsRemoteImpl implements IsRemote {

	private final ServerCall serverCall;
        private final String callName;
        private final boolean isCp;

	public IsRemoteImpl(ServerCall sCall, String name, boolean isCp) {
	    super();
	    serverCall = sCall;
	    callName = name;
            this.isCp = isCp;
	}
	
        @Override
	public Object call(Object[] argv){
            try {
                // Calls through this entry point surface an IOException as a CallOverflowException
                // carrying the program name, so callers need not handle a checked exception.
                return call(callName, argv, false);
            } catch(IOException ex){
                throw new CallOverflowException(callName, ex);                
            }
	}
	
        @Override
	public void perform(int begin, int end){}
        
        @Override
        public void cancel(){
            // Asks the server to cancel the program; a communication failure becomes an unchecked
            // VelteraRuntimeException.
            try {
                serverCall.cancel(callName, isCp);
            } catch (IOException ex) {
		throw new VelteraRuntimeException(ex);
            }
        }

        @Override
	public String getName(){
	    return callName;
	}

        @Override
        public void finalize(){
        }
        
        /**
         * The request always names callName, whatever name is given, and passes isNew to
         * ServerCall.call.
         */
        @Override
	public Object call(String name, Object[] argv, boolean isNew)
                throws IOException {
	    // A null argv is sent as an empty argument list.
	    int j, argLen = argv == null ? 0 : argv.length;
	    Object[] argv0 = new Object[argLen];
	    // Each argument is converted by getRemoteArg into the form that is sent to the server; the
	    // caller's originals stay in argv so they can be updated afterwards.
	    for(j = 0; j < argLen; j++) argv0[j] = getRemoteArg(argv[j]);
	    // The reply holds the arguments' new values first, followed by one slot with either the
	    // return value or a Throwable.
	    Object[] rv = serverCall.call(callName, argv0, isNew, isCp);
	    // Exception is always returned as last element
	    if(argLen >= rv.length) argLen = rv.length - 1;
            // eventually transform the returned exception into a runtime exception
            // so that it can be thrown to the caller
	    if(rv[argLen] instanceof Throwable){
	    	    // StopRunException, other RuntimeExceptions and Errors are rethrown as they are,
	    	    // keeping their type; any other Throwable, such as a checked exception, is wrapped
	    	    // in VelteraRuntimeException.
	    	    if(rv[argLen] instanceof StopRunException){
                          throw (StopRunException)rv[argLen];
                    } else if(rv[argLen] instanceof RuntimeException){
                          throw (RuntimeException)rv[argLen];
                    } else if(rv[argLen] instanceof Error){
                          throw (Error)rv[argLen];
                    } else {
                          throw new VelteraRuntimeException((Throwable)rv[argLen]);
                    }
	    }
	    // setRemoteArg copies each returned value into the caller's argument. When the loop ends j
	    // equals argLen, so rv[j] is the slot after the arguments. For example, with 2 arguments
	    // and a 3-slot reply, rv[0] and rv[1] go back into argv and rv[2] is returned.
	    for(j = 0; j < argLen; j++) setRemoteArg(rv[j], argv[j]);
	    return rv[j];
	}
    	
    }
    /**
     * Handed to RemoteConnections when FactoryData is created; every request gets a fresh adapter
     * object and nothing is cached here.
     */
    static class IsRemoteFactoryImpl implements IsRemoteFactory {

	public IsRemoteFactoryImpl() {
	}

        @Override
	public IsRemoteMethod getIsRemoteMethod(ServerCall serverCall, String className,
                String methodName, String signature, Object[] parameters){
	    return new IsRemoteMethodImpl(serverCall, className, methodName, signature, parameters);
	}

        @Override
	public IsRemote getIsRemote(ServerCall serverCall, String callName, boolean isCp){
	    return new IsRemoteImpl(serverCall, callName, isCp);
	}
    }
    /**
     * Makes sure FactoryData exists, then asks it for a CallLoader. The code prefix and the
     * apply_code_path flag are read from Config on every call.
     */
    public static CallLoader getLoader() {
        return getd( true ).getCallLoader(
        	Config.getProperty(".code_prefix", ""),
        	Config.getProperty(".apply_code_path", false));
    }    
    /**
     * Returns the FactoryData registered in VelteraSystem. With createNew false it returns null
     * when none exists yet; with true it builds and configures one on first use.
     */
    public static FactoryData getd(boolean createNew) {
        FactoryData Return;
        if ((Return = (FactoryData)VelteraSystem.get(FactoryData.class)) == null && createNew) {
            // The new instance is registered before its fields are set, so a nested getd during
            // the steps below finds this same instance instead of building a second one.
            VelteraSystem.set(FactoryData.class, Return = new FactoryData());
            Return.remoteConns = new RemoteConnections(new IsRemoteFactoryImpl());
            // The same RemoteConnections object is also registered under its own class, so it can
            // be looked up without going through FactoryData.
            VelteraSystem.set(RemoteConnections.class, Return.remoteConns);
            Return.closeOnExit = Config.getProperty(".file.close_on_exit", ".close_on_exit", false);
            if (!Config.getProperty(".recursion_data_global", true)) {
                // A separate recurCallList is created only when recursion data is not global;
                // otherwise the field keeps whatever FactoryData gives it by default.
                Return.recurCallList = new Hashtable();
            }
            Return.decimalPointIsComma = Config.getProperty(".runtime.decimal_point_is_comma", false);
            String s = Config.getProperty(".runtime.currency", "$");
            // Only the first character of the property is kept and an empty value falls back to
            // '$'; for example "EUR" yields 'E'.
            Return.currencyChar = s.length() > 0 ? s.charAt(0) : '$';
            CallRun.CommandLineArgs gArgs;
            // Command-line arguments are looked up for the current thread only; when none are
            // registered, gArgs keeps its prior value.
            if ((gArgs = (CallRun.CommandLineArgs)VelteraSystem.getIfExists(CallRun.CommandLineArgs.class, Thread.currentThread())) != null) {
                Return.xArgs.gArgs = gArgs.commandLineArgs;
            }
            // A call/cancel hook handler is created only when its class name is configured; it
            // gets the same code prefix settings as getLoader.
            String callHdlClassName = Config.getProperty("veltera.call_cancel.hook", null);
            if (callHdlClassName != null) {
                Return.createCallHandler(callHdlClassName, Config.getProperty(".code_prefix", ""),
                                        Config.getProperty(".apply_code_path", false));
            }
            
        }
        return Return;
    }

    public static FactoryData getCurrent(){
        return getd(true);
    }
    /**
     * Returns the Factory held by the current FactoryData, so there is one such instance per
     * FactoryData, and it carries gArgs.
     */
    public static Factory get(){
        return getd(true ).xArgs;
    }
 
    /**
     * Lengths from 1 to 16 enter the switch at their own case and fall through every lower case,
     * copying exactly len bytes. For example, len 3 runs cases 3, 2 and 1 and then breaks. Zero
     * copies nothing, and every other length, including a negative one, goes to System.arraycopy.
     * The unrolled path copies forward, so overlapping ranges within one array can give a
     * different result than System.arraycopy would.
     */
    public final static void myArraycopy( byte[] src, int srcPos,
            byte[] dst, int dstPos,
            int len ) throws ArrayIndexOutOfBoundsException {
        // small lengths are copied by an unrolled fall-through
        switch( len ) {
        case 0:{ break;}
        case 16: {dst[dstPos++] = src[srcPos++];}
        case 15: {dst[dstPos++] = src[srcPos++];}
        case 14: {dst[dstPos++] = src[srcPos++];}
        case 13: {dst[dstPos++] = src[srcPos++];}
        case 12: {dst[dstPos++] = src[srcPos++];}
        case 11: {dst[dstPos++] = src[srcPos++];}
        case 10: {dst[dstPos++] = src[srcPos++];}
        case  9: {dst[dstPos++] = src[srcPos++];}
        case  8: {dst[dstPos++] = src[srcPos++];}
        case  7: {dst[dstPos++] = src[srcPos++];}
        case  6: {dst[dstPos++] = src[srcPos++];}
        case  5: {dst[dstPos++] = src[srcPos++];}
        case  4: {dst[dstPos++] = src[srcPos++];}
        case  3: {dst[dstPos++] = src[srcPos++];}
        case  2: {dst[dstPos++] = src[srcPos++];}
        case  1: {dst[dstPos++] = src[srcPos++];}
            break ;
        default: System.arraycopy( src, srcPos, dst, dstPos, len ) ;
        }
    }
    public final static void myArraycopy( int[] src, int srcPos,
            int[] dst, int dstPos,
            int len ) throws ArrayIndexOutOfBoundsException {
        // Copies forward one element at a time; a len of zero or less copies nothing and raises no
        // exception.
        for( int end=srcPos + len ; srcPos < end ;) {
            dst[dstPos++] = src[srcPos++] ;
        }
    }
    public final static void myArraycopy( char[] src, int srcPos,
            char[] dst, int dstPos,
            int len ) throws ArrayIndexOutOfBoundsException {
        for( int end=srcPos + len ; srcPos < end ;) {
            dst[dstPos++] = src[srcPos++] ;
        }
    }
    public final static void myArraycopy( Object[] src, int srcPos,
            Object[] dst, int dstPos,
            int len ) throws ArrayIndexOutOfBoundsException {
        for( int end=srcPos + len ; srcPos < end ;) {
            dst[dstPos++] = src[srcPos++] ;
        }
    }


     /**
     * Fill an array of bytes with a single byte.<br>
     * The destination array must exist and have length greater than (or at least equal to) toIdx.<br>
     * @param src The array to fill.
     * @param fromIdx The index of the first element.
     * @param toIdx The index of the last element + 1.<br>The number of filled elements is toIdx-fromIdx.<br>
     * @param val The byte for filling the array.
     */

    public static final void myFill( byte[] src, int fromIdx, int toIdx,
            byte val ) throws IndexOutOfBoundsException {
        // Nothing is written when fromIdx is not below toIdx.
        for( ;fromIdx<toIdx; fromIdx++ ) {
            src[fromIdx] = val;
        }
    }

    /**
     * Fill an array of bytes with a 2-bytes pattern.<br>
     * The destination array must exist and have length greater than (or at least equal to) toIdx.
     * @param src The array to fill.
     * @param fromIdx The index of the first element.
     * @param toIdx The index of the last element + 1 to fill. The number of filled elements is toIdx-fromIdx
     * @param val this array must have at least two elements.
     */

    public static final void myFill( byte[]src, int fromIdx, int toIdx,
            byte[] val ) throws IndexOutOfBoundsException {
        // For an odd count one val[1] is written first, so the remaining even count ends on a
        // whole val[0],val[1] pair at toIdx. For example, fromIdx 0 and toIdx 5 gives
        // val[1],val[0],val[1],val[0],val[1].
        if( ((toIdx-fromIdx) & 1) !=0 ) {
            src[fromIdx++] = val[1];
        }
        while( fromIdx<toIdx ) {
            src[fromIdx++] = val[0];
            src[fromIdx++] = val[1];
        }
    }

    /**
     * Fill an array of chars with a single char.<br>
     * The destination array must exist and have length greater than (or at least equal to) toIdx.<br>
     * @param src The array to fill.
     * @param fromIdx The index of the first element to fill.
     * @param toIdx The index of the last element + 1 to fill. The number of filled elements is toIdx-fromIdx<br>
     * @param val The char for filling the array.
     */

    public static final void myFill( char[] src, int fromIdx, int toIdx,
            char val ) throws IndexOutOfBoundsException {
        for( ;fromIdx<toIdx; fromIdx++ ) {
            src[fromIdx] = val;
        }
    }

    /**
     * Get a shared memory block.
     * @param name the name of the memory block.
     * @param size the block size.
     * @return the block memory
     */
    public static byte[] getSharedMem( String name, int size ) {
        // Delegates with a fill byte of zero.
        return getSharedMem( name, size, (byte)0 );
    }
    /**
     * Get a shared memory block.
     * @param name the name of the memory block.
     * @param size The block size
     * @param val The value to copy to the block
     * @return the block memory
     */
    public static byte[] getSharedMem( String name, int size, byte val ) {
        byte[] Return;
        // The first request for a name allocates the block and stores it in FactoryData.sharedMem.
        // Later requests return that same array, and their size and val are ignored.
        if( (Return=(byte[])getd(true ).sharedMem.get(name)) == null ) {
            Return = getMem( size, val ) ;
            getd(true ).sharedMem.put(name, Return );
        }
        return Return;
    }
    /**
     * Get a byte array and fill it with spaces.
     * @param size the size of the array.
     * @return the array.
     */

    public static byte[] getMemN( int size ) {
        // A new array is allocated on every call and filled entirely with SPACE; size 0 gives an
        // empty array.
        byte[] Return = new byte[ size ] ;
        myFill( Return, 0, size, SPACE );
        return Return;
    }
    /**
     * Get a byte array and fill it with spaces.
     * @param size the size of the array.
     * @return the array.
     */

    public static byte[] getMem( int size ) {
        byte[] Return = new byte[ size ] ;
        myFill( Return, 0, size, SPACE );
        return Return;
    }

    /**
     * Get a byte array and fill it with a value.
     * @param size the size of the array.
     * @param val the value to copy in each byte of the array.
     * @return the array.
     */
    public static byte[] getMem( int size, byte val ) {
        byte[] Return = new byte[ size ] ;
        // Every byte from 0 to size is set to val.
        myFill( Return, 0, size, val );
        return Return;
    }
    /**
     * Return true if name is already inserted in the externVars hashtable.
     * @param name the key of the external variable.
     * @return true if name is already inserted in the externVars hashtable.
     */
    public static boolean isExternal(String name) {
        // True once setExt has stored a variable under the name for this FactoryData.
        return getd(true).externVars.get(name) != null;
    }
    /**
     * Returns null when no variable is registered under name. An existing one must have exactly
     * the class name type and a getMaxLength of len, or runtime error 18 is raised with the name.
     * For example, one program declaring an EXTERNAL item 10 long and another declaring it 12 long
     * fails here.
     */
    private static CobolVar getExt(String name, String type, int len) {
        CobolVar Return = (CobolVar)getd(true).externVars.get( name );
        if(Return != null && ( !Return.getClass().getName().equals(type) || Return.getMaxLength() != len)) {
            throw new VelteraRuntimeException(18, name);
        }
        return Return;
    }
    /**
     * Each typed accessor casts getExt's result; the class-name check in getExt makes the cast
     * match when callers pass that class's own name as type.
     */
    private static PicXAnyLength getExtPicXAnyLength(String name, String type, int len) {
        return (PicXAnyLength)getExt(name,type,len);
    }
    private static PicGAnyLength getExtPicGAnyLength(String name, String type, int len) {
        return (PicGAnyLength)getExt(name,type,len);
    }
    private static PicNAnyLength getExtPicNAnyLength(String name, String type, int len) {
        return (PicNAnyLength)getExt(name,type,len);
    }
    private static PicN getExtPicN(String name, String type, int len) {
        return (PicN)getExt(name,type,len);
    }
    private static PicX getExtPicX(String name, String type, int len) {
        return (PicX)getExt(name,type,len);
    }
    private static PicG getExtPicG(String name, String type, int len) {
        return (PicG)getExt(name,type,len);
    }
    private static NumericVar getExtNumVar(String name, String type, int len) {
        return (NumericVar)getExt(name,type,len);
    }
    private static PicNumEdit getExtNumEdit(String name, String type, int len) {
        return (PicNumEdit)getExt(name,type,len);
    }
    private static PicNumEditN getExtNumEditN(String name, String type, int len) {
        return (PicNumEditN)getExt(name,type,len);
    }
    private static ObjectVar getExtObjVar(String name, String type, int len) {
        return (ObjectVar)getExt(name,type,len);
    }
    private static void setExt(String name, CobolVar var) {
        // Stores or replaces the variable under name; the getVar* methods call it only after
        // getExt has returned null.
        getd(true).externVars.put(name, var );
    }

    /**
     * Get a PicNumEdit variable.
     * @param parent not null if the coob variable belongs to a group.
     * @param offs offset in number of bytes of the coob variable inside the group.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @return instance of the PicNumEdit object.
     */
    public static PicNumEdit getVarNumEdit(CobolVar parent, int offs, int phisicLen, boolean isExternal,
            CobolVar value, int[]szDim, int nDim[], String name, boolean pComma, String picture) {
        if( isExternal ) {
            // An EXTERNAL item placed in a parent group is rejected with error 3; only the
            // overloads that take a byte array support EXTERNAL.
            throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
        } else {
            PicNumEdit Return=new PicNumEdit( parent, offs, phisicLen,szDim,nDim, name, picture,pComma );
            // For a table, a new zero-filled index array with nDim.length entries is passed along
            // with nDim and 0; a null value leaves the field's memory as the constructor left it.
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            return Return;
        }
    }
    /**
     * Get a PicNumEdit variable.
     * @param mem the memory holding the field.
     * @param offs the position of the first character in the mem array for the field.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @return instance of the PicNumEdit object.
     */
    public static PicNumEdit getVarNumEdit(byte[] mem, int offs, int phisicLen, boolean isExternal,
            CobolVar value, int[]szDim, int nDim[], String name, boolean pComma, String picture) {
        PicNumEdit Return;
        if( isExternal ) {
            // An already registered item is returned as it is: the mem, offs and value given here
            // are not applied to it, so the first declaration decides its storage and its initial
            // content.
            if( (Return=getExtNumEdit( name,PicNumEdit.class.getName(), phisicLen )) == null ) {
                setExt(name,Return=new PicNumEdit( mem, offs, phisicLen, szDim,nDim, name, picture,pComma ) );
                if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            }
        } else {
            // A non-EXTERNAL item is built fresh on every call, so each call returns a separate
            // object over the given memory.
            Return=new PicNumEdit( mem, offs, phisicLen, szDim,nDim, name, picture,pComma );
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
        }
        return Return;
    }
    /**
     * Get a PicNumEdit variable.
     * @param parent not null if the coob variable belongs to a group.
     * @param offs offset in number of bytes of the coob variable inside the group.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @param blankWhenZero true if BLANK WHEN ZERO is used.
     * @param currChar the CURRENCY SIGN used in the picture.
     * @return instance of the PicNumEdit object.
     */
    public static PicNumEdit getVarNumEdit( CobolVar parent, int offs,
             int phisicLen, boolean isExternal,
             CobolVar value, int[]szDim, int nDim[], String name, boolean pComma, String picture, boolean blankWhenZero, char currChar ) {
        // Same rules as the four-argument-shorter parent overload, with BLANK WHEN ZERO and the
        // currency sign passed to the constructor.
        if( isExternal ) {
            throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
        } else {
            PicNumEdit Return=new PicNumEdit( parent, offs, phisicLen,
                            szDim,nDim, name, picture,pComma, blankWhenZero,
                            currChar );
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            return Return;
        }
    }
    /**
     * Get a PicNumEdit variable.
     * @param mem the memory holding the field.
     * @param offs the position of the first character in the mem array for the field.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @param blankWhenZero true if BLANK WHEN ZERO is used.
     * @param currChar the CURRENCY SIGN used in the picture.
     * @return instance of the PicNumEdit object.
     */
    public static PicNumEdit getVarNumEdit( byte[] mem, int offs,
            int phisicLen,boolean isExternal,
            CobolVar value, int[]szDim, int nDim[], String name, boolean pComma, String picture, boolean blankWhenZero, char currChar ) {
        PicNumEdit Return;
        if( isExternal ) {
            // External lookup and first-declaration rule as in the shorter byte-array overload;
            // blankWhenZero and currChar only matter when the item is first created.
            if( (Return=getExtNumEdit( name,PicNumEdit.class.getName(), phisicLen )) == null ) {
                setExt(name,Return= new PicNumEdit( mem, offs, phisicLen,szDim,nDim,
                                name,picture,pComma, blankWhenZero,
                                currChar ));
                if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            }
        } else {
            Return=new PicNumEdit( mem, offs, phisicLen,szDim,nDim, name,picture,pComma, blankWhenZero, currChar );
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
        }
        return Return;
    }
    /**
     * Get a PicNumEditN variable (numeric edited in national character set).
     *
     * @param parent not null if the coob variable belongs to a group.
     * @param offs offset in number of bytes of the coob variable inside the group.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @return instance of the PicNumEditN object.
     */
    public static PicNumEditN getVarNumEditN(CobolVar parent, int offs, int phisicLen, boolean isExternal,
            CobolVar value, int[]szDim, int nDim[], String name, boolean pComma, String picture) {
        // National variant of the parent-group overload: EXTERNAL is rejected with error 3, and
        // the initial value is applied with valueToTable.
        if( isExternal ) {
            throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
        } else {
            PicNumEditN Return=new PicNumEditN( parent, offs, phisicLen,szDim,nDim, name, picture,pComma );
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            return Return;
        }
    }
    /**
     * Get a PicNumEditN variable (numeric edited in national character set).
     * @param mem the memory holding the field.
     * @param offs the position of the first character in the mem array for the field.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @return instance of the PicNumEditN object.
     */
    public static PicNumEditN getVarNumEditN(byte[] mem, int offs, int phisicLen,
            boolean isExternal,CobolVar value, int[]szDim, int nDim[], String name,
            boolean pComma, String picture) {
        PicNumEditN Return;
        if( isExternal ) {
            // Registered under PicNumEditN's class name, so an EXTERNAL of the same name declared
            // as PicNumEdit raises error 18 in getExt.
            if( (Return=getExtNumEditN( name,PicNumEditN.class.getName(), phisicLen )) == null ) {
                setExt(name,Return=new PicNumEditN( mem, offs, phisicLen,szDim,nDim, name, picture,pComma ));
                if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            }
        } else {
            Return=new PicNumEditN( mem, offs, phisicLen,szDim,nDim, name, picture,pComma );
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
        }
        return Return;
    }
    /**
     * Get a PicNumEditN variable (numeric edited in national character set).
     *
     * @param parent not null if the coob variable belongs to a group.
     * @param offs offset in number of bytes of the coob variable inside the group.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @param blankWhenZero true if BLANK WHEN ZERO is used.
     * @param currChar the CURRENCY SIGN used in the picture.
     * @return instance of the PicNumEditN object.
     */
    public static PicNumEditN getVarNumEditN(CobolVar parent, int offs, int phisicLen, boolean isExternal,
            CobolVar value, int[]szDim, int nDim[], String name, boolean pComma, String picture, boolean blankWhenZero, char currChar) {
        // Parent-group national variant with BLANK WHEN ZERO and currency sign; EXTERNAL is
        // rejected in the same way.
        if( isExternal ) {
            throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
        } else {
            PicNumEditN Return=new PicNumEditN( parent, offs, phisicLen,szDim,nDim, name, picture,pComma,
            blankWhenZero, currChar );
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            return Return;
        }
    }
    /**
     * Get a PicNumEditN variable (numeric edited in national character set).
     * @param mem the memory holding the field.
     * @param offs the position of the first character in the mem array for the field.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim error checking indices. Can be null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @param blankWhenZero true if BLANK WHEN ZERO is used.
     * @param currChar the CURRENCY SIGN used in the picture.
     * @return instance of the PicNumEditN object.
     */
    public static PicNumEditN getVarNumEditN( byte[] mem, int offs,
            int phisicLen, boolean isExternal, CobolVar value,
            int[] szDim, int[] nDim, String name, boolean pComma,
            String picture, boolean blankWhenZero, char currChar) {
        PicNumEditN Return;
        if( isExternal ) {
            // As in the other byte-array overloads, only the first declaration of an EXTERNAL name
            // builds the item and applies the value.
            if( (Return=getExtNumEditN( name,PicNumEditN.class.getName(), phisicLen )) == null ) {
                setExt(name,Return=new PicNumEditN( mem, offs, phisicLen, szDim, nDim,
                        name, picture,pComma, blankWhenZero, currChar ));
                if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            }
        } else {
            Return=new PicNumEditN( mem, offs, phisicLen, szDim,nDim, name, picture,pComma, blankWhenZero, currChar );
            if( value!=null ) Return.valueToTable( value, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
        }
        return Return;
    }
    /**
     * Get an alphanumeric edited variable.
     *
     * @param parent if not null the coob variable belongs to a group.
     * @param offs offset in number of bytes of the coob variable inside the group.
     * @param phisicLen the length of the coob variable.
     * @param isExternal true if the variable is declared EXTERNAL.
     * @param value the initial value in the picture.
     * @param szDim size of the table. Can be null.
     * @param nDim number of cells or null.
     * @param name name of the variable.
     * @param pComma true if comma is used as decimal point.
     * @param picture the representation of the pic clause in Cobol syntax.
     * @return instance of the PicX object.
     */
    public static PicX getVarAlphaEdit(CobolVar parent, int offs, int phisicLen, boolean isExternal,
            CobolVar value, int[]szDim, int nDim[], String name, boolean pComma, String picture) {
        // EXTERNAL is rejected here as for the other parent-group overloads.
        if( isExternal ) {
            throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
        } else {
            // The item is built as PicAlphaEdit but returned as PicX.
            PicX Return=new PicAlphaEdit( parent, offs, phisicLen,szDim,nDim, name, picture,pComma );
            // The initial value is moved by the value object into the new field with moveToTable,
            // not applied with valueToTable as in the numeric edited variants.
            if( value!=null ) value.moveToTable( Return, nDim!=null ? new int[nDim.length] : null, nDim, 0 );
            return Return;
        }
    }


    /*
    * Builds the runtime variable objects for COBOL data items: alpha-edited, alphanumeric, graphic,
    * national, any-length and display numeric pictures. Most kinds have two overloads, one over a
    * caller's byte array and one placed inside a parent variable. In the byte-array overloads,
    * isExternal makes the item shared by name: a getExt lookup runs first, and only a null result
    * leads to setExt registering a new object and moving the initial value into it. Parent-based
    * overloads reject external items by throwing VelteraRuntimeException. Every path that applies a
    * value calls moveToTable with a fresh index array when nDim marks the item as a table.
    */
/**
 * Every member shown is a static factory method working only from its arguments and the getExt and
 * setExt helpers, so callers never need an instance.
 */

    /*
     * =========== ALPHA-EDITED =========
     */

    public static PicX getVarAlphaEdit(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, String picture) {

        // For an external item, a name already registered returns that registered object
        // unchanged, so its current contents survive and value is not applied a second time.
        PicX result;
        if (isExternal) {
            // The lookup receives the PicAlphaEdit class name and phisicLen together with name. A
            // null return is the only case that builds, registers and initialises a new object.
            if ((result = getExtPicX(name, PicAlphaEdit.class.getName(),
                    phisicLen)) == null) {
                result = new PicAlphaEdit(mem, offs, phisicLen, szDim, nDim,
                        name, picture, pComma);
                // Registration comes before the value is moved in, so the object other callers
                // will find under this name is the same one that receives the initial contents.
                setExt(name, result);
                if (value != null) {
                    // A non-null nDim marks a table. new int[nDim.length] is zero-filled by Java,
                    // so a two-dimension table starts from {0, 0}. A scalar item passes null here
                    // and its nDim stays null.
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            // A non-external item is always a new object over mem at offs, and no registry is
            // consulted.
            result = new PicAlphaEdit(mem, offs, phisicLen, szDim, nDim, name,
                    picture, pComma);
            // A null value leaves the freshly built object exactly as the constructor set it up.
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * The item sits inside the storage of parent, so it cannot be external. isExternal set always
     * ends in VelteraRuntimeException with the item name appended to the message, and nothing is
     * built.
     */
    public static PicN getVarAlphaEditN(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, String picture) {

        PicN result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicAlphaEditN(parent, offs, phisicLen, szDim, nDim,
                    name, picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicN getVarAlphaEditN(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, String picture) {

        PicN result;
        if (isExternal) {
            // The lookup runs through getExtPicN and is keyed on the PicAlphaEditN class name, so
            // it follows the same reuse-or-create rule as getVarAlphaEdit.
            if ((result = getExtPicN(name, PicAlphaEditN.class.getName(),
                    phisicLen)) == null) {
                result = new PicAlphaEditN(mem, offs, phisicLen, szDim, nDim,
                        name, picture, pComma);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicAlphaEditN(mem, offs, phisicLen, szDim, nDim, name,
                    picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Graphic counterpart of the parent-based national overload, building PicAlphaEditG with the
     * same rejection of external items.
     */
    public static PicG getVarAlphaEditG(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, String picture) {

        PicG result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicAlphaEditG(parent, offs, phisicLen, szDim, nDim,
                    name, picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicG getVarAlphaEditG(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, String picture) {

        PicG result;
        if (isExternal) {
            // Lookup through getExtPicG. A registered object is returned as is, and only the first
            // declaration of the name registers a new PicAlphaEditG and receives value.
            if ((result = getExtPicG(name, PicAlphaEditG.class.getName(),
                    phisicLen)) == null) {
                result = new PicAlphaEditG(mem, offs, phisicLen, szDim, nDim,
                        name, picture, pComma);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicAlphaEditG(mem, offs, phisicLen, szDim, nDim, name,
                    picture, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ================ ALPHANUM ANY-LENGTH ================
     */

    public static PicXAnyLength getVarXAnyLength(byte[] mem, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        // The any-length kinds follow the reuse-or-create rule of the alpha-edited ones. The only
        // addition is that each moveToTable call casts the result to IPicAnyLength, and this cast
        // decides which moveToTable overload Java picks.
        PicXAnyLength result;
        if (isExternal) {
            if ((result = getExtPicXAnyLength(name,
                    PicXAnyLength.class.getName(), phisicLen)) == null) {
                result = new PicXAnyLength(mem, offs, phisicLen, szDim, nDim,
                        name, pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    // The value is applied only when this call created and registered the object.
                    // A later declaration of the same external name gets the existing object
                    // without any copy.
                    value.moveToTable((IPicAnyLength) result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicXAnyLength(mem, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * The parent-based any-length overload cannot be external. Otherwise it builds a PicXAnyLength
     * inside parent and applies value through the IPicAnyLength overload.
     */
    public static PicXAnyLength getVarXAnyLength(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicXAnyLength result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicXAnyLength(parent, offs, phisicLen, szDim, nDim,
                    name, pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicGAnyLength getVarGAnyLength(byte[] mem, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicGAnyLength result;
        if (isExternal) {
            if ((result = getExtPicGAnyLength(name,
                    PicGAnyLength.class.getName(), phisicLen)) == null) {
                result = new PicGAnyLength(mem, offs, phisicLen, szDim, nDim,
                        name, pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable((IPicAnyLength) result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            // A non-external graphic any-length item is always newly built over mem.
            result = new PicGAnyLength(mem, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * The parent-based graphic any-length overload throws for externals, like every parent
     * overload in this class.
     */
    public static PicGAnyLength getVarGAnyLength(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicGAnyLength result;

        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicGAnyLength(parent, offs, phisicLen, szDim, nDim,
                    name, pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ============= ALPHANUM ===============================
     */

    public static PicX getVarAlphanumPrv(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {
        // Delegates with the same arguments to getVarAlphanum and then calls setPrivateMem on what
        // comes back. getVarAlphanum always returns a newly built PicX, so the flag never reaches
        // an object already registered under the same external name.
        final PicX result = getVarAlphanum(mem, offs, phisicLen, isExternal, value, szDim,
                nDim, name, pComma, isJust);
        result.setPrivateMem();
        return result;
    }

    /**
     * Convenience overload that wraps the whole array: offset 0, length mem.length, no name, not
     * external, no value, no table dimensions and both flags false. A null mem throws
     * NullPointerException when mem.length is read.
     */
    public static PicX getVarAlphanum(byte[] mem) {
        return getVarAlphanum(mem, 0, mem.length, false, null, null, null, null, false, false);
    }

    public static PicX getVarAlphanum(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        // Unlike the alpha-edited and national paths, the PicX is built before the external check,
        // so every call returns a distinct object, even when the name is already registered.
        PicX result = new PicX(mem, offs, phisicLen, szDim, nDim, name, pComma, isJust);
        if (isExternal) {
            // On the first declaration, the new object is registered and receives value. On a
            // later one, it is left unregistered and told to use the memory of the existing
            // registered variable, so both see the same bytes and value is ignored.
            final CobolVar existing = getExtPicX(name, PicX.class.getName(), phisicLen);
            if (existing == null) { // new external
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            } else {
                // share the memory of the already registered external
                result.useMemoryOf(existing);
            }
        } else if (value != null) {
            value.moveToTable(result, nDim != null ? new int[nDim.length]
                : null, nDim, 0);
        }
        return result;
    }

    /**
     * Parent-based alphanumeric item. It builds a PicX inside parent, and an external request
     * throws before any object exists.
     */
    public static PicX getVarAlphanum(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicX result;

        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicX(parent, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ============= ALPHANUM GRAPHIC ===============================
     */

    public static PicG getVarGAlphanumPrv(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {
        // Same shape as getVarAlphanumPrv. The flag set by setPrivateMem lands on the fresh PicG
        // built by getVarGAlphanum, even when that object shares an external's memory.
        final PicG result = getVarGAlphanum(mem, offs, phisicLen, isExternal, value, szDim,
                nDim, name, pComma, isJust);
        result.setPrivateMem();
        return result;
    }

    public static PicG getVarGAlphanum(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        // A new PicG is built on every call, and for an already registered external it only
        // borrows the memory of the existing variable.
        PicG result = new PicG(mem, offs, phisicLen, szDim, nDim, name, pComma, isJust);
        if (isExternal) {
            CobolVar existing;
            // The lookup for this graphic item goes through getExtPicX with the PicG class name. A
            // null return makes this call the registering one.
            if ((existing = getExtPicX(name, PicG.class.getName(),
                    phisicLen)) == null) {
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            } else {
                // share the memory of the already registered external
                result.useMemoryOf(existing);
            }
        } else if (value != null) {
            value.moveToTable(result, nDim != null ? new int[nDim.length]
                    : null, nDim, 0);
        }
        return result;
    }

    /**
     * Parent-based graphic item. It builds a PicG inside parent, and isExternal is rejected with
     * VelteraRuntimeException.
     */
    public static PicG getVarGAlphanum(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicG result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicG(parent, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    public static PicXF getVarAlphaFast(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        // Builds a PicXF first and then follows the same create-or-share rule as getVarAlphanum.
        // An existing external supplies only memory, and value is applied only by the registering
        // call.
        PicXF result = new PicXF(mem, offs, phisicLen, szDim, nDim, name,
                            pComma, isJust);
        if (isExternal) {
            CobolVar existing;
            if ((existing = getExtPicX(name, PicXF.class.getName(),
                    phisicLen)) == null) {
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            } else {
                // share the memory of the already registered external
                result.useMemoryOf(existing);
            }
        } else if (value != null) {
            value.moveToTable(result, nDim != null ? new int[nDim.length]
                    : null, nDim, 0);
        }
        return result;
    }

    /**
     * Parent-based PicXF overload. It cannot be external, and value is moved in when present.
     */
    public static PicXF getVarAlphaFast(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicXF result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicXF(parent, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ================ NATIONAL ANY-LENGTH ================
     */

    public static PicNAnyLength getVarNAnyLength(byte[] mem, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicNAnyLength result;
        if (isExternal) {
            // National any-length lookup through getExtPicNAnyLength. A registered object is
            // returned itself, not a copy of its memory, so both declarations hold the same
            // instance.
            if ((result = getExtPicNAnyLength(name,
                    PicNAnyLength.class.getName(), phisicLen)) == null) {
                result = new PicNAnyLength(mem, offs, phisicLen, szDim, nDim,
                        name, pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable((IPicAnyLength) result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicNAnyLength(mem, offs, phisicLen, szDim, nDim, name,
                    pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based national any-length item. Externals are rejected, and value goes through the
     * IPicAnyLength overload of moveToTable.
     */
    public static PicNAnyLength getVarNAnyLength(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, CobolVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, boolean isJust) {

        PicNAnyLength result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicNAnyLength(parent, offs, phisicLen, szDim, nDim,
                    name, pComma, isJust);
            if (value != null) {
                value.moveToTable((IPicAnyLength) result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ============= NATIONAL ==============
     */

    public static PicN getVarNationalPrv(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {
        // getVarNational may return the object already registered under an external name. In that
        // case setPrivateMem acts on the shared instance seen by every declaration of the name,
        // not on a private copy.
        PicN result = getVarNational(mem, offs, phisicLen, isExternal, value, szDim, nDim, name,
                pComma, isJust);
        result.setPrivateMem();
        return result;
    }

    public static PicN getVarNational(byte[] mem, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        PicN result;
        if (isExternal) {
            // A national item reuses the registered PicN when one is found and skips the value,
            // like the alpha-edited kinds and unlike the PicX and PicG paths, which build a new
            // object and share memory.
            if ((result = getExtPicN(name, PicN.class.getName(),
                    phisicLen)) == null) {
                result = new PicN(mem, offs, phisicLen, szDim, nDim, name,
                        pComma, isJust);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicN(mem, offs, phisicLen, szDim, nDim, name, pComma,
                    isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based national item. It builds a PicN inside parent after rejecting isExternal.
     */
    public static PicN getVarNational(CobolVar parent, int offs, int phisicLen,
            boolean isExternal, CobolVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, boolean isJust) {

        PicN result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicN(parent, offs, phisicLen, szDim, nDim, name, pComma,
                    isJust);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * =========== NUMERIC DISPLAY ================
     */

    public static NumericVar getVarDisplayAcu(byte[] mem, int offs, int phisicLen,
            boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
            boolean isSignSeparated, boolean isSignLeading) {

        // phisicLen is used only as a lookup argument here. The PicDisplay itself is sized from
        // logicLen and decimals, and value is typed NumericVar, so only numeric sources are
        // accepted.
        NumericVar result;
        if (isExternal) {
            if ((result = getExtNumVar(name,
                    PicDisplay.class.getName(), phisicLen)) == null) {
                // The constructor receives integer digits as logicLen minus decimals. For example,
                // logicLen 7 with decimals 2 gives 5 integer digits and 2 decimal digits. The sign
                // flags are passed through unchanged, with 0 in the argument after name.
                result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                        name, 0, isSignSeparated, isSignLeading, pComma);
                setExt(name, result);
                if (value != null) {
                    value.moveToTable(result,
                            nDim != null ? new int[nDim.length] : null, nDim, 0);
                }
            }
        } else {
            result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                    name, 0, isSignSeparated, isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based display numeric item. It rejects externals and otherwise derives integer digits
     * as logicLen minus decimals, as the byte-array overload does.
     */
    public static NumericVar getVarDisplayAcu(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, NumericVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, int logicLen, int decimals,
            boolean isSigned, boolean isSignSeparated, boolean isSignLeading) {

        NumericVar result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                    name, 0, isSignSeparated, isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
            }
        }
        return result;
    }

    /*
     * ======== DISPLAY-1 =============
     */

    public static NumericVar getVarDisplay1(byte[] mem, int offs, int phisicLen,
            boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
            String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
            boolean isSignSeparated, boolean isSignLeading) {

        NumericVar result;
        if (isExternal) {
            // The lookup uses the PicDisplay class name, the same one getVarDisplayAcu uses. The
            // name together with phisicLen is therefore all that is passed to tell the two
            // registrations apart.
            if ((result = getExtNumVar(name,
                    PicDisplay.class.getName(), phisicLen)) == null) {
                // This constructor call differs from getVarDisplayAcu only in the 1 passed after
                // name where that method passes 0. The digit split of logicLen minus decimals is
                // identical.
                result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
                        nDim, name, 1, isSignSeparated,
                        isSignLeading, pComma);
                setExt(name, result);
                if (value != null) {
                    value
                            .moveToTable(result,
                                    nDim != null ? new int[nDim.length] : null,
                                    nDim, 0);
                }
            }
        } else {
            result = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
                    name, 1, isSignSeparated,
                    isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result, nDim != null ? new int[nDim.length]
                        : null, nDim, 0);
            }
        }
        return result;
    }

    /**
     * Parent-based counterpart of getVarDisplay1. It throws on isExternal and otherwise builds a
     * PicDisplay with 1 after name inside parent.
     */
    public static NumericVar getVarDisplay1(CobolVar parent, int offs,
            int phisicLen, boolean isExternal, NumericVar value, int[] szDim,
            int[] nDim, String name, boolean pComma, int logicLen, int decimals,
            boolean isSigned, boolean isSignSeparated, boolean isSignLeading) {

        NumericVar result;
        if (isExternal) {
            throw new VelteraRuntimeException(3,
                    "Invalid external variable:" + name);
        } else {
            result = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned, szDim,
                    nDim, name, 1, isSignSeparated,
                    isSignLeading, pComma);
            if (value != null) {
                value.moveToTable(result,
                        nDim != null ? new int[nDim.length] : null, nDim, 0);
            }
        }
        return result;
    }


    /*
    * Builds numeric display variables by pairing one of PicDisplay, PicDisplayLZ or PicDisplayWP with
    * a display kind number from 0 to 4. Every factory has two overloads: one places the variable at
    * an offset in a byte array, and the other places it at an offset inside a parent CobolVar. Only
    * the byte-array form accepts external variables, which are shared through a registry keyed by
    * name using getExtNumVar and setExt. The parent form rejects external variables with runtime
    * error 3. When a variable is newly built and an initial value is supplied, moveToTable copies
    * that value into it, starting at the first element of any table.
    */
// Factory methods that create display-format numeric variables, either over a memory buffer
// or under a parent variable. External variables are looked up and registered by name.

	/**
	 * Creates a PicDisplay variable of display kind 2 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMF(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// For an external variable the registry is checked first, so every call with the same name
		// returns the first instance built. That instance keeps the mem and offs of the first
		// call, and the mem and offs passed on later calls are ignored.
		NumericVar nVar;
		if (isExternal) {
			// The lookup receives the variable name, the name of the class this method builds, and
			// phisicLen. phisicLen is used nowhere else here, because the constructors take a
			// digit count derived from logicLen instead.
			nVar = getExtNumVar(name, PicDisplay.class.getName(), phisicLen);
			if (nVar == null) {
				// The third constructor argument is the number of integer digits, computed as
				// logicLen - decimals. For example, logicLen 7 with decimals 2 gives 5 integer
				// digits plus 2 decimal digits. The literal 2 placed before the sign flags selects
				// the display kind.
				nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 2, isSignSeparated, isSignLeading, pComma);
				// The instance is registered before the initial value is moved. From this point a
				// later call with the same name receives this object and skips both construction
				// and the value move.
				setExt(name, nVar);
				if (value != null) {
					// The index argument is a new zero-filled array with one slot per dimension,
					// or null for a scalar. For nDim {3, 4} it is {0, 0}, the first element of a
					// two-level table. nDim is passed alongside it so the move can cover the whole
					// table.
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			// Returns either the registered instance or the one just created. An instance found in
			// the registry never receives this call's value argument.
			return nVar;
		} else {
			// A non-external variable is never registered, so each call yields a new object over
			// mem, even if the same name is used again.
			nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 2, isSignSeparated, isSignLeading, pComma);
			// When value is null, the new variable is left with whatever bytes mem already holds
			// at offs.
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 2 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMF(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// This overload has no registry path. An external request fails with error number 3 and a
		// message ending in the variable name, before any object is built.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// The variable sits at offs inside parent rather than in a raw array. The digit split
			// and sign flags are the same as in the byte-array overload, and phisicLen plays no
			// part.
			NumericVar nVar = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 2, isSignSeparated, isSignLeading, pComma);
			// The initial value follows the same rule as the byte-array overload: it is moved only
			// when non-null, starting at index zero in every dimension.
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 0 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayAcuLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// Follows the same flow as the kind 2 PicDisplay factory, but uses PicDisplayLZ and
		// display kind 0.
		NumericVar nVar;
		if (isExternal) {
			// The lookup receives PicDisplayLZ's class name here, whereas the plain factories pass
			// PicDisplay's. The two families therefore hand different class names to the registry
			// for the same variable name.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				// With logicLen 5 and decimals 0, all 5 digits are integer digits. Kind 0 is the
				// only difference from the PicDisplayLZ calls in the other factories.
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 0, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// Builds an unregistered PicDisplayLZ of kind 0 over mem. No lookup is made, so an
			// existing registry entry with this name has no effect.
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 0, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 0 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayAcuLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// An external request fails here with error 3, exactly as in every other parent-based
		// overload.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// The parent-based PicDisplayLZ of kind 0 uses the same integer-digit derivation as
			// its byte-array twin.
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 0, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 1 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplay1LZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// Uses the same lookup, register and move sequence as the other LZ factories, with display
		// kind 1.
		NumericVar nVar;
		if (isExternal) {
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				// Registration and the initial move happen only on this branch, so the value
				// argument matters only on the first call for a given external name.
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 1, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 1, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 1 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplay1LZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// Parent-based kind 1 variables cannot be external either, so the name is reported in the
		// error message instead.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 1, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 2 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMFLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// Differs from getVarDisplayMF only in the class name given to the lookup and in the
			// class constructed. Both use display kind 2.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 2, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// A scalar with value null skips the move entirely, so nDim is never read on that
			// path.
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 2, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 2 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMFLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 2, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 3 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMBP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// Uses PicDisplay with display kind 3, so this lookup passes the same class name as
			// the kind 2 and kind 4 PicDisplay factories.
			nVar = getExtNumVar(name, PicDisplay.class.getName(), phisicLen);
			if (nVar == null) {
				// If decimals exceeds logicLen, the integer-digit argument becomes negative. The
				// constructor receives it unchanged, since no check is made here.
				nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 3, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 3 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMBP(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 3 PicDisplay. Apart from the kind literal, the arguments match the
			// kind 2 parent overload.
			NumericVar nVar = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 3 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMBPLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayLZ with display kind 3. An entry found in the registry is returned as is,
			// whatever kind it was built with.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 3, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 3 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMBPLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 3 PicDisplayLZ. Its value handling is identical to the other
			// parent overloads.
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 4 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayRea(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplay with display kind 4 follows the same external-first sequence as the other
			// factories.
			nVar = getExtNumVar(name, PicDisplay.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 4, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 4 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayRea(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 4 PicDisplay. phisicLen is accepted for a signature shared with
			// the byte-array overload but is never read.
			NumericVar nVar = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 4 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayReaLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayLZ with display kind 4. On the first call for a name the order is lookup,
			// construct, register, then move the value.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 4, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 4 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayReaLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 4 PicDisplayLZ. It throws before construction if isExternal is
			// set.
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 0 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayAcuWP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		// The WP factories take one extra parameter, pNum. The rest of the flow matches the LZ
		// factories, using PicDisplayWP and display kind 0.
		NumericVar nVar;
		if (isExternal) {
			nVar = getExtNumVar(name, PicDisplayWP.class.getName(), phisicLen);
			if (nVar == null) {
				// pNum is appended as the last constructor argument. It plays no part in the
				// external lookup, so two calls with the same name but different pNum values share
				// the first instance.
				nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 0, isSignSeparated, isSignLeading, pComma, pNum);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 0, isSignSeparated, isSignLeading, pComma, pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 0 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayAcuWP(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		// Parent-based WP overloads reject external variables with the same error 3 as the other
		// families.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// pNum is forwarded unchanged to the parent-based PicDisplayWP of kind 0.
			NumericVar nVar = new PicDisplayWP(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 0, isSignSeparated, isSignLeading, pComma,
					pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 1 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplay1WP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayWP with display kind 1. The lookup passes PicDisplayWP's class name along
			// with phisicLen.
			nVar = getExtNumVar(name, PicDisplayWP.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 1, isSignSeparated, isSignLeading, pComma, pNum);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// Non-external kind 1 WP variable. It is built fresh and filled from value only when
			// value is non-null.
			nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 1, isSignSeparated, isSignLeading, pComma, pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 1 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplay1WP(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 1 PicDisplayWP, with pNum again passed as the last argument.
			NumericVar nVar = new PicDisplayWP(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 1, isSignSeparated, isSignLeading, pComma,
					pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 2 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMFWP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayWP with display kind 2 follows the same lookup, register and move sequence
			// as the other byte-array WP factories.
			nVar = getExtNumVar(name, PicDisplayWP.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 2, isSignSeparated, isSignLeading, pComma, pNum);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// Non-external kind 2 WP variable over mem. Like every non-external path, it is never
			// added to the registry.
			nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 2, isSignSeparated, isSignLeading, pComma, pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}


    /*
    * Builds the runtime objects for numeric data items. Each static method picks one storage class
    * (PicDisplayWP, Pic9Comp_2 to Pic9Comp_5, PicNativeFloat or PicNativeDouble) and constructs it
    * over either a raw byte array or a parent CobolVar at a given offset. If an initial value is
    * supplied, it then passes the new object to that value's moveToTable. Byte-array overloads also
    * handle external items: they first ask getExtNumVar for a variable under the name, class name and
    * physical length, and only when none comes back do they build one, hand it to setExt and apply
    * the initial value. Parent overloads reject external items with an VelteraRuntimeException, and
    * the class keeps no state of its own.
    */
/**
 * Factory methods that build numeric variables from storage, either as external variables or as plain ones.
 */

	/**
	 * Builds a PicDisplayWP over the parent's storage with 2 as the constant ninth constructor
	 * argument. The MBPWP and ReaWP builders pass 3 and 4 there and otherwise follow the same
	 * steps.
	 */
	public static NumericVar getVarDisplayMFWP(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{
		// An item placed inside a parent cannot be external here. The check runs first, so a
		// failing call constructs nothing and moves no value.
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);

		// The integer-digit count is logicLen minus decimals. For logicLen 7 and decimals 2, the
		// constructor receives 5 integer digits and 2 decimal digits.
		NumericVar retVal=new PicDisplayWP(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,2,
				isSignSeparated,isSignLeading,pComma,pNum);
		// The move happens only when an initial value is given. For a table item, the index
		// argument is a new int array with one zero per dimension, so an nDim of length 2 gives
		// {0,0}. For a scalar item, both the index array and nDim are null, and the last argument
		// is always 0.
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array MBPWP builder, with the constant 3 where getVarDisplayMFWP passes 2. Unlike the
	 * parent overloads, it accepts external items.
	 */
	public static NumericVar getVarDisplayMBPWP(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{

		NumericVar retVal;
		if (isExternal) {
			// The lookup key is the name, the PicDisplayWP class name and phisicLen. When the
			// lookup returns a variable, that object is returned as is and value is not moved into
			// it, so the initial value is applied only on the call that creates the external item.
			if ((retVal=getExtNumVar(name,PicDisplayWP.class.getName(),phisicLen))==null) {
				retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
						szDim,nDim,name,3,
						isSignSeparated,isSignLeading,pComma,pNum);
				// Registration comes before the move, so the object handed to setExt is the same
				// instance that then receives the initial value and is returned.
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			// Non-external items are always built fresh over mem at offs, with no lookup and no
			// registration.
			retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
					szDim,nDim,name,3,
					isSignSeparated,isSignLeading,pComma,pNum);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based MBPWP builder. It takes the same steps as getVarDisplayMFWP but passes the
	 * constant 3.
	 */
	public static NumericVar getVarDisplayMBPWP(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);

		NumericVar retVal=new PicDisplayWP(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,3,
				isSignSeparated,isSignLeading,pComma,pNum);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array ReaWP builder, identical in flow to the byte-array MBPWP one except for the
	 * constant 4. Its external lookup also uses PicDisplayWP's class name, so in that lookup only
	 * the name and phisicLen separate it from the MBPWP kind.
	 */
	public static NumericVar getVarDisplayReaWP(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{

		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,PicDisplayWP.class.getName(),phisicLen))==null) {
				retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
						szDim,nDim,name,4,
						isSignSeparated,isSignLeading,pComma,pNum);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
					szDim,nDim,name,4,
					isSignSeparated,isSignLeading,pComma,pNum);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based ReaWP builder with the constant 4. It rejects external items like the other
	 * parent overloads.
	 */
	public static NumericVar getVarDisplayReaWP(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);

		NumericVar retVal=new PicDisplayWP(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,4,
				isSignSeparated,isSignLeading,pComma,pNum);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	//standard binary
	public static NumericVar getVarBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		// Standard binary builds a Pic9Comp_4. Unlike the display builders, it passes phisicLen to
		// the constructor along with the integer and decimal digit counts, and it passes the
		// caller's lenInBytes straight through.
		NumericVar retVal;
		if (isExternal) {
			// The external lookup uses Pic9Comp_4's class name with the item's name and phisicLen.
			// A returned variable is used without moving value into it.
			if ((retVal=getExtNumVar(name,Pic9Comp_4.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,logicLen-decimals,
						decimals,szDim,nDim,name,pComma,lenInBytes);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,logicLen-decimals,
					decimals,szDim,nDim,name,pComma,lenInBytes);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_4 builder. It uses the same constructor argument order as the
	 * byte-array one and rejects external items first.
	 */
	public static NumericVar getVarBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_4(parent,offs,phisicLen,isSigned,logicLen-decimals,
				decimals,szDim,nDim,name,pComma,lenInBytes);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	public static NumericVar getVarBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// This overload has no lenInBytes parameter and otherwise matches the one above. The
		// constructor always receives false for that flag.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_4.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,
						logicLen-decimals,decimals,szDim,nDim,name,pComma,false);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,
					logicLen-decimals,decimals,szDim,nDim,name,pComma,false);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_4 builder without lenInBytes. It always passes false for that flag.
	 */
	public static NumericVar getVarBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_4(parent,offs,phisicLen,isSigned,
				logicLen-decimals,decimals,szDim,nDim,name,pComma,false);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	//native binary
	public static NumericVar getVarNativeBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		// Native binary mirrors the standard binary builders one for one, but it constructs a
		// Pic9Comp_5 and uses Pic9Comp_5's class name in the external lookup.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_5.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
						decimals,szDim,nDim,name,pComma,lenInBytes);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
					decimals,szDim,nDim,name,pComma,lenInBytes);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_5 builder with the caller's lenInBytes. It rejects external items
	 * before constructing anything.
	 */
	public static NumericVar getVarNativeBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_5(parent,offs,phisicLen,isSigned,logicLen-decimals,
				decimals,szDim,nDim,name,pComma,lenInBytes);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array Pic9Comp_5 builder without lenInBytes. The constructor always receives false for
	 * that flag.
	 */
	public static NumericVar getVarNativeBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_5.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
						decimals,szDim,nDim,name,pComma,false);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
					decimals,szDim,nDim,name,pComma,false);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_5 builder that always passes false for lenInBytes.
	 */
	public static NumericVar getVarNativeBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_5(parent,offs,phisicLen,isSigned,logicLen-decimals,
				decimals,szDim,nDim,name,pComma,false);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}

	//float
	public static NumericVar getVarFloat(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// Builds a PicNativeFloat with a fixed size argument of 4 and no digit counts. The
		// external lookup still keys on phisicLen together with the name and class name.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,PicNativeFloat.class.getName(),phisicLen))==null) {
				retVal=new PicNativeFloat(mem,offs,4,szDim,nDim,name,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new PicNativeFloat(mem,offs,4,szDim,nDim,name,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	public static NumericVar getVarFloat(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		// Parent-based float builder, also with a fixed size of 4. It rejects external items
		// first.
		NumericVar retVal=new PicNativeFloat(parent,offs,4,szDim,nDim,name,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	//double
	public static NumericVar getVarDouble(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// The double builders follow the float ones step for step but construct a PicNativeDouble
		// with a fixed size argument of 8.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,PicNativeDouble.class.getName(),phisicLen))==null) {
				retVal=new PicNativeDouble(mem,offs,8,szDim,nDim,name,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new PicNativeDouble(mem,offs,8,szDim,nDim,name,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	public static NumericVar getVarDouble(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		// Parent-based PicNativeDouble builder with size 8. It throws for external items before
		// any construction.
		NumericVar retVal=new PicNativeDouble(parent,offs,8,szDim,nDim,name,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Builds a Pic9Comp_2 with the constant 0 as its ninth argument. The NoAcu builders differ
	 * only in passing 10 there, and both kinds use Pic9Comp_2's class name in the external lookup.
	 */
	public static NumericVar getVarDecimalStorageAcu(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		NumericVar retVal;

		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_2.class.getName(),phisicLen))==null) {
				// For a Pic9Comp_2, the digit counts come before the sign flag, unlike the
				// Pic9Comp_4 and Pic9Comp_5 builders, where phisicLen and isSigned come first.
				retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
						0,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		}else {
			retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
					0,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	public static NumericVar getVarDecimalStorageAcu(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		// Parent-based Pic9Comp_2 builder with the constant 0. External items are refused before
		// the variable is built.
		NumericVar retVal=new Pic9Comp_2(parent,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
				0,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array Pic9Comp_2 builder with the constant 10 in place of 0. The lookup, registration
	 * and initial-value steps are the same as in the Acu variant.
	 */
	public static NumericVar getVarDecimalStorageNoAcu(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_2.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,
						szDim,nDim,name,10,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,
					szDim,nDim,name,10,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_2 builder with the constant 10. It rejects external items, then builds
	 * the variable and applies any initial value.
	 */
	public static NumericVar getVarDecimalStorageNoAcu(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_2(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,10,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;		
	}
	//packed
	public static NumericVar getVarPackedAcu(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// Packed storage builds a Pic9Comp_3 with the constant 0. It follows the same external
		// lookup, registration and initial-value order as the other byte-array builders, keyed on
		// Pic9Comp_3's class name.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_3.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_3(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
						0,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		}else {
			retVal=new Pic9Comp_3(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
					0,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}

    /*
    * Builds the runtime objects that stand for numeric and object data items, one static method per
    * storage format, each picking a concrete type (Pic9Comp_3, Pic9Comp_6, Pic9Comp_9, Pic9Comp_X,
    * Pic9Comp_N, Pic9Comp_1, PicShort or ObjectVar) and passing it the digit layout. Most formats
    * come in two overloads: one places the item inside a parent CobolVar at an offset, the other over
    * a raw byte array. Only the byte-array overloads accept external items. They first ask
    * getExtNumVar or getExtObjVar for an instance by name, and only when that returns null do they
    * build a new one and register it with setExt. A newly built item then receives an optional
    * initial value through moveToTable, starting at the first table element.
    */
/**
 * Holds no fields. Every member is a static factory, and all of them take the same parameter
 * order: storage or parent, offset, physical length, external flag, initial value, table sizes and
 * counts, name, comma flag, logical length, decimals and sign flags.
 */

	/**
	 * Creates a packed item inside a parent and passes 0 as the option argument of Pic9Comp_3. The
	 * integer digit count is logicLen minus decimals, so logicLen 7 with decimals 2 gives 5
	 * integer digits and 2 fraction digits.
	 */
	public static NumericVar getVarPackedAcu(CobolVar parent, int offs,
											  int phisicLen,
											  boolean isExternal,
											  NumericVar value,
											  int[] szDim, int[] nDim,
											  String name,
											  boolean pComma,
											  int logicLen, int decimals,
											  boolean isSigned,
											  boolean isSignSeparated,
											  boolean isSignLeading) {
		// External items are handled only by the byte-array overloads. Here the flag is refused
		// with runtime error 3 and the item name, before anything is built.
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		// The argument after name is this method's fixed option value. The NoAcu forms forward opt
		// in this position and the NCR forms pass 3.
		NumericVar Return = new Pic9Comp_3(parent,
				offs,
				logicLen - decimals, decimals,
				isSigned, szDim, nDim, name,
				0,
				pComma);
		// moveToTable gets a fresh all-zero index array as long as nDim, so copying starts at the
		// first element of every dimension: an nDim of length 2 gives {0, 0}. For a scalar item
		// nDim is null, and null is passed as the index array too. With no value the item keeps
		// whatever its memory already holds.
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array packed item that fills in 10 as the option value and hands everything except the
	 * two sign-position flags to the overload that takes opt.
	 */
	public static NumericVar getVarPackedNoAcu(byte[] mem, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		// Delegating keeps the external lookup and initial-value logic in one place for every
		// caller that uses the default option.
		return getVarPackedNoAcu(mem, offs, phisicLen, isExternal, value, szDim, nDim, name, pComma, logicLen, decimals, isSigned, 10);
	}

	/**
	 * Shared body for the byte-array packed items. opt is forwarded unchanged to Pic9Comp_3, which
	 * is how these items differ from the NCR ones.
	 */
	public static NumericVar getVarPackedNoAcu(byte[] mem, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned, int opt) {
		NumericVar Return;
		if (isExternal) {
			// The lookup is given the name, the Pic9Comp_3 class name and the physical length. The
			// code treats a null result as meaning no instance exists yet, and then builds one
			// here.
			Return = getExtNumVar(name, Pic9Comp_3.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_3(mem, offs,
						logicLen - decimals, decimals, isSigned,
						szDim, nDim, name, opt,
						pComma);
				// The new item is registered before the initial value is moved in, so the shared
				// instance is the same object that receives that data.
				setExt(name, Return);
				// The initial value is applied only when this call created the external item. When
				// an existing instance comes back from the lookup, its contents are left
				// untouched, so a second declaration does not overwrite data already stored.
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			// Non-external items are always built new and never registered, so two calls with the
			// same name give independent objects over the given memory.
			Return = new Pic9Comp_3(mem, offs,
					logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, opt,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		// The result is either the shared external instance or a freshly built item, and the
		// caller cannot tell which from the return value.
		return Return;
	}

	/**
	 * Parent-based form that, like its byte-array twin, supplies 10 as the option value.
	 */
	public static NumericVar getVarPackedNoAcu(CobolVar parent, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		return getVarPackedNoAcu(parent, offs, phisicLen, isExternal, value, szDim, nDim, name, pComma, logicLen, decimals, isSigned, 10);

	}

	/**
	 * Parent-based counterpart of the shared packed body. It uses the same digit split and
	 * forwards opt the same way, but external items raise error 3 instead of being looked up.
	 */
	public static NumericVar getVarPackedNoAcu(CobolVar parent, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned, int opt) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		// The parent and offset locate the item inside the enclosing record rather than at a
		// position in a standalone byte array.
		NumericVar Return = new Pic9Comp_3(parent,
				offs,
				logicLen - decimals, decimals,
				isSigned, szDim, nDim, name,
				opt,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array packed item that always passes 3 as the option argument. Otherwise it follows the
	 * same order as the NoAcu form: external lookup, creation, registration, then initial value.
	 */
	public static NumericVar getVarPackedNCR(byte[] mem, int offs,
											  int phisicLen,
											  boolean isExternal,
											  NumericVar value,
											  int[] szDim, int[] nDim,
											  String name,
											  boolean pComma,
											  int logicLen, int decimals,
											  boolean isSigned,
											  boolean isSignSeparated,
											  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// The NCR items share the Pic9Comp_3 class name in the lookup with the other packed
			// forms.
			Return = getExtNumVar(name, Pic9Comp_3.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_3(mem, offs,
						logicLen - decimals, decimals, isSigned,
						szDim, nDim, name, 3,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_3(mem, offs,
					logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 3,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based form of the fixed-option-3 packed item. An external flag raises error 3 here
	 * just as in the other parent overloads.
	 */
	public static NumericVar getVarPackedNCR(CobolVar parent, int offs,
											  int phisicLen,
											  boolean isExternal,
											  NumericVar value,
											  int[] szDim, int[] nDim,
											  String name,
											  boolean pComma,
											  int logicLen, int decimals,
											  boolean isSigned,
											  boolean isSignSeparated,
											  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_3(parent,
				offs,
				logicLen - decimals, decimals,
				isSigned, szDim, nDim, name,
				3,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_6, whose constructor takes no sign or option argument. Digits are still
	 * split as logicLen minus decimals.
	 */
	public static NumericVar getVarPackedUnsignedAcu(byte[] mem, int offs,
													  int phisicLen,
													  boolean isExternal,
													  NumericVar value,
													  int[] szDim, int[] nDim,
													  String name,
													  boolean pComma,
													  int logicLen, int decimals,
													  boolean isSigned,
													  boolean isSignSeparated,
													  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// External unsigned packed items are looked up under the Pic9Comp_6 class name, not
			// the Pic9Comp_3 one.
			Return = getExtNumVar(name, Pic9Comp_6.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
						szDim, nDim, name, pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
					szDim, nDim, name, pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based Pic9Comp_6 item. Only the byte-array overload can produce a shared external
	 * instance.
	 */
	public static NumericVar getVarPackedUnsignedAcu(CobolVar parent, int offs,
													  int phisicLen,
													  boolean isExternal,
													  NumericVar value,
													  int[] szDim, int[] nDim,
													  String name,
													  boolean pComma,
													  int logicLen, int decimals,
													  boolean isSigned,
													  boolean isSignSeparated,
													  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_6(parent, offs, logicLen - decimals, decimals, szDim, nDim, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Constructs exactly what getVarPackedUnsignedAcu constructs for byte arrays: the same type,
	 * the same lookup key and the same digit split, so both names give items with the same layout.
	 */
	public static NumericVar getVarPackedUnsignedNoAcu(byte[] mem, int offs,
														int phisicLen,
														boolean isExternal,
														NumericVar value,
														int[] szDim, int[] nDim,
														String name,
														boolean pComma,
														int logicLen, int decimals,
														boolean isSigned,
														boolean isSignSeparated,
														boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			Return = getExtNumVar(name, Pic9Comp_6.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
						szDim, nDim, name, pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
					szDim, nDim, name, pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based twin of getVarPackedUnsignedAcu, with an identical constructor call.
	 */
	public static NumericVar getVarPackedUnsignedNoAcu(CobolVar parent, int offs,
														int phisicLen,
														boolean isExternal,
														NumericVar value,
														int[] szDim, int[] nDim,
														String name,
														boolean pComma,
														int logicLen, int decimals,
														boolean isSigned,
														boolean isSignSeparated,
														boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_6(parent, offs, logicLen - decimals, decimals, szDim, nDim, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_9 inside a parent. Unlike Pic9Comp_3, this constructor takes the sign flag
	 * but no option value.
	 */
	public static NumericVar getVarOrderedPacked(CobolVar parent, int offs,
												  int phisicLen,
												  boolean isExternal,
												  NumericVar value,
												  int[] szDim, int[] nDim,
												  String name,
												  boolean pComma,
												  int logicLen, int decimals,
												  boolean isSigned,
												  boolean isSignSeparated,
												  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_9(parent, offs,
				logicLen - decimals, decimals, isSigned,
				szDim, nDim, name,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	public static NumericVar getVarOrderedPacked(byte[] mem, int offs,
												  int phisicLen,
												  boolean isExternal,
												  NumericVar value,
												  int[] szDim, int[] nDim,
												  String name,
												  boolean pComma,
												  int logicLen, int decimals,
												  boolean isSigned,
												  boolean isSignSeparated,
												  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// The class name given to the lookup is Pic9Comp_9's, so external ordered-packed items
			// are requested separately from packed ones.
			Return = getExtNumVar(name, Pic9Comp_9.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_9(mem, offs,
						logicLen - decimals, decimals, isSigned,
						szDim, nDim, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_9(mem, offs,
					logicLen - decimals, decimals, isSigned,
					szDim, nDim, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_X, which gets both the physical byte length and the logical digit count
	 * instead of an integer/fraction split. The sign argument is always false and the argument
	 * after logicLen is always 0, whatever isSigned and decimals hold.
	 */
	public static NumericVar getVarCompX(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			Return = getExtNumVar(name, Pic9Comp_X.class.getName(), phisicLen);
			if (Return == null) {
				// Passes the same fixed arguments as the non-external branch, so shared and
				// private comp-X items are laid out identically.
				Return = new Pic9Comp_X(mem, offs, phisicLen, logicLen, 0, szDim, nDim, false, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_X(mem, offs, phisicLen, logicLen, 0, szDim, nDim, false, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based comp-X item, again always built unsigned and with 0 after logicLen.
	 */
	public static NumericVar getVarCompX(CobolVar parent, int offs,
										  int phisicLen, boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_X(parent, offs, phisicLen, logicLen, 0, szDim, nDim, false, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Index items are built as plain integer items: every argument, including isSigned, goes
	 * unchanged to getVarInt.
	 */
	public static NumericVar getVarIndex(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		return getVarInt(mem, offs, phisicLen, isExternal,
				value,
				szDim, nDim, name, pComma,
				logicLen, decimals, isSigned, isSignSeparated, isSignLeading);
	}

	/**
	 * Differs from the byte-array index form in one argument: it always passes false for the sign,
	 * whatever isSigned holds.
	 */
	public static NumericVar getVarIndex(CobolVar parent, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		return getVarInt(parent, offs, phisicLen, isExternal, value,
				szDim, nDim, name, pComma,
				logicLen, decimals, false, isSignSeparated, isSignLeading);
	}

	/**
	 * Builds a Pic9Comp_N from the physical and logical lengths. Unlike the comp-X factory it
	 * forwards isSigned, while the argument after logicLen is still fixed at 0.
	 */
	public static NumericVar getVarCompN(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			Return = getExtNumVar(name, Pic9Comp_N.class.getName(), phisicLen);
			if (Return == null) {
				// The constructor arguments match the non-external branch, so the sign flag also
				// reaches shared instances.
				Return = new Pic9Comp_N(mem, offs, phisicLen, logicLen, 0,
						szDim, nDim, isSigned, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_N(mem, offs, phisicLen, logicLen, 0, szDim,
					nDim, isSigned, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based Pic9Comp_N item. It refuses the external flag with error 3 and otherwise
	 * mirrors the byte-array branch.
	 */
	public static NumericVar getVarCompN(CobolVar parent, int offs,
										  int phisicLen, boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_N(parent, offs, phisicLen,
				logicLen, 0, szDim,
				nDim, isSigned, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_1 from the physical length and the integer/fraction split: logicLen 4 with
	 * decimals 0 gives 4 integer digits and no fraction.
	 */
	public static NumericVar getVarShortBinary(byte[] mem, int offs, int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// External short-binary items are keyed under the Pic9Comp_1 class name together with
			// the physical length.
			Return = getExtNumVar(name, Pic9Comp_1.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_1(mem, offs, phisicLen,
						logicLen - decimals, decimals, szDim, nDim, isSigned, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_1(mem, offs, phisicLen,
					logicLen - decimals, decimals, szDim, nDim, isSigned, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based Pic9Comp_1 item with the same physical length and digit split as the byte-array
	 * form.
	 */
	public static NumericVar getVarShortBinary(CobolVar parent, int offs,
												int phisicLen, boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_1(parent, offs, phisicLen,
				logicLen - decimals, decimals, szDim, nDim, isSigned, name,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * ObjectVar is given only the parent, offset, table sizes, counts and name. The initial value
	 * still arrives as a NumericVar and is moved in with moveToTable like the numeric items.
	 */
	public static ObjectVar getVarObject(CobolVar parent, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		ObjectVar Return = new ObjectVar(parent, offs, szDim, nDim, name);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array ObjectVar, the only overload that returns ObjectVar and supports external
	 * sharing.
	 */
	public static ObjectVar getVarObject(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		ObjectVar Return;
		if (isExternal) {
			// Uses getExtObjVar instead of the numeric lookup, because the result is assigned to
			// an ObjectVar. The request still carries the class name and physical length.
			Return = getExtObjVar(name, ObjectVar.class.getName(), phisicLen);
			if (Return == null) {
				Return = new ObjectVar(mem, offs, szDim, nDim, name);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new ObjectVar(mem, offs, szDim, nDim, name);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Builds a PicShort from logicLen alone. Physical length, decimals and sign are not handed to
	 * its constructor.
	 */
	public static NumericVar getVarShort(CobolVar parent, int offs,
										  int phisicLen, boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new PicShort(parent, offs, logicLen, szDim, nDim, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array PicShort item with the same external lookup, registration and initial-value order
	 * as the other byte-array factories.
	 */
	public static NumericVar getVarShort(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// The physical length is part of the lookup even though the PicShort constructor never
			// receives it.
			Return = getExtNumVar(name, PicShort.class.getName(), phisicLen);
			if (Return == null) {
				Return = new PicShort(mem, offs, logicLen, szDim, nDim, name, pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new PicShort(mem, offs, logicLen, szDim, nDim, name, pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}


    /*
    * Builds the runtime objects that compiled COBOL code works with: binary numeric variables,
    * string, national and figurative literals, numeric literals, translated resource strings, and
    * reflective calls into Java classes. Each numeric builder comes in two forms. One lays the
    * variable over a parent CobolVar, the other over a raw byte array, and only the byte-array form
    * can create or reuse an external variable. The "N" builders choose little- or big-endian classes
    * from LITTLE_ENDIAN, which is fixed once when the class loads. Message and resource lookups keep
    * their loaded bundles in the FactoryData returned by getd(true), so each bundle is loaded once
    * and then reused. prepareCallName maps program names to class names and remembers every result in
    * a shared cache.
    */


    /**
     * Builds a PicInt over the parent's storage at offs with logicLen. Only the byte-array
     * overload handles externals, so an external request here throws runtime error 3 naming the
     * variable.
     */
    public static NumericVar getVarInt(CobolVar parent, int offs, 
				       int phisicLen, boolean isExternal,
				       NumericVar value, 
				       int[] szDim, int[] nDim, String name,
                                       boolean pComma, int logicLen, 
                                       int decimals, boolean isSigned, 
                                       boolean isSignSeparated, 
                                       boolean isSignLeading) {
	if (isExternal) {
	    throw new VelteraRuntimeException(3,
		   "Invalid external variable:" + name);
	}
	NumericVar Return = new PicInt(parent, offs,
				       logicLen, szDim, nDim, name, pComma);
	// For a table, value goes to moveToTable with a fresh all-zero index array of nDim.length
	// entries and level 0. For example, a two-level nDim gives index {0,0}. For a scalar, both
	// arrays are null.
	if (value != null) {
	    value.moveToTable(Return, nDim != null ? new int[nDim.length]
		              : null, nDim, 0);
	}
	return Return;
    }

    /**
     * For an external, getExtNumVar is asked first with the PicInt class name and phisicLen. Only
     * when it returns null is a new PicInt built on mem, registered with setExt and given the
     * initial value. An existing external is returned as is, and mem, offs and value are then not
     * applied to it.
     */
    public static NumericVar getVarInt(byte[] mem, int offs, int phisicLen, 
				       boolean isExternal, NumericVar value, 
				       int[] szDim, int[] nDim, String name,
                                       boolean pComma, int logicLen, 
                                       int decimals, boolean isSigned, 
                                       boolean isSignSeparated, 
                                       boolean isSignLeading) {
	NumericVar Return;
	if (isExternal) {
	    if ((Return = getExtNumVar(name,
				       PicInt.class.getName(), phisicLen))
		== null) {
		// Return is assigned inside the setExt call, so the same object is both registered and
		// returned.
		setExt(name, Return = new PicInt(mem, offs,
						 logicLen, szDim, nDim, 
						 name, pComma));
		if (value != null) {
		    value.moveToTable(Return, nDim != null ? new int[nDim.length]
		                      : null, nDim, 0);
		}
	    }
	} else {
	    // A non-external variable is always a new PicInt over mem, and any initial value is
	    // applied.
	    Return = new PicInt(mem, offs, logicLen, szDim, nDim, name, pComma);
	    if (value != null) {
		value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		                  null, nDim, 0);
	    }
	}
	return Return;
    }

    /**
     * Same flow as the parent-based getVarInt, but builds a PicLong. Externals throw error 3.
     */
    public static NumericVar getVarLong(CobolVar parent, int offs,
					int phisicLen, boolean isExternal,
					NumericVar value, 
					int[] szDim, int[] nDim, String name, 
                                        boolean pComma, int logicLen, 
                                        int decimals, boolean isSigned, 
                                        boolean isSignSeparated, 
                                        boolean isSignLeading) {
	if (isExternal) {
	    throw new VelteraRuntimeException(3,
		   "Invalid external variable:" + name);
	}
	NumericVar Return = new PicLong(parent, offs,
					logicLen, szDim, nDim, name, pComma);
	if (value != null) {
	    value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		              null, nDim, 0);
	}
	return Return;
    }

    /**
     * Same lookup-then-create flow for externals as the byte-array getVarInt, keyed by the PicLong
     * class name.
     */
    public static NumericVar getVarLong(byte[] mem, int offs, int phisicLen,
					boolean isExternal, NumericVar value,
					int[] szDim, int[] nDim, String name, 
                                        boolean pComma, int logicLen, 
                                        int decimals, boolean isSigned, 
                                        boolean isSignSeparated, 
                                        boolean isSignLeading) {
	NumericVar Return;
	if (isExternal) {
	    if ((Return = getExtNumVar(name,
				       PicLong.class.getName(), phisicLen)) 
		== null) {
		setExt(name, Return = new PicLong(mem, offs,
						  logicLen, szDim, nDim, 
						  name, pComma));
		if (value != null) {
		    value.moveToTable(Return, nDim != null ? new int[nDim.length]
		                      : null, nDim, 0);
		}
	    }
	} else {
	    Return = new PicLong(mem, offs, logicLen, szDim, nDim, name, pComma);
	    if (value != null) {
		value.moveToTable(Return, nDim != null ? new int[nDim.length] : 
		                  null, nDim, 0);
	    }
	}
	return Return;
    }

    /**
     * Picks PicShortLE when LITTLE_ENDIAN is set, otherwise the private PicShortBE. The cast to
     * NumericVar gives both branches of the conditional one type. Externals throw error 3.
     */
    public static NumericVar getVarShortN(CobolVar parent, int offs, 
					  int phisicLen, boolean isExternal,
					  NumericVar value, 
					  int[] szDim, int[] nDim, String name, 
                                          boolean pComma, int logicLen, 
                                          int decimals, boolean isSigned, 
                                          boolean isSignSeparated, 
                                          boolean isSignLeading) {
	if (isExternal) {
	    throw new VelteraRuntimeException(3,
		   "Invalid external variable:" + name);
	}
	NumericVar Return = (LITTLE_ENDIAN) ? 
	    (NumericVar)new PicShortLE(parent, offs, logicLen, szDim, nDim, 
				       name, pComma) :
	    new PicShortBE(parent, offs, logicLen, szDim, nDim, name, pComma);
	if (value != null) {
	    value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		              null, nDim, 0);
	}
	return Return;
    }

    public static NumericVar getVarShortN(byte[] mem, int offs, 
					  int phisicLen, boolean isExternal,
					  NumericVar value, 
					  int[] szDim, int[] nDim, String name, 
                                          boolean pComma, int logicLen, 
                                          int decimals, boolean isSigned, 
                                          boolean isSignSeparated, 
                                          boolean isSignLeading) {
	NumericVar Return;
	if (isExternal) {
	    // The lookup key is the name of the class that would be built. With LITTLE_ENDIAN true,
	    // the lookup asks for PicShortLE, and an external registered under the other class name is
	    // not matched.
	    String clsName = (LITTLE_ENDIAN) ? 
		PicShortLE.class.getName() : PicShortBE.class.getName();
	    if ((Return = getExtNumVar(name,
				       clsName, phisicLen)) 
		== null) {
		setExt(name, Return = (LITTLE_ENDIAN) ? 
		       (NumericVar)new PicShortLE(mem, offs, logicLen, szDim, nDim,
						  name, pComma) :
		       new PicShortBE(mem, offs, logicLen, szDim, nDim,
						  name, pComma));
		if (value != null) {
		    value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		                      null, nDim, 0);
		}
	    }
	} else {
	    Return = (LITTLE_ENDIAN) ? 
		(NumericVar)new PicShortLE(mem, offs, logicLen, szDim, nDim, 
					   name, pComma) :
		new PicShortBE(mem, offs, logicLen, szDim, nDim, name, pComma);
	    if (value != null) {
		value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		                  null, nDim, 0);
	    }
	}
	return Return;
    }

    /**
     * Like the parent-based getVarShortN, choosing between PicIntLE and PicIntBE.
     */
    public static NumericVar getVarIntN(CobolVar parent, int offs, 
					int phisicLen, boolean isExternal,
					NumericVar value, 
					int[] szDim, int[] nDim, String name, 
                                        boolean pComma, int logicLen, 
                                        int decimals, boolean isSigned, 
                                        boolean isSignSeparated, 
                                        boolean isSignLeading) {
	if (isExternal) {
	    throw new VelteraRuntimeException(3,
		   "Invalid external variable:" + name);
	}
	NumericVar Return = (LITTLE_ENDIAN) ? 
	    (NumericVar)new PicIntLE(parent, offs, logicLen, szDim, nDim, name, 
				     pComma) :
	    new PicIntBE(parent, offs, logicLen, szDim, nDim, name, pComma);
	if (value != null) {
	    value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		              null, nDim, 0);
	}
	return Return;
    }

    /**
     * Like the byte-array getVarShortN, using PicIntLE or PicIntBE and their class names for the
     * external lookup.
     */
    public static NumericVar getVarIntN(byte[] mem, int offs, int phisicLen,
					boolean isExternal, NumericVar value,
					int[] szDim, int[] nDim, String name,
                                        boolean pComma, int logicLen, 
                                        int decimals, boolean isSigned, 
                                        boolean isSignSeparated, 
                                        boolean isSignLeading) {
	NumericVar Return;
	if (isExternal) {
	    String clsName = (LITTLE_ENDIAN) ? 
		PicIntLE.class.getName() : PicIntBE.class.getName();
	    if ((Return = getExtNumVar(name,
				       clsName, phisicLen)) 
		== null) {
		setExt(name, Return = (LITTLE_ENDIAN) ? 
		       (NumericVar)new PicIntLE(mem, offs, logicLen, szDim, nDim, 
						name, pComma) :
		       new PicIntBE(mem, offs, logicLen, szDim, nDim, 
						name, pComma));
		if (value != null) {
		    value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		                      null, nDim, 0);
		}
	    }
	} else {
	    Return = (LITTLE_ENDIAN) ? 
		(NumericVar)new PicIntLE(mem, offs, logicLen, szDim, nDim, name, 
					 pComma) :
		new PicIntBE(mem, offs, logicLen, szDim, nDim, name, pComma);
	    if (value != null) {
		value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		                  null, nDim, 0);
	    }
	}
	return Return;
    }

    /**
     * Like the parent-based getVarShortN, choosing between PicLongLE and PicLongBE.
     */
    public static NumericVar getVarLongN(CobolVar parent, int offs, 
					 int phisicLen, boolean isExternal,
					 NumericVar value, 
					 int[] szDim, int[] nDim, String name,
                                         boolean pComma, int logicLen, 
                                         int decimals, boolean isSigned, 
                                         boolean isSignSeparated, 
                                         boolean isSignLeading) {
	if (isExternal) {
	    throw new VelteraRuntimeException(3,
		   "Invalid external variable:" + name);
	}
	NumericVar Return = (LITTLE_ENDIAN) ? 
	    (NumericVar)new PicLongLE(parent, offs, logicLen, szDim, nDim, 
				      name, pComma) :
	    new PicLongBE(parent, offs, logicLen, szDim, nDim, name, pComma);
	if (value != null) {
	    value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		              null, nDim, 0);
	}
	return Return;
    }

    /**
     * Like the byte-array getVarShortN, using PicLongLE or PicLongBE and their class names for the
     * external lookup.
     */
    public static NumericVar getVarLongN(byte[] mem, int offs, int phisicLen,
					 boolean isExternal, NumericVar value,
					 int[] szDim, int[] nDim, String name,
                                         boolean pComma, int logicLen, 
                                         int decimals, boolean isSigned, 
                                         boolean isSignSeparated, 
                                         boolean isSignLeading) {
	NumericVar Return;
	if (isExternal) {
	    String clsName = (LITTLE_ENDIAN) ? 
		PicLongLE.class.getName() : PicLongBE.class.getName();
	    if ((Return = getExtNumVar(name, clsName, phisicLen)) 
		== null) {
		setExt(name, Return = (LITTLE_ENDIAN) ? 
		       (NumericVar)new PicLongLE(mem, offs, logicLen, szDim, nDim, name, pComma) :
		       new PicLongBE(mem, offs, logicLen, szDim, nDim, name, pComma));
		if (value != null) {
		    value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		                      null, nDim, 0);
		}
	    }
	} else {
	    Return = (LITTLE_ENDIAN) ? 
		(NumericVar)new PicLongLE(mem, offs, logicLen, szDim, nDim, name, pComma) :
		new PicLongBE(mem, offs, logicLen, szDim, nDim, name, pComma);
	    if (value != null) {
		value.moveToTable(Return, nDim != null ? new int[nDim.length] :
		                  null, nDim, 0);
	    }
	}
	return Return;
    }

    public static PicX getStrLiteral(String lit) {
	return PicX.literal(lit); }
    public static PicN getStrLiteralN(String lit) {
	return PicN.literalN(lit); }
    /**
     * The hex text is decoded to bytes by RtsUtil.hexToBytes, and those bytes are wrapped in a new
     * PicX through the byte[] overload.
     */
    public static PicX getStrLiteralH(String hex) {
	return getStrLiteral(RtsUtil.hexToBytes(hex));
    }
    public static PicX getStrLiteral(byte[] lit) {
	return new PicX(lit);
    }
    /**
     * Same hex decoding as getStrLiteralH, but the bytes become a PicN.
     */
    public static PicN getStrLiteralNH(String hex) {
	return getStrLiteralN(RtsUtil.hexToBytes(hex));
    }
    public static PicN getStrLiteralN(byte[] lit) {
	return new PicN(lit); }
    public static LiteralAll getAllLiteralH(String hex) {
	return getAllLiteral(RtsUtil.hexToBytes(hex)); }
    public static LiteralAll getAllLiteral(byte[] lit) {
	return new LiteralAll(lit);
    }
    /**
     * Each call returns a new LiteralAll holding a single double-quote character, whose
     * getFigurativeType is overridden to report -4.
     */
    public static LiteralAll getFigurativeQuote() {
	return new LiteralAll("\"") {
	    protected final int getFigurativeType() {
		return -4;
	    }
	};
    }
    /**
     * Reports the same figurative code as getFigurativeSpace, but the object is a LiteralAll
     * rather than a PicX.
     */
    public static LiteralAll getFigurativeAllSpace() {
	return new LiteralAll(" ") {
	    protected final int getFigurativeType() {
		return -2;
	    }
	};
    }
    public static PicX getFigurativeSpace() {
	return new PicX(" ") {
	    protected final int getFigurativeType() {
		return -2;
	    }
	};
    }
    /**
     * A new NumericLiteralAll holding 0 with one integer digit and no decimals, reporting -3.
     * pComma is passed through.
     */
    public static NumericLiteralAll getFigurativeZero(boolean pComma) {
	return new NumericLiteralAll(0L, 1, 0, pComma) {
	    protected final int getFigurativeType() {
		return -3;
	    }
	};
    }
    public static LiteralAll getAllLiteral(String lit) {
	return new LiteralAll(lit);
    }
    public static LiteralAllN getAllLiteralNH(String hex) {
	return getAllLiteralN(RtsUtil.hexToBytes(hex)); }
    public static LiteralAllN getAllLiteralN(byte[] lit) {
	return new LiteralAllN(lit);
    }
    public static LiteralAllN getAllLiteralN(String lit) {
	return new LiteralAllN(lit);
    }
    /**
     * Allocates a fresh buffer of size bytes and builds a non-external, non-table variable on it
     * through getVarCompN, with an empty name and logical length 4, then stores lit with set. For
     * example, size 2 gives a two-byte buffer.
     */
    public static NumericVar getNativeInt(long lit, int nInt, int nDec,
					  int size, boolean pComma) {
	NumericVar Return = getVarCompN(new byte[size], 0, size, false,
					null, null, null, "",
					pComma, 4, 0, false, false, false);
	Return.set(lit);
	return Return;
    }
    /**
     * Only the exact case of 0 with one integer digit and no decimals returns the shared
     * NumericVar.ZERO. Any other combination, such as 0 with nInt 2, builds a new literal.
     */
    public static NumericVar getNumLiteral(long lit, int nInt, int nDec,
                                           boolean pComma) {
        if (lit == 0 && nInt == 1 && nDec == 0) {
            return NumericVar.ZERO;
        }
        return NumericVar.literal(lit,nInt,nDec, pComma);
    }
    public static NumericVar getNumLiteral(String val, boolean pComma) {
	return NumericVar.literal(val, pComma);
    }
    public static NumericVar getNumLiteral(double val, boolean pComma) {
	return NumericVar.literal(val, pComma);
    }
    public static NumericLiteralAll getAllNumLiteral(long lit, int nInt,
	                                             int nDec, boolean pComma) {
	return new NumericLiteralAll(lit,nInt,nDec, pComma);
    }
    /**
     * Returns a plain NumericVar.literal, the same as getNumLiteral(double), not a
     * NumericLiteralAll.
     */
    public static NumericVar getAllNumLiteral(double val, boolean pComma) {
	return NumericVar.literal(val, pComma);
    }

    /**
     * Translates lit through the com.veltera.rts.VelteraMessages bundle, which is loaded on first
     * use and kept in data.systemResource. An unknown key makes getObject throw
     * MissingResourceException, which is caught, so lit comes back unchanged.
     */
    public static String getSysMsg(String lit) {
	FactoryData data = getd(true);
	if (data.systemResource == null) {
	    String language = Config.getProperty(".resource.language", null);
            // With ".resource.language" unset, the JVM default locale is used. Otherwise the
            // locale is built from the language plus ".resource.country" and ".resource.variant",
            // each defaulting to an empty string, so language "it" alone gives locale it.
            Locale locale = language == null ? Locale.getDefault() : new Locale(language, Config.getProperty(".resource.country", ""), Config.getProperty(".resource.variant", ""));
	    data.systemResource = ResourceBundle.getBundle("com.veltera.rts.VelteraMessages", locale);
	}
	if(data.systemResource != null) {
	    try {
		Object resource = data.systemResource.getObject(lit);
		if (resource != null) {
		    lit = resource.toString();
		}
	    } catch (Exception e) {
		//nop
	    }
	}
	return lit;
    }

    /**
     * Wraps the translated text from _getResource in a new PicN; getResourceX does the same with a
     * PicX.
     */
    public static PicN getResource(String lit) {
	return new PicN(_getResource(lit));
    }

    public static PicX getResourceX(String lit) {
	return new PicX(_getResource(lit));
    }

    // Clears the ResourceBundle cache by reflection, ignoring any failure
    private static void clearResources() {
	if (clearCache == null) {
	    try {
		clearCache = ResourceBundle.class.getMethod("clearCache", new Class[0]);
	    } catch (Throwable err) {
	    }
	}
	if (clearCache != null) {
	    try {
		clearCache.invoke(null, new Object[0]);
	    } catch (Throwable err) {
	    }
	}
    }

    /**
     * Translates lit through the bundle named by ".resource.file". When that property is unset, no
     * bundle is loaded and data.resource stays null, so the call returns lit unchanged and the
     * property is read again next time.
     */
    public static String _getResource(String lit) {
	FactoryData data = getd(true);
	if (data.resource == null) {
	    String name = Config.getProperty(".resource.file", null);
	    if (name != null) {
		// The JDK bundle cache is cleared just before loading, so getBundle reads the bundle
		// afresh instead of returning one cached earlier in the JVM.
		clearResources();
		String language = Config.getProperty(".resource.language", null);
                Locale locale = language == null ? Locale.getDefault() : new Locale(language, Config.getProperty(".resource.country", ""), Config.getProperty(".resource.variant", ""));
		data.resource = ResourceBundle.getBundle(name, locale);
	    }
	}
	if(data.resource != null) {
	    try {
		// A missing key makes getObject throw, and that exception is swallowed, leaving lit as it
		// was given.
		Object resource = data.resource.getObject(lit);
		if (resource != null) {
		    lit = resource.toString();
		}
	    } catch (Exception e) {
		//nop
	    }
	}
	return lit;
    }

    // Calls a static method, or a constructor when method is "new", by name
    public static Object invoke(String className, String method, Object[] argv)
	                        throws VelteraRuntimeException {
	Object Return;
        Class cls = null;
	// Both names are trimmed first, so padded values such as "java.lang.Math   " still resolve.
	className = className.trim();
	method = method.trim();
        Class[] params;
        // With no arguments, params stays null, which getConstructor and getMethod treat as an
        // empty parameter list, so the no-arg form is selected.
        if (argv != null && argv.length > 0) {
	    params = new Class[argv.length];
        } else {
            params = null;
        }
        // Failures map to runtime errors: class not found gives 5, no matching constructor or
        // method gives 6, and a failure during the call gives 7. Each message carries the name and
        // the exception text.
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new VelteraRuntimeException(5,
                                         className + " (" + ex + ")");
        }
        if (params != null) {
	    for (int i=0;i<argv.length;i++) {
		// Parameter types come from the runtime classes of the arguments, so matching is exact: an
		// Integer argument finds foo(Integer) but not foo(int) or foo(Object).
		params[i] = argv[i].getClass();
	    }
        }
	// The name "new" selects the public constructor matching the argument types and returns the
	// new instance. Any other name is looked up as a public method and invoked with a null target,
	// so it must be static.
	if ("new".equals(method)) {
	    Constructor ctor;
            try {
                ctor = cls.getConstructor(params);
            } catch (NoSuchMethodException ex) {
                throw new VelteraRuntimeException(6,
                                          method + " (" + ex + ")");
            }
            // getConstructor and getMethod return only public members. Calling one declared in a
            // non-public class would still fail the access check, and setAccessible(true) lifts
            // that check.
            ctor.setAccessible(true);
            try {
                Return = ctor.newInstance(argv);
            } catch (InvocationTargetException ex) {
                throw new VelteraRuntimeException(7,
                                          method + " (" + ex + ")");
            } catch (IllegalAccessException ex) {
                throw new VelteraRuntimeException(7,
                                          method + " (" + ex + ")");
            } catch (InstantiationException ex) {
                throw new VelteraRuntimeException(7,
                                          method + " (" + ex + ")");
            }
        } else {
	    Method meth;
            try {
                meth = cls.getMethod(method, params);
            } catch (NoSuchMethodException ex) {
                throw new VelteraRuntimeException(6,
                                          method + " (" + ex + ")");
            }
            meth.setAccessible(true);
            try {
                Return = meth.invoke(null, argv);
            } catch (InvocationTargetException ex) {
                throw new VelteraRuntimeException(7,
                                          method + " (" + ex + ")");
            } catch (IllegalAccessException ex) {
                throw new VelteraRuntimeException(7,
                                          method + " (" + ex + ")");
            }
        }
	return Return;
    }

    /**
     * Resolves the method on the runtime class of id, using the same exact-type matching on the
     * arguments, and calls it on id. argv must not be null, since its length is read directly;
     * pass an empty array for no arguments. Errors map as in the static form.
     */
    public static Object invoke(Object id, String method, Object[] argv)
	                        throws VelteraRuntimeException {
	Object Return;
	Class cls = id.getClass();
	Class[] params = new Class[argv.length];
	for (int i=0;i<argv.length;i++) {
	    params[i] = argv[i].getClass();
	}
        Method meth;
        try {
            meth = cls.getMethod(method, params);
        } catch (NoSuchMethodException ex) {
            throw new VelteraRuntimeException(6,
                                      method + " (" + ex + ")");
        }
        meth.setAccessible(true);
        try {
            Return = meth.invoke(id, argv);
        } catch (InvocationTargetException ex) {
            throw new VelteraRuntimeException(7,
                                      method + " (" + ex + ")");
        } catch (IllegalAccessException ex) {
            throw new VelteraRuntimeException(7,
                                      method + " (" + ex + ")");
        }
	return Return;
    }

    // Turns a program name into a class name: '-' becomes '_', letters are
    // upper-cased, the name stops at '.' or ' '; results are cached
    public static String prepareCallName(String origName) {
	// Examples: "my-prog.cbl" becomes "MY_PROG" and "3rd" becomes "$3RD". "lib/pay-roll" becomes
	// "lib", then the separator, then "PAY_ROLL".
	String Return;
	if ((Return = (String)callNamesCache.get(origName)) != null) {
	    return Return;
	}
	StringBuffer sb = new StringBuffer();
	java.io.File file = new java.io.File(origName);
	String parent;
	char[] chars;
	// Only the last path component is converted. The parent directory is copied unchanged,
	// followed by the platform separator.
	if ((parent = file.getParent()) == null) {
	    chars = origName.toCharArray();
	} else {
	    sb.append(parent);
	    sb.append(java.io.File.separator);
	    chars = file.getName().toCharArray();
	}
	// A name whose first character cannot start a Java identifier, such as a digit or '-', gets a
	// leading '$'. The test looks at the raw character before '-' is mapped, so "-x" becomes
	// "$_X".
	if (chars.length > 0 && !Character.isJavaIdentifierStart(chars[0])) {
	    sb.append('$');
	}
	for (int i=0;i<chars.length;i++) {
	    if (chars[i] == '-') {
		sb.append('_');
	    } else if (chars[i] == '.' || chars[i] == ' ') {
		break;
	    } else {
		sb.append(Character.toUpperCase(chars[i]));
	    }
	}
	// The result is cached under the original, unconverted name, so "prog" and "PROG" are separate
	// entries with the same value.
	callNamesCache.put(origName, Return = sb.toString());
	return Return;
    }

    /**
     * Passes the first command-line argument to launchP, the others as the program's arguments.
     * With no arguments, reading argv[0] throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] argv) 
	throws ClassNotFoundException, NoSuchMethodException, 
	    InvocationTargetException, IllegalAccessException {
	launchP(argv[0], java.util.Arrays.copyOfRange(argv, 1, argv.length));
    }

    /*
    * Resolves COBOL-style CALL and CANCEL requests by name to runnable program objects and runs them
    * with a per-thread registry and active-call stack. The registry holds instances, classes or
    * wrappers, and a shared table records which lookup strategy last worked for each name. On a
    * registry miss, call tries each strategy in turn: a static call, a dynamic call, a library or
    * ordinary class, open-and-load, and then the remote servers. Every execution is bracketed by a
    * push and a pop on the active-call stack, with optional handler hooks and log lines around it.
    * storeCall registers a new program and its entry points, and cancel later removes them.
    */

	public static void launchP(String name, String... args) 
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
		com.veltera.debugger.Debugger.start();
		// Invoked statically with args; exceptions thrown inside main arrive
		// wrapped in InvocationTargetException.
		main.invoke(null, new Object[] {args});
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
/**
 * Holds only static methods; the shared state lives in FactoryData and its ThreadDependingData
 * rather than in instances of this class.
 */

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
			// unload returns a newline-separated list of call keys to drop, with the way each was
			// found, so that a later CALL of the name searches again; an empty string means
			// nothing was unloaded and the method returns false. An exact match that is not a
			// DynamicCall also ends in false.
			String calls2Del = DynamicCall.unload(origName);
			if (calls2Del.length() > 0) {
				String call2DelArray[] = calls2Del.split("\n");
				for (int i=0; i< call2DelArray.length; i++) {
					calls.remove(call2DelArray[i]);
					f.callsTypes.remove(prepareCallName(call2DelArray[i]));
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
	public static int getVarLen(CobolVar cv) {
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
					if (setEnvUpdatesCloseOnExit && (keys[i].equals("file.close_on_exit") || keys[i].equals("close_on_exit"))) {
						FactoryData fd = getd(true);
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
			envList.put(key, value);
		}
		return envList;
	}
	/**
	 * DISPLAY UPON ENVIRONMENT-VALUE.
	 */
	public static void displayUponEnvValue(String value, boolean excp) {
		FactoryData f = getd(true);
		// Writes to the name stored by displayUponEnvName; without one the DISPLAY fails.
		if (f.envName != null && setEnv(new String[]{f.envName}, new String[]{value})) {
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

    /*
    * Static entry points that running programs call to build file and sort objects, drive
    * transactions, set up switches, and inspect the per-thread call and local-storage stacks. Nearly
    * every method first fetches the shared FactoryData through getd(true). The *Ext file builders
    * cache each file object in its extFiles map under the given name: the first call builds it
    * through the matching plain builder, and later calls get that same instance back. Stack
    * inspectors read the ThreadDependingData from getTdd(). The monitor list is guarded by its own
    * lock and gets a placeholder entry the first time it is read.
    */
    /**
     * Returns the property name that follows the current envName in the configuration's property
     * enumeration, with the prefix removed. With envName null the search is skipped, so the first
     * property name is returned; with nothing left after the match it gives "", or with excp
     * true throws AcceptException.go.
     */
    public static String acceptFromEnvName(boolean excp) {
        FactoryData f = getd(true);
        String prfx = com.veltera.rts.Config.getPrefix();
        int prfxLen = prfx.length();
        String name;
        String tmpName;
        // Normalizes envName into a full property key. A name that already starts with the prefix
        // is kept as is; otherwise it is trimmed, lower-cased and has hyphens turned into
        // underscores before the prefix is added, so with prefix "x." the name " My-Var" becomes
        // "x.my_var".
        if (f.envName == null) {
            name = "";
        } else if (f.envName.length() > prfxLen &&
                   f.envName.substring(0, prfxLen).equals(prfx)) {
            name = f.envName;
        } else {
            name = prfx + f.envName.trim().toLowerCase().replace('-', '_');
        }
        java.util.Enumeration e = com.veltera.rts.Config.
                        getAllProperties().propertyNames();
        // Advances the enumeration up to and including the matching key, so the nextElement call
        // below yields the entry after it, not the match itself.
        if (f.envName != null) {
            while (e.hasMoreElements()) {
                tmpName = e.nextElement().toString();
                if (name.equals(tmpName))                   
                    break;
            }
        }
        if (!e.hasMoreElements()) {
            if (excp)
                throw AcceptException.go;
            return "";
        }
        name = e.nextElement().toString();
        // The prefix is stripped only when the name is strictly longer than it, so a name equal to
        // the bare prefix is returned unchanged.
        if(name.length() > prfxLen &&
           name.substring(0, prfxLen).equals(prfx)) 
            name = name.substring(prfxLen);
        return name;
    }

    /**
     * Returns envValue, or an empty string when it is null; with excp true a null value raises
     * AcceptException.go instead.
     */
    public static String acceptFromEnvValue(boolean excp) {
        FactoryData f = getd(true);
        if (excp && f.envValue == null)
            throw AcceptException.go;
        String result;
        if (f.envValue == null)
            result = "";
        else
            result = f.envValue;
        return result;
    }

	public static com.veltera.io.CobolFile getFileSequential(String lname,
			int maxLen, ICobolVar memBuf, int minLen, 
            boolean optional)
	{   return new com.veltera.io.SequentialDFile(lname, maxLen, memBuf, minLen, 
			                            optional, 1);
	}
	/**
	 * Takes the maximum record length from memBuf's memory length rather than from a separate
	 * argument.
	 */
	public static com.veltera.io.CobolFile getFileSequential(String lname,
			com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
	{   return new com.veltera.io.SequentialDFile(lname, memBuf.getMemoryLength(), memBuf, minLen, 
			                            optional, 1);
	}
	/**
	 * Shares one file object per lname across all callers. On a cache hit the maxLen, memBuf,
	 * minLen and optional arguments of this call are ignored, because the stored object keeps the
	 * settings of the call that created it.
	 */
	public static com.veltera.io.CobolFile getFileSequentialExt(String lname,
			int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional)
	{   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileSequential(lname, maxLen, memBuf, minLen, 
                                       optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
	}
	public static com.veltera.io.CobolFile getFileSequentialExt(String lname,
			com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
	{   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileSequential(lname, memBuf, minLen, optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
	}
	/**
	 * Builds a new XmlFile on every call; there is no cached variant.
	 */
	public static com.veltera.io.XmlFile getFileXml(String lname,
        com.veltera.types.CobolVar memBuf, com.veltera.types.CobolVar var, 
        boolean lineAdv, com.veltera.types.CobolVar docType)
    {   return new com.veltera.io.XmlFile(lname, memBuf, var, lineAdv, docType);
    }	
    public static com.veltera.io.CobolFile getFileString(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional, com.veltera.types.CobolVar vs, boolean ls)
    {   return new com.veltera.io.StringFile(lname, maxLen, memBuf, 
            minLen, optional, vs, ls);
    }
    /**
     * Passes 0 as the maximum length to StringFile.
     */
    public static com.veltera.io.CobolFile getFileString(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional, 
        com.veltera.types.CobolVar vs, boolean ls)
    {   return new com.veltera.io.StringFile(lname, 0, memBuf, minLen, 
        optional, vs, ls);
    }
    /**
     * Same cache-by-lname pattern as getFileSequentialExt: a miss builds through getFileString and
     * stores the result, and a hit returns the stored object untouched.
     */
    public static com.veltera.io.CobolFile getFileStringExt(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional, com.veltera.types.CobolVar vs, boolean ls)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileString(lname, maxLen, memBuf, minLen, 
                                optional, vs, ls);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    public static com.veltera.io.CobolFile getFileStringExt(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional,
        com.veltera.types.CobolVar vs, boolean ls)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileString(lname, memBuf, minLen, optional, vs, ls);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    /**
     * Builds a PrinterFileMF rather than a PrinterFile; both take the same arguments.
     */
    public static com.veltera.io.CobolFile getFilePrinterMF(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   return new com.veltera.io.PrinterFileMF(lname, maxLen, memBuf, minLen, 
            optional);
    }
    public static com.veltera.io.CobolFile getFilePrinter(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   return new com.veltera.io.PrinterFile(lname, maxLen, memBuf, minLen, 
        optional);
    }
    /**
     * Passes 0 as the maximum length.
     */
    public static com.veltera.io.CobolFile getFilePrinter(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
    {   return new com.veltera.io.PrinterFile(lname, 0, memBuf, minLen, 
        optional);
    }
    public static com.veltera.io.CobolFile getFilePrinterExt(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFilePrinter(lname, maxLen, memBuf, minLen, 
                                    optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    /**
     * Constructs PrinterFileMF directly instead of through getFilePrinterMF; the object built is
     * the same either way.
     */
    public static com.veltera.io.CobolFile getFilePrinterMFExt(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = new com.veltera.io.PrinterFileMF(lname, maxLen, memBuf, minLen, 
                    optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    public static com.veltera.io.CobolFile getFilePrinterExt(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFilePrinter(lname, memBuf, minLen, optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    public static com.veltera.io.CobolFile getFileLineSeq(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   return new com.veltera.io.LineSeqFile(lname, maxLen, memBuf, 
        minLen, optional);
    }
    /**
     * Passes 0 as the maximum length to LineSeqFile.
     */
    public static com.veltera.io.CobolFile getFileLineSeq(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
    {   return new com.veltera.io.LineSeqFile(lname, 0, memBuf, minLen, 
        optional);
    }
    public static com.veltera.io.CobolFile getFileLineSeqExt(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileLineSeq(lname, maxLen, memBuf, minLen, 
                                    optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    public static com.veltera.io.CobolFile getFileLineSeqExt(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileLineSeq(lname, memBuf, minLen, optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    /**
     * Builds a LineSequentialDFile with the same trailing constant 1 that getFileSequential
     * passes.
     */
    public static com.veltera.io.CobolFile getFileLineSeq8bit(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   return new com.veltera.io.LineSequentialDFile(lname, maxLen, memBuf, 
            minLen, optional, 1);
    }
    public static com.veltera.io.CobolFile getFileLineSeq8bit(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
    {   return new com.veltera.io.LineSequentialDFile(lname, 0, memBuf, minLen, 
        optional, 1);
    }
    public static com.veltera.io.CobolFile getFileLineSeq8bitExt(String lname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileLineSeq8bit(lname, maxLen, memBuf, minLen, 
                    optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }
    public static com.veltera.io.CobolFile getFileLineSeq8bitExt(String lname,
        com.veltera.types.CobolVar memBuf, int minLen, boolean optional)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(lname);
        if (result == null) {
            result = getFileLineSeq8bit(lname, memBuf, minLen, optional);
            getd(true).extFiles.put(lname, result);
        }
        return result;
    }

    /**
     * The type argument is passed through to IndexFile unchanged.
     */
    public static com.veltera.io.CobolFile getFileIndexed(String fname,
            int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int type)
    {   return new com.veltera.io.IndexFile(fname, maxLen, memBuf, minLen, 
            optional, type);
    }
    public static com.veltera.io.CobolFile getFileIndexed(String fname,
            com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int type)
    {   return new com.veltera.io.IndexFile(fname, 0, memBuf, minLen, 
            optional, type);
    }

    /**
     * Unlike the sequential, string, printer and relative variants, a cache hit here calls
     * keyReset() on the shared file before returning it, so every caller receives it after that
     * reset.
     */
    public static com.veltera.io.CobolFile getFileIndexedExt(String fname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional, int type)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(fname);
        if (result == null)
        {   result = getFileIndexed(fname, maxLen, memBuf, minLen, 
                            optional, type);
            getd(true).extFiles.put(fname, result);
        } else
            result.keyReset();
        return result;
    }
    /**
     * Same as the overload above, with 0 as the maximum length; a hit also calls keyReset().
     */
    public static com.veltera.io.CobolFile getFileIndexedExt(String fname,
        com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional, int type)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(fname);
        if (result == null)
        {   result = getFileIndexed(fname, memBuf, minLen, 
                            optional, type);
            getd(true).extFiles.put(fname, result);
        } else 
            result.keyReset();
        return result;
    }

    public static com.veltera.io.CobolFile getFileRelative(String fname,
            int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int type)
    {   return new com.veltera.io.RelativeDFile(fname, maxLen, memBuf, minLen, 
            optional, type);
    }
    public static com.veltera.io.CobolFile getFileRelative(String fname,
            com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int type)
    {   return new com.veltera.io.RelativeDFile(fname, 0, memBuf, minLen, 
            optional, type);
    }

    /**
     * A cache hit returns the stored RelativeDFile without keyReset(), unlike the indexed and
     * generic variants.
     */
    public static com.veltera.io.CobolFile getFileRelativeExt(String fname,
        int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional, int type)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(fname);
        if (result == null)
        {   result = getFileRelative(fname, maxLen, memBuf, minLen, 
                            optional, type);
            getd(true).extFiles.put(fname, result);
        }
        return result;
    }
    public static com.veltera.io.CobolFile getFileRelativeExt(String fname,
        com.veltera.types.CobolVar memBuf, int minLen, 
        boolean optional, int type)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(fname);
        if (result == null)
        {   result = getFileRelative(fname, memBuf, minLen, 
                            optional, type);
            getd(true).extFiles.put(fname, result);
        }
        return result;
    }

    /**
     * compType and clazz go to GenericFile unchanged.
     */
    public static com.veltera.io.CobolFile getFileGeneric(String fname, 
            int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int compType, com.veltera.types.CobolVar clazz)
    {   return new com.veltera.io.GenericFile(fname, maxLen, memBuf, 
            minLen, optional, compType, clazz);
    }
    public static com.veltera.io.CobolFile getFileGeneric(String fname, 
            com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int compType, com.veltera.types.CobolVar clazz)
    {   return new com.veltera.io.GenericFile(fname, 0, memBuf, 
            minLen, optional, compType, clazz);
    }
    /**
     * Like getFileIndexedExt, a cache hit calls keyReset() on the shared file.
     */
    public static com.veltera.io.CobolFile getFileGenericExt(String fname, 
            int maxLen, com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int compType, com.veltera.types.CobolVar clazz)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(fname);
        if (result == null)
        {   result = getFileGeneric(fname, maxLen, memBuf, minLen, 
                                    optional, compType, clazz);
            getd(true).extFiles.put(fname, result);
        } else
            result.keyReset();
        return result;
    }
    /**
     * Goes through the long getFileGeneric overload with an explicit 0 maximum length, which
     * matches the short overload.
     */
    public static com.veltera.io.CobolFile getFileGenericExt(String fname, 
            com.veltera.types.CobolVar memBuf, int minLen, 
            boolean optional, int compType, com.veltera.types.CobolVar clazz)
    {   com.veltera.io.CobolFile result;
        result = (com.veltera.io.CobolFile)getd(true).extFiles.get(fname);
        if (result == null)
        {   result = getFileGeneric(fname, 0, memBuf, minLen, 
                                    optional, compType, clazz);
            getd(true).extFiles.put(fname, result);
        } else
            result.keyReset();
        return result;
    }

    /**
     * Returns a new CobolSort on every call; sort objects are never cached.
     */
    public static com.veltera.io.CobolSort getSort(String fname,
            com.veltera.types.CobolVar sortIdx, com.veltera.types.CobolVar memBuf, 
            int minLen, com.veltera.types.CobolVar fileStatus)
    {   return new com.veltera.io.CobolSort(fname, sortIdx, memBuf, 
            minLen, fileStatus);
    }
    /**
     * Delegates to IndexFile.begin(). The success line is logged only when both f.log and
     * LoggerFactory.get(LoggerFactory.TR_IO) are non-null. A TransactionException is logged with its file status,
     * extended status and message under the same condition.
     */
    public static void beginTrans()
    {   FactoryData f = getd(true);
        try {
            com.veltera.io.IndexFile.begin();
            if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(LoggerFactory.TR_IO) != null )
                f.log.info("BEGIN TRANSACTION ");
        } catch( com.veltera.io.TransactionException te )
        {   if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(LoggerFactory.TR_IO) != null )                
                f.log.info("BEGIN TRANSACTION ERROR TS=[" + te.getFileStatus() + 
                       "], EXTS=[" + te.getExtendedStatus() + "]" + 
                       ":" + te.getStatusMessage());
            // The original exception is rethrown, so callers still see the failure after it is
            // logged.
            throw te;            
        }         
    }
    /**
     * saveFiles is forwarded to IndexFile.commit unchanged; logging and rethrow follow the same
     * pattern as beginTrans.
     */
    public static void commit(int saveFiles)
    {   
        FactoryData f = getd(true);
        try {
            com.veltera.io.IndexFile.commit(saveFiles);
            if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(LoggerFactory.TR_IO) != null )
                f.log.info("COMMIT TRANSACTION ");
        } catch( com.veltera.io.TransactionException te )
        {   if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(LoggerFactory.TR_IO) != null )             
                f.log.info("COMMIT TRANSACTION ERROR TS=[" + te.getFileStatus() + 
                       "], EXTS=[" + te.getExtendedStatus() + "]" + 
                       ":" + te.getStatusMessage());
            throw te;            
        }
    }
    /**
     * Delegates to IndexFile.rollback(); an exception is logged under the same condition as
     * beginTrans and then rethrown.
     */
    public static void rollback()
    {   
        FactoryData f = getd(true);
        try {
            com.veltera.io.IndexFile.rollback();
            if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(LoggerFactory.TR_IO) != null )                 
                f.log.info("ROLLBACK TRANSACTION ");
        } catch( com.veltera.io.TransactionException te )
        {   if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(LoggerFactory.TR_IO) != null )                               
                f.log.info("ROLLBACK TRANSACTION ERROR TS=[" + te.getFileStatus() + 
                       "], EXTS=[" + te.getExtendedStatus() + "]" + 
                       ":" + te.getStatusMessage());
            throw te;            
        }         
    }

	/**
	 * Has no members; its Class object serves only as the VelteraSystem key under which the shared
	 * switch array is stored.
	 */
	private class Switches {};
	/**
	 * Sets bsw[n] for each comma-separated index in the ".switches" property. Tokens that are not
	 * integers, including ones with spaces such as " 3", are skipped, and so are indexes outside
	 * the array. Example: "1,3,x,99" with a length-8 array sets only bsw[1] and bsw[3].
	 */
	public static void fillInitSwitches(boolean[] bsw)
	{   String switch_string = com.veltera.rts.Config.getProperty(".switches", "");
		java.util.StringTokenizer st = new java.util.StringTokenizer(switch_string, ",");
		while( st.hasMoreTokens() )
		{	try {
				int n = Integer.parseInt(st.nextToken());
				if( n >= 0 && n < bsw.length )
					bsw[n] = true;
			}
			catch(NumberFormatException nfe) {}  
		}
	}
	/**
	 * The first caller's array becomes the shared one and gets its configured switches set to 1.
	 * Later callers link each of their non-null slots to the shared variable, or fill an empty
	 * shared slot with their own variable and initialize it. The caller's array is returned in
	 * both cases.
	 */
	public static NumericVar[] setSwitches(NumericVar[] sw)
	{   NumericVar[] switches = (NumericVar[])VelteraSystem.get(Switches.class);
		boolean[] bsw = new boolean[sw.length];
		fillInitSwitches(bsw);
		if( switches == null ) 
		{   switches = sw;
			VelteraSystem.set(Switches.class, switches);
			for( int i=0; i < sw.length; i++ )
			{   if( bsw[i] && sw[i] != null) 
					sw[i].set(1);
			}
		}  
		else
		{   for( int i=0; i < sw.length && i < switches.length; i++ )
			{   if( sw[i] == null )
					continue;
				// Linking makes this caller's switch follow the one already shared, so it is not
				// initialized again here.
				if( switches[i] != null )
					sw[i].link(switches[i]);
				else 
				{   switches[i] = sw[i];
					if( bsw[i] && sw[i] != null  ) 
						sw[i].set(1);
				}
			}
		}
		return sw;
	}	
	
	public static void pushCallParams( Object[] argv ) {
	}
	public static void pushCallParams( Class<?> cl, Object[] argv ) {
	}	
	public static void popCallParams() {
	}
	/**
	 * Returns the argument array of the most recent active call.
	 */
	public static Object[] peekCallParams() {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		return tdd.activeCalls.peekArgv();
	}
	/**
	 * lev counts down from the top of the active-call stack, with 1 meaning the most recent call:
	 * with size 5, lev 2 reads callAt(3). A lev larger than the size gives null. Wrapper entries
	 * are unwrapped, a LeveledRecursiveCall to its most recent call and an EntryPoint to its call.
	 */
	public static Object peekCall(int lev) {
		FactoryData f = getd(true);
		Object result;
		ThreadDependingData tdd = f.getTdd();
		int size = tdd.activeCalls.size();
		if( size >= lev )  
			result = tdd.activeCalls.callAt(size - lev);
		else 
			result = null;
		if( result instanceof LeveledRecursiveCall )
			result = ((LeveledRecursiveCall) result).getMostRecent();
		else if( result instanceof EntryPoint )
			result = ((EntryPoint) result).getCall();
		return result;
	}
	
	/**
	 * Uses the same top-down indexing as peekCall(lev), but returns the argument array, and does
	 * no unwrapping.
	 */
	public static Object[] peekCallParams(int lev) {
		FactoryData f = getd(true);
		Object[] result;
		ThreadDependingData tdd = f.getTdd();
		int size = tdd.activeCalls.size();
		if( size >= lev )  
			result = tdd.activeCalls.argvAt(size - lev);
		else 
			result = null;
		return result;
	}
	
	/**
	 * Returns the local storage of the topmost active call, or null when no call is active.
	 */
	public static Object peekCallLocalStorage() {
		FactoryData f = getd(true);
		Object result;
		ThreadDependingData tdd = f.getTdd();
		int size = tdd.activeCalls.size();
		if( size > 0 )  
			result = tdd.activeCalls.localStorageAt(size - 1);
		else 
			result = null;
		return result;
	}	
	
	/**
	 * Returns null both when the method stack was never created and when it is empty.
	 */
	public static Object peekMethodLocalStorage() {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		Object result = null;
		if( tdd.methodLs != null && 
			!tdd.methodLs.isEmpty() )  
			result = tdd.methodLs.peek();
		return result;
	}	
	
	/**
	 * Does nothing on an absent or empty stack, so an unmatched pop never throws here.
	 */
	public static void popMethodLocalStorage() {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		if( tdd.methodLs != null && 
			!tdd.methodLs.isEmpty() ) 
			tdd.methodLs.pop();
	}

	/**
	 * Creates the stack lazily on the first push; peek and pop rely on the null checks until then.
	 */
	public static void pushMethodLocalStorage( Object ls ) {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		if( tdd.methodLs == null ) 
			tdd.methodLs = new java.util.Stack<Object>();
		tdd.methodLs.push(ls);
	}
	
	/**
	 * Returns the thread-local storage of the topmost active call, or null when no call is active.
	 */
	public static Object peekCallThreadLocalStorage() {
		FactoryData f = getd(true);
		Object result;
		ThreadDependingData tdd = f.getTdd();
		int size = tdd.activeCalls.size();
		if( size > 0 )  
			result = tdd.activeCalls.threadLocalStorageAt(size - 1);
		else 
			result = null;
		return result;
	}	
	/**
	 * Reads the top of the separate method thread-local storage stack, or returns null when that
	 * stack is missing or empty.
	 */
	public static Object peekMethodThreadLocalStorage() {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		Object result = null;
		if( tdd.methodTls != null && 
			!tdd.methodTls.isEmpty() )  
			result = tdd.methodTls.peek();
		return result;
	}	
	
	public static void popMethodThreadLocalStorage() {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		if( tdd.methodTls != null && 
			!tdd.methodTls.isEmpty() ) 
			tdd.methodTls.pop();
	}

	/**
	 * ls must be non-null because its runtime class is compared. The search runs from the top down
	 * and matches only the exact class, not subclasses. When a match is found, that existing
	 * object is pushed again in place of ls, so nested entries of one class share a single
	 * storage.
	 */
	public static void pushMethodThreadLocalStorage( Object ls ) {
		FactoryData f = getd(true);
		ThreadDependingData tdd = f.getTdd();
		if( tdd.methodTls == null ) 
			tdd.methodTls = new java.util.Stack<Object>();
		// reuse the thread local storage of the same class already on the stack
		for (int i = tdd.methodTls.size() - 1; i >= 0; i--) {
			if ((tdd.methodTls.get(i).getClass() == ls.getClass())) {
				ls = tdd.methodTls.get(i);
				break;
			}
		}
		tdd.methodTls.push(ls);
	}
	
	/**
	 * Runs under the list's own lock, which addMonitor also takes. An empty list first receives a
	 * placeholder Monitor whose launch does nothing, so the array returned is never empty. The
	 * array is a snapshot taken while the lock is held.
	 */
	public static Object[] getMonitors() {
		LinkedList<Monitor> ll = getd(true).monitorList;
		synchronized(ll) {
			if (ll.isEmpty()) {
				ll.addLast(new Monitor() {
					public void launch() {}
				});
			}	
			return ll.toArray();
		}	
	}

	/**
	 * Searches a fresh snapshot linearly and returns the first monitor with a matching id, or
	 * null. Calling it can add the placeholder monitor.
	 */
	public static Monitor getMonitorById(int id) {
		Monitor result;
		Object[] monList = getMonitors();
		for (int i = 0; i < monList.length; i++) {
			result = (Monitor) monList[i];
			if (result.getId() == id)
				return result;
		}
		return null;
	}

	/**
	 * Asks the current monitor for its getLastMonitor() value.
	 */
	public static Monitor getLastThread() {
		Monitor me = getCurrentMonitor();
		return me.getLastMonitor();
	}

	/**
	 * Appends under the lock that getMonitors uses, then registers thread-depending data for t
	 * after the lock is released.
	 */
	static void addMonitor(Monitor mon, Thread t) {
		FactoryData f = getd(true);
		LinkedList<Monitor> ll = f.monitorList;
		synchronized(ll) {
			ll.addLast(mon);
		}
		f.addThreadDependingData(t);
	}

    /*
    * Runs COBOL-style program control and inter-thread messaging on top of per-thread FactoryData
    * obtained through getd: it resolves and instantiates called programs, starts them on new threads
    * or new run units, chains to new run units, exchanges messages between Monitor objects, and tears
    * a run unit down on STOP RUN. The thread and run launchers validate the target on the caller's
    * thread first, so a load failure is thrown at once. They then start a Monitor or CallRun whose
    * launch calls Factory.call and copies the result into the Return variable. Small helpers for
    * trimming, hashing and print positioning follow.
    */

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
					Object o;
					try {
						o = Factory.call(origName, prg, argv, true);
					} catch (StopRunException e) {
						o = e.code; // the caller gets the code STOP RUN gave
					}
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
			me.finalize();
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
	 * Scans every monitor and stops at the first whose isThread accepts the current thread. A
	 * thread that no monitor runs gets a placeholder of its own, as the first caller does in
	 * getMonitors, so that it never works on another thread's monitor.
	 */
	public static com.veltera.rts.Monitor getCurrentMonitor() {
		Monitor Return = null;
		Object[] monList = getMonitors();
		Thread ct = Thread.currentThread();
		for (int i = 0; i < monList.length; i++)
			if ((Return = (Monitor) monList[i]).isThread(ct))
				return Return;
		LinkedList<Monitor> ll = getd(true).monitorList;
		synchronized (ll) {
			ll.addLast(Return = new Monitor() {
				public void launch() {}
			});
		}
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
					return Return;
		}
		return null;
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
		boolean request = exit && ri != null && ri.getRuntimeEnvironmentType() == RuntimeEnvironmentType.J2EE;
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
		if (request || exit && VelteraSystem.get(CallRun.class) != null)
			throw new StopRunException(xCode); // ends the run unit that CALL RUN started, or the request's (HTTPServlet)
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
				Object call = peekCall(1);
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

    /*
    * Provides the byte-level primitives behind COBOL MOVE, fill and reference-modified moves. They
    * work either on raw byte arrays or on CobolVar items, each seen as a backing memory array plus an
    * offset. Plain moves copy left-aligned and pad with SPACE on the right, while the cpj variants
    * align right, padding on the left or dropping leading bytes. Fills write SPACE, zero, -1 or a
    * repeating pattern, using byte loops for short runs and chunked System.arraycopy from the shared
    * CONST_LEN-byte buffers for long ones. Substring moves check bounds according to substringCheck, size
    * the range with getSubLen, then write, and the error-procedure helpers keep one procedure name in
    * the thread data and call it with a message record built from the exception.
    */


	/**
	 * Copies lenSrc bytes left-aligned and then writes diff SPACE bytes right after them, e.g.
	 * lenSrc 3 and diff 2 at destPos 0 put the data at 0..2 and spaces at 3..4. Lengths 0 to 16
	 * use unrolled byte assignments and longer ones System.arraycopy; both leave destPos just past
	 * the copied bytes so the padding starts there.
	 */
	public final static void cp(byte[] source, int sourcePos, byte[] dest,
			int destPos, int lenSrc, int diff) {
		// sourcePos + lenSrc - 1 <= source.length -1   &&
		// lenSrc + diff >= 0 &&
		// dest.length >= destPos + lenSrc + diff
		switch (lenSrc) {
		case 0: break;
		case 1: dest[destPos++] = source[sourcePos++];
				break;
		case 2: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 3: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 4: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 5: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 6: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 7: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 8: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 9: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 10: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 11: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 12: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 13: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 14: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 15: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 16: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		default: System.arraycopy(source, sourcePos, dest, destPos, lenSrc);
			// destPos must be advanced here as the unrolled cases do, because the padding loop
			// below relies on it pointing past the data.
			destPos += lenSrc;
			break;
		}
		// diff is turned into the end index destPos + diff, so exactly diff bytes are padded; with
		// diff zero or negative the end is not past destPos and nothing is written.
		for (diff += destPos; destPos < diff; ++destPos) dest[destPos] = SPACE;
	}

	/**
	 * Right-justified counterpart of cp: writes diff SPACE bytes first and the lenSrc source bytes
	 * after them, e.g. lenSrc 3 and diff 2 at destPos 0 give spaces at 0..1 and the data at 2..4.
	 * Truncation on the left is done by the callers, which pick a later sourcePos and call the
	 * plain cp instead.
	 */
	public final static void cpj(byte[] source, int sourcePos, byte[] dest,
			int destPos, int lenSrc, int diff) {
		// sourcePos + lenSrc - 1 <= source.length -1   &&
		// lenSrc + diff >= 0 &&
		// dest.length >= destPos + lenSrc + diff
		for (diff += destPos; destPos < diff; ++destPos) dest[destPos] = SPACE;
		switch (lenSrc) {
		case 0: break;
		case 1: dest[destPos++] = source[sourcePos++];
				break;
		case 2: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 3: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 4: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 5: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 6: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 7: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 8: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 9: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 10: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 11: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 12: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 13: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 14: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 15: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 16: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		default: System.arraycopy(source, sourcePos, dest, destPos, lenSrc);
			destPos += lenSrc;
			break;
		}
	}

	/**
	 * Plain copy of exactly len bytes with no padding; the unrolled cases cover 0 to 16 and longer
	 * runs go to System.arraycopy. The truncating branches below use it, as do the same-array
	 * forms where source and dest are one array.
	 */
	public final static void cp(byte[] source, int sourcePos, byte[] dest, int destPos,
			int len) {
		switch (len) {
		case 0: break;
		case 1: dest[destPos++] = source[sourcePos++];
				break;
		case 2: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 3: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 4: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 5: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 6: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 7: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 8: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 9: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 10: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 11: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 12: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 13: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 14: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 15: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 16: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		// No destPos update is needed since nothing follows the copy.
		default: System.arraycopy(source, sourcePos, dest, destPos, len);
		}
	}

	/**
	 * Single-byte move: only source[0] is written, so source must hold at least one byte.
	 */
	public final static void cp(byte[] source, byte[] dest, int destPos) {
		dest[destPos] = source[0];
	}

	/**
	 * Left-aligned move of a whole byte array into a field of destLen bytes, where diff = destLen
	 * - source.length picks truncating or padding. E.g. source length 2 and destLen 5 give diff 3,
	 * so both bytes plus three spaces; source length 6 and destLen 4 copy only the first 4 bytes.
	 */
	public final static void cp(byte[] source, byte[] dest, int destPos,
			int destLen) {
		int diff = destLen - source.length;
		if (diff <= 0) cp(source, 0, dest, destPos, destLen);
		else cp(source, 0, dest, destPos, source.length, diff);
	}

	/**
	 * Right-aligned move: when the source is longer, -diff leading bytes are skipped so the
	 * rightmost destLen bytes land, e.g. source length 6 and destLen 4 give diff -2 and copy
	 * source[2..5]; when shorter, cpj pads on the left. Equal lengths take the first branch and
	 * copy every byte from 0.
	 */
	public final static void cpj(byte[] source, byte[] dest, int destPos, int destLen) {
		int diff = destLen - source.length;
		if (diff <= 0) cp(source, -diff, dest, destPos, destLen);
		else cpj(source, 0, dest, destPos, source.length, diff);
	}

	/**
	 * Moves one byte within a single array.
	 */
	public final static void cp(byte[] source, int sourcePos, int destPos) {
		source[destPos] = source[sourcePos];
	}

	/**
	 * Same-array form that passes source as both source and destination of the plain copy.
	 */
	public final static void cp(byte[] source, int sourcePos, int destPos, int len) {
		cp(source, sourcePos, source, destPos, len);
	}

	public final static void cp(byte[] source, int sourcePos, int destPos,
			int len, int diff) {
		cp(source, sourcePos, source, destPos, len, diff);
	}

	public final static void cpj(byte[] source, int sourcePos, int destPos,
			int len, int diff) {
		cpj(source, sourcePos, source, destPos, len, diff);
	}

	/**
	 * Copies only the first byte of vSrc's storage to the first byte of vDst's storage, whatever
	 * the item lengths.
	 */
	public final static void cp(CobolVar vSrc, CobolVar vDst) {
		vDst.getMemory()[vDst.getOffset()] = vSrc.getMemory()[vSrc.getOffset()];
	}

	/**
	 * Passes each item's backing memory and offset so the copy lands directly in the items'
	 * storage; len must fit in both from their offsets.
	 */
	public final static void cp(CobolVar vSrc, CobolVar vDst, int len) {
		cp(vSrc.getMemory(), vSrc.getOffset(), vDst.getMemory(), vDst.getOffset(), len);
	}

	public final static void cp(CobolVar vSrc, CobolVar vDst, int lenSrc, int diff) {
		cp(vSrc.getMemory(), vSrc.getOffset(), vDst.getMemory(), vDst.getOffset(), lenSrc, diff);
	}

	/**
	 * With diff <= 0 the source is at least as long as the target, so the copy skips the first
	 * -diff source bytes and moves lenSrc + diff bytes, e.g. lenSrc 6 and diff -2 copy 4 bytes
	 * starting 2 past vSrc's offset. With diff > 0 it puts diff spaces in front of all lenSrc
	 * bytes.
	 */
	public final static void cpj(CobolVar vSrc, CobolVar vDst, int lenSrc, int diff) {
		if (diff <= 0) cp(vSrc.getMemory(), vSrc.getOffset() - diff, vDst.getMemory(), vDst.getOffset(), lenSrc + diff);
		else cpj(vSrc.getMemory(), vSrc.getOffset(), vDst.getMemory(), vDst.getOffset(), lenSrc, diff);
	}

	/**
	 * The byte-array-to-CobolVar forms mirror the byte-array ones, writing at vDst's offset in its
	 * backing memory.
	 */
	public final static void cp(byte[] bSrc, CobolVar vDst) {
		vDst.getMemory()[vDst.getOffset()] = bSrc[0];
	}

	/**
	 * Same choice as the byte-array cp: diff <= 0 keeps the leftmost destLen bytes of bSrc, diff >
	 * 0 copies all of bSrc and pads diff spaces after it.
	 */
	public final static void cp(byte[] bSrc, CobolVar vDst, int destLen) {
		int diff = destLen - bSrc.length;
		if (diff <= 0) cp(bSrc, 0, vDst.getMemory(), vDst.getOffset(), destLen);
		else cp(bSrc, 0, vDst.getMemory(), vDst.getOffset(), bSrc.length, diff);
	}

	/**
	 * As with the byte-array cpj, diff <= 0 keeps the rightmost destLen bytes of bSrc and diff > 0
	 * pads on the left.
	 */
	public final static void cpj(byte[] bSrc, CobolVar vDst, int destLen) {
		int diff = destLen - bSrc.length;
		if (diff <= 0) cp(bSrc, -diff, vDst.getMemory(), vDst.getOffset(), destLen);
		else cpj(bSrc, 0, vDst.getMemory(), vDst.getOffset(), bSrc.length, diff);
	}

	public final static void sps(byte[] dest, int destPos) {
		dest[destPos] = SPACE;
	}

	/**
	 * Writes SPACE one byte at a time; spLen is turned into an end index, so zero or a negative
	 * length writes nothing.
	 */
	public final static void sps(byte[] dest, int destPos, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = SPACE;
	}

	public final static void sps(CobolVar vDst) {
		vDst.getMemory()[vDst.getOffset()] = SPACE;
	}

	public final static void sps(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = SPACE;
	}

	/**
	 * Chunked space fill for long runs: full CONST_LEN-byte pieces are copied from spaces while more
	 * than CONST_LEN remain, then the rest in one copy, e.g. spLen 2500 copies 1024, 1024 and then 452.
	 * Exactly CONST_LEN goes in the final copy alone, and a negative spLen makes System.arraycopy
	 * throw.
	 */
	public final static void spl(byte[] dest, int destPos, int spLen) {
		for (; spLen > CONST_LEN; spLen -= CONST_LEN, destPos += CONST_LEN) System.arraycopy(spaces, 0, dest, destPos, CONST_LEN);
		System.arraycopy(spaces, 0, dest, destPos, spLen);
	}

	public final static void spl(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (; spLen > CONST_LEN; spLen -= CONST_LEN, destPos += CONST_LEN) System.arraycopy(spaces, 0, dest, destPos, CONST_LEN);
		System.arraycopy(spaces, 0, dest, destPos, spLen);
	}

	/**
	 * Loop form of the low-value fill, writing zero bytes.
	 */
	public final static void lvs(byte[] dest, int destPos, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = 0;
	}

	public final static void lvs(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = 0;
	}

	/**
	 * Same chunking as spl, copying from lowValues.
	 */
	public final static void lvl(byte[] dest, int destPos, int spLen) {
		for (; spLen > CONST_LEN; spLen -= CONST_LEN, destPos += CONST_LEN) System.arraycopy(lowValues, 0, dest, destPos, CONST_LEN);
		System.arraycopy(lowValues, 0, dest, destPos, spLen);
	}

	public final static void lvl(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (; spLen > CONST_LEN; spLen -= CONST_LEN, destPos += CONST_LEN) System.arraycopy(lowValues, 0, dest, destPos, CONST_LEN);
		System.arraycopy(lowValues, 0, dest, destPos, spLen);
	}

	/**
	 * Loop form of the high-value fill, writing -1, that is 0xFF, into each byte.
	 */
	public final static void hvs(byte[] dest, int destPos, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = -1;
	}

	public final static void hvs(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = -1;
	}

	/**
	 * Same chunking as spl, copying from highValues.
	 */
	public final static void hvl(byte[] dest, int destPos, int spLen) {
		for (; spLen > CONST_LEN; spLen -= CONST_LEN, destPos += CONST_LEN) System.arraycopy(highValues, 0, dest, destPos, CONST_LEN);
		System.arraycopy(highValues, 0, dest, destPos, spLen);
	}

	public final static void hvl(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (; spLen > CONST_LEN; spLen -= CONST_LEN, destPos += CONST_LEN) System.arraycopy(highValues, 0, dest, destPos, CONST_LEN);
		System.arraycopy(highValues, 0, dest, destPos, spLen);
	}

	public final static void fl(byte[] dest, int destPos, byte[] source) {
		dest[destPos] = source[0];
	}

	/**
	 * Fills spLen bytes by repeating source, wrapping sourcePos back to 0 after its last byte,
	 * e.g. source "AB" and spLen 5 give ABABA. Each call restarts the pattern at source[0]; an
	 * empty source with spLen above zero throws on the first read.
	 */
	public final static void fl(byte[] dest, int destPos, byte[] source, int spLen) {
		int sourceLen = source.length, sourcePos = 0;
		for (spLen += destPos; destPos < spLen; ++destPos) {
			dest[destPos] = source[sourcePos];
			if (++sourcePos == sourceLen) sourcePos = 0;
		}
	}

	public final static void fl(CobolVar vDst, byte[] source) {
		vDst.getMemory()[vDst.getOffset()] = source[0];
	}

	/**
	 * CobolVar form of the pattern fill, starting at vDst's offset in its backing memory.
	 */
	public final static void fl(CobolVar vDst, byte[] source, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset(), sourceLen = source.length, sourcePos = 0;
		for (spLen += destPos; destPos < spLen; ++destPos) {
			dest[destPos] = source[sourcePos];
			if (++sourcePos == sourceLen) sourcePos = 0;
		}
	}

	public final static void fl(byte[] dest, int destPos, byte src) {
		dest[destPos] = src;
	}

	/**
	 * Fills spLen bytes with one repeated byte; zero or a negative length writes nothing.
	 */
	public final static void fl(byte[] dest, int destPos, byte src, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = src;
	}

	public final static void fl(CobolVar vDst, byte src) {
		vDst.getMemory()[vDst.getOffset()] = src;
	}

	public final static void fl(CobolVar vDst, byte src, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = src;
	}

	/**
	 * Positions are 1-based: a reference is in range when start >= 1, subLen >= 0 and its last
	 * byte start + subLen - 1 is within len, so len 10, start 8, subLen 4 ends at 11 and is
	 * reported. Mode 1 throws runtime error number 1 with the message name(start:subLen) [len];
	 * mode -1 logs the same text and lets the move go on.
	 */
	public static final void checkSubString(String name, int len, int start,
			int subLen) {
		if (substringCheck == 1 && (start < 1 || subLen < 0 || start+subLen-1 > len)) {
			throw new VelteraRuntimeException(1, name
				+"("+start+":"+subLen+")"+" ["+len+"]");
		} else if (substringCheck == -1 && (start < 1 || subLen < 0 || start+subLen-1 > len)) {
 			log("CHECK SUBSTRING: detected index out of bound "+name+"("+start+":"+subLen+")"+" ["+len+"]");
		} 
	}

	/**
	 * Returns how many bytes a reference from 1-based start covers. toEnd takes the rest of the
	 * item, len - start + 1; a length of zero or less does the same when substr0lenAll is set and
	 * otherwise yields 0; a positive length is clamped to what is left. E.g. len 10, start 8,
	 * subLen 5 give min(5, 3) = 3, but with substrUnbound and memLen 20 they give min(5, 13) = 5.
	 * The result is never negative, so a start past the end gives 0.
	 */
	public static final int getSubLen(final int start, final int len, final int memLen, 
										 final int subLen, final boolean toEnd) {
		if (toEnd) {
			return Math.max(0, len - start + 1);
		} else if (subLen <= 0) {
			if (substr0lenAll) {
				return Math.max(0, len - start + 1);
			} else {
				return 0;
			}
		} else {
			return Math.max(0, Math.min(subLen, (substrUnbound ? memLen : len) - start + 1));
		}
	}

	/**
	 * Fills a reference-modified part of dst with one byte. The check sees the caller's dStart
	 * before it is raised to 1, so a start below 1 is still reported and then treated as 1.
	 * memory.length - dOffs is the room left in the backing memory from the item's start, which
	 * matters only when substrUnbound is set.
	 */
	public static final void subMv(byte src, CobolVar dst, int dStart,
										int dSubLen, boolean toEnd) {
		int dLen = dst.length(),
			dOffs = dst.getOffset(),
			subStart,
			subLen;
	
		if (substringCheck != 0)
			checkSubString(dst.getName(), dLen, dStart, dSubLen);
		if (dStart < 1)
			dStart = 1;
		subStart = dOffs + (dStart - 1);
		byte []memory = dst.getMemory();
		subLen = getSubLen(dStart, dLen, memory.length - dOffs, dSubLen, toEnd);
		// A zero length means nothing to write, which also covers a start beyond the item.
		if (subLen == 0)
			return;
		
		// -1 and 0 go to the chunked high- and low-value copies; any other byte goes through the
		// single-byte fill loop.
		switch(src) {
		case -1:
			hvl(memory, subStart, subLen);
			break;
		case 0:
			lvl(memory, subStart, subLen);
			break;
		default:
			fl(memory, subStart, src, subLen);
			break;
		}
	}

	/**
	 * Encodes src with CobolVar.encoding; if the JVM does not support that name it falls back to
	 * the platform default charset, so the moved bytes can differ between the two paths.
	 */
	public final static void subMv(String src, CobolVar dst, int dStart, int dSubLen, boolean toEnd) {
		byte[] bytes;
		try {
			bytes = src.getBytes(CobolVar.encoding);
		} catch(UnsupportedEncodingException ex) {
			bytes = src.getBytes();
		}
		subMv(bytes, dst, dStart, dSubLen, toEnd);
	}

	/**
	 * Moves bValue into the reference-modified range, repeating it when the range is longer, e.g.
	 * a 2-byte bValue into a 5-byte range writes bytes 0,1,0,1,0; a longer bValue is cut at
	 * subLen. An empty bValue with a non-zero range throws ArithmeticException from the modulo.
	 */
	public final static void subMv(byte[] bValue, CobolVar dst, int dStart, 
								   int dSubLen, boolean toEnd) {
		int i, j, 
			dLen = dst.length(), 
			dOffs = dst.getOffset(),
			subStart,
			subLen;

		if (substringCheck != 0)
		    checkSubString(dst.getName(), dLen, dStart, dSubLen);
		if (dStart < 1)
			dStart = 1;
		subStart = dOffs + (dStart - 1);
		byte[] bDst = dst.getMemory();
		subLen = getSubLen(dStart, dLen, bDst.length-dOffs, dSubLen, toEnd);
		if (subLen == 0)
			return;
		for(i = 0, j = subStart; i < subLen; i++, j++)
			bDst[j] = bValue[i % bValue.length];
	}

	/**
	 * Moves a reference-modified part of src into a reference-modified part of dst. Both ranges
	 * go through checkSubString first; then a start below 1 is raised to 1. Each length is sized
	 * on its own by getSubLen, and the destination length decides how many bytes are written: a
	 * shorter source is padded with spaces and a longer one is cut.
	 */
	public final static void subMv(CobolVar src, int sStart, int sSubLen, boolean sToEnd,
									 CobolVar dst, int dStart, int dSubLen, boolean dToEnd) {
		int srcStart,
			dstLen = dst.length(),
			sLen = src.length(),
			sOffs = src.getOffset(),
			dOffs = dst.getOffset(),
			dstStart;

		// checked before a start below 1 is raised to 1, as in the other subMv forms
		if (substringCheck != 0) {
			checkSubString(src.getName(), sLen, sStart, sSubLen);
			checkSubString(dst.getName(), dstLen, dStart, dSubLen);
		}
		if (sStart < 1)
			sStart = 1;
		if (dStart < 1)
			dStart = 1;
		byte[] srcMemory = src.getMemory(),
			   dstMemory = dst.getMemory();

		sSubLen = getSubLen(sStart, sLen, srcMemory.length - sOffs, sSubLen, sToEnd);
		dSubLen = getSubLen(dStart, dstLen, dstMemory.length - dOffs, dSubLen, dToEnd);

		// An empty destination range leaves memory untouched even when the source range has bytes.
		if (dSubLen == 0)
			return;
	
		srcStart = sOffs + sStart - 1;
		dstStart = dOffs + dStart - 1;
		// a justified destination taken whole is padded on the left
		if (dst.isJustified() && dToEnd && dStart == 1) {
			// Taking the whole target makes dSubLen equal dstLen, so left padding fills the
			// difference, e.g. dstLen 8 and sSubLen 5 give three spaces followed by the five
			// source bytes.
			if (sSubLen < dSubLen) {
				spl(dstMemory, dstStart, dstLen - sSubLen);
				dstStart += dstLen - sSubLen;
				System.arraycopy(srcMemory, srcStart, dstMemory, dstStart, sSubLen);
			} else {
				// A longer source keeps its rightmost bytes, e.g. sSubLen 10 and dSubLen 8 start
				// the copy two bytes into the source range; since dSubLen equals dstLen here, the
				// destination start is dstStart itself.
				System.arraycopy(srcMemory, srcStart + sSubLen - dSubLen, dstMemory, dstStart + dstLen - dSubLen, dSubLen);
			}
		} else {
			// Ordinary case: source bytes go to the left and spaces fill the rest, e.g. sSubLen 3
			// into dSubLen 5 copies three bytes and pads two; a source as long or longer is cut to
			// dSubLen on the right.
			if (sSubLen < dSubLen) {
				System.arraycopy(srcMemory, srcStart, dstMemory, dstStart, sSubLen);
				dstStart += sSubLen;
				spl(dstMemory, dstStart, dSubLen - sSubLen);
			} else {
				System.arraycopy(srcMemory, srcStart, dstMemory, dstStart, dSubLen);
			}
		}
	}

	/**
	 * Registers or clears the error procedure kept in this thread's data. Flag 0 stores name; flag
	 * 1 clears it only when name matches the stored one, so clearing a different name keeps the
	 * current procedure; other flags do nothing.
	 */
	public static void setErrorProc(int flag, String name) {
		ThreadDependingData tdd = getd(true).getTdd();
		if (flag == 0) { /* on */
			tdd.errorProc = name;
		} else if (flag == 1) {/* off */
			if (name.equals(tdd.errorProc)) {
				tdd.errorProc = null;
			}
		}
	}
		
	/**
	 * Wraps e for the error layout and tries the registered procedure; when that overload reports
	 * the error as not handled, the error box is shown directly. Always returns true.
	 */
	public static boolean errorShow(Throwable e, boolean stopRun) {
		LayoutExceptionCobol lec =
			new LayoutExceptionCobol(e, new DumpCreator());
		if (!errorShow(lec, stopRun))
			ErrorBox.showDirect(lec, false);
		return true;
	}

    public static boolean errorShow(LayoutExceptionCobol e) {
        return errorShow(e, true);
    }
	
	/**
	 * With a registered procedure it calls it, shows any exception it throws in the error box, and
	 * calls stopRun(255) when stopRun is set. The result tells callers whether the error is fully
	 * handled: true unless the ".exception.dump" property is true, in which case the Throwable
	 * overload also shows the error box. Without a procedure it returns false.
	 */
	public static boolean errorShow(LayoutExceptionCobol e, boolean stopRun) {
		ThreadDependingData tdd = getd(true).getTdd(); 
		if (tdd.errorProc != null) {
			try {
				callErrorProc(e, tdd.errorProc);
			} catch (Exception ex) {
				ErrorBox.showDirect(ex);
			}
			if (stopRun) 
				stopRun(255);
			return !Config.getProperty(".exception.dump", false);
		}
		return false;
	}

	/**
	 * Calls the registered procedure for ex when one is set; unlike errorShow, exceptions from the
	 * procedure reach the caller, and nothing happens when no procedure is registered.
	 */
	public static void callErrorProc(Throwable ex) throws Exception {
		ThreadDependingData tdd = getd(true).getTdd();
		if (tdd.errorProc != null) {
			callErrorProc(new LayoutExceptionCobol(ex, new DumpCreator()), tdd.errorProc);
		}
	}

	/**
	 * Builds the single argument the procedure receives: a 325-byte alphanumeric ERROR item over
	 * fresh memory, with MESG over its first 324 bytes and STOPPER over the last byte, both
	 * sharing ERROR's storage. MESG gets a shortened stack trace and STOPPER a zero byte, and
	 * ERROR alone goes in argv.
	 */
	private static void callErrorProc(LayoutExceptionCobol e, String errorProc) 
		  throws Exception {
		PicX[] argv = new PicX[1]; 
		PicX ERROR = getVarAlphanum(getMem(325), 0, 325, false, null, null, null, "ERROR", false, false);
		PicX MESG = getVarAlphanum(ERROR, 0, 324, false, null, null, null, "MESG", false, false);
		PicX STOPPER = getVarAlphanum(ERROR, 324, 1, false, null, null, null, "STOPPER", false, false);
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		StringBuffer sb = sw.getBuffer();
		// keep only the first two lines of the stack trace
  		int i = sb.indexOf("\n");
  		if (i >= 0) {
			// Searching from i+1 finds the second newline and everything from it on is deleted,
			// e.g. "A\nB\nC" becomes "A\nB"; with only one newline the search returns -1 and the
			// text stays whole.
			i = sb.indexOf("\n", i+1);
			if (i > 0) {
	  			sb.delete(i, sb.length());
			}
		}
		MESG.set(sb.toString());
		STOPPER.set(new byte[] { 0 });
		argv[0] = ERROR;
		call(errorProc, null, argv);
	}

    /*
    * Static runtime helpers for compiled COBOL programs. They compare byte ranges, padding the
    * shorter side with spaces and optionally using a collating table, and check a program's compile
    * flags against configured mandatory and prohibited lists. They also call methods by reflection,
    * converting COBOL variables to Java argument types, and launch the software updater. The static
    * flags sqlCallInt and sqlcaDb2 start from configuration or false, and only checkCompileFlags
    * changes them, only to true, so every program in the JVM shares them. Per-thread state such as
    * the exit procedure and the call manager is reached through getd(true).getTdd().
    */

		
	/**
	 * Flag 0 records exitProc for the current thread. Flag 1 clears it only when the same name is
	 * passed, so ending a different procedure leaves the record alone; exitProc must be non-null
	 * in that case because equals is called on it. Other flag values change nothing.
	 */
	public static void setExitProc(int flag, String exitProc, int runUnit) {
		ThreadDependingData tdd = getd(true).getTdd();
		if (flag == 0) // start
			tdd.exitProc = exitProc;
		else if (flag == 1 // exit
				&& exitProc.equals(tdd.exitProc))
			tdd.exitProc = null;

	}
	
	/**
	 * Returns the call manager stored in the ThreadDependingData reached through getd(true).
	 */
	public static CallManager getCalls() {
		return getd(true).getTdd().calls;
	}

	/**
	 * Alias for rightTrim.
	 */
	public static final String rTrimSpc(String s) {
		return rightTrim(s);
	}
	
	/** L:local offset O:otherside offset */
	final public static int cmp(byte[] l, int ol, byte r, int len) {
		// Compares len bytes of l from ol against the single byte r repeated. Bytes are taken as
		// unsigned 0 to 255, so 0x80 ranks above 0x41. The result is the difference at the first
		// mismatch (negative when l is lower), or 0 when every byte equals r.
		for (int i = 0; i < len; i++, ol++) {
			if (l[ol] != r)
				return (l[ol] & 0xff) - (r & 0xff);
		}
		return 0;
	}

	/** L:local offset O:otherside offset */
	final public static int cmp(byte l, byte[] r, int or, int len) {
		// Mirror of the previous overload with the repeated byte on the left: a negative result
		// means l is below r's byte at the first mismatch.
		for (int i = 0; i < len; i++, or++) {
			if (l != r[or])
				return (l & 0xff) - (r[or] & 0xff);
		}
		return 0;
	}

	/**
	 * Equal-length unsigned comparison of two ranges; with len 0 the result is 0.
	 */
	final public static int cmp(byte[] l, int ol, byte[] r, int or, int len) {
		for (int i = 0; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return (l[ol] & 0xff) - (r[or] & 0xff);
		}
		return 0;
	}

	/**
	 * Compares the common prefix byte by byte, then compares the extra tail of the longer range
	 * against SPACE. Example: "AB" (ll 2) vs "AB  " (lr 4) gives 0 because the tail is all spaces.
	 * "AB" vs "ABC" reaches the tail, finds 'C' and returns unsigned SPACE minus unsigned 'C'.
	 */
	final public static int cmp(byte[] l, int ol, int ll, byte[] r, int or, int lr) {
		int i = 0, len = ll < lr ? ll : lr;
		for (; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return (l[ol] & 0xff) - (r[or] & 0xff);
		}
		// With equal lengths the else branch runs, but its loop does no iterations because i
		// already equals ll.
		if (ll < lr) {
			for (; i < lr; i++, or++) {
				if (r[or] != SPACE)
					return (SPACE & 0xff) - (r[or] & 0xff);
			}
		} else {
			for (; i < ll; i++, ol++) {
				if (l[ol] != SPACE)
					return (l[ol] & 0xff) - (SPACE & 0xff);
			}
		}
		return 0;
	}

	/** L:local offset O:otherside offset */
	final public static int cmp(byte[] l, int ol, byte r, int len, int[] cs) {
		// Like the first overload, but the result is the difference of the two bytes' weights in
		// cs. cs is indexed by unsigned byte value, so it needs at least 256 entries.
		for (int i = 0; i < len; i++, ol++) {
			if (l[ol] != r)
				return cs[l[ol] & 0xff] - cs[r & 0xff];
		}
		return 0;
	}

	/** L:local offset O:otherside offset */
	final public static int cmp(byte l, byte[] r, int or, int len, int[] cs) {
		// Collating-table version of the comparison with the repeated byte on the left.
		for (int i = 0; i < len; i++, or++) {
			if (l != r[or])
				return cs[l & 0xff] - cs[r[or] & 0xff];
		}
		return 0;
	}

	/**
	 * Collating-table version of the equal-length comparison: raw bytes decide where the loop
	 * stops, and the cs weights decide the sign and size of the result.
	 */
	final public static int cmp(byte[] l, int ol, byte[] r, int or, int len, int[] cs) {
		for (int i = 0; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return cs[l[ol] & 0xff] - cs[r[or] & 0xff];
		}
		return 0;
	}

	/**
	 * Collating-table version of the space-padded comparison; the tail of the longer range is
	 * weighed against cs[SPACE], not against the raw space byte.
	 */
	final static public int cmp(byte[] l, int ol, int ll, byte[] r, int or, int lr, int[] cs) {
		int i = 0, len = ll < lr ? ll : lr;
		for (; i < len; i++, ol++, or++) {
			if (l[ol] != r[or])
				return cs[l[ol] & 0xff] - cs[r[or] & 0xff];
		}
		if (ll < lr) {
			for (; i < lr; i++, or++) {
				if (r[or] != SPACE)
					return cs[SPACE & 0xff] - cs[r[or] & 0xff];
			}
		} else {
			for (; i < ll; i++, ol++) {
				if (l[ol] != SPACE)
					return cs[l[ol] & 0xff] - cs[SPACE & 0xff];
			}
		}
		return 0;
	}

	/**
	 * Element 0 is never checked as a flag: every loop stops at index 1, and element 0 goes into
	 * the error text after the offending flag. First, -csora and -csdb2 switch on the shared SQL
	 * flags. Then each whitespace-separated token of the mandatory property must be present, or
	 * error 26 is thrown. Finally, any token of the prohibited property that is present throws
	 * error 27. A one-element array fails every mandatory token.
	 */
	public static void checkCompileFlags(String[] compFlags) {
		int i;
		for (i = compFlags.length-1; i > 0; i--) {
			if (compFlags[i].equals("-csora"))
				sqlCallInt = true;
			else if (compFlags[i].equals("-csdb2"))
				sqlcaDb2 = true;
		}
		String p = Config.getProperty(".runtime.compile_flags.mandatory", null);
		if (p != null) {
			StringTokenizer st = new StringTokenizer(p);
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				// Searching downward, i reaches 0 only when no element from index 1 up matched,
				// which is what the test below checks.
				for (i = compFlags.length-1; i > 0; i--) {
					if (compFlags[i].equals(t))
						break;
				}
				if (i == 0)
					throw new VelteraRuntimeException(26, t + ", " + compFlags[0]);
			}
		}
		p = Config.getProperty(".runtime.compile_flags.prohibited", null);
		if (p != null) {
			StringTokenizer st = new StringTokenizer(p);
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				for (i = compFlags.length-1; i > 0; i--) {
					if (compFlags[i].equals(t))
						throw new VelteraRuntimeException(27, t + ", " + compFlags[0]);
				}
			}
		}
	}

	/**
	 * Calls the program's _setCommandLineArgs by reflection. A Boolean true result returns args,
	 * false returns null, and any other result is cast and returned as the new array. If the
	 * method is missing or the call fails, the original args come back unchanged.
	 */
	public static Object[] setCommandLineArgs(Object velteraCall, String[] args) {
		try {
			Method meth = velteraCall.getClass().getDeclaredMethod("_setCommandLineArgs", new Class[] { String[].class });
			Object r = meth.invoke(velteraCall, new Object[] { args });
			if (r instanceof Boolean) {
				if (((Boolean)r).booleanValue())
					return args;
				return null;
			}
			return (Object[]) r;
		} catch (Exception ex) {
		}
		return args;
	}

	/**
	 * Scans the public methods of obj and calls the first one whose name and argument count match
	 * and whose parameters accept every argument. An ICobolVar is converted by its to* method for
	 * a primitive parameter, by toString for String, and passed as is for an ICobolVar parameter.
	 * Any other argument needs the exact wrapper for a primitive parameter, so an Integer does not
	 * match a long. A null args means no arguments.
	 */
	public static Object univInvoke(Object obj, String mthdName, Object[] args) throws VelteraRuntimeException {
		Class clazz = obj.getClass();
		Method mthd[] = clazz.getMethods();
		if (args == null)
			args = new Object[0];
		Object arg2pass[] = new Object[args.length];
		for (int i = 0; i < mthd.length; i++) {
			if (mthdName.equals(mthd[i].getName())) {
				Class mpar[] = mthd[i].getParameterTypes();
				if (mpar.length != args.length)
					continue;
				int j = 0;
				// A mismatch breaks out with j below args.length, and the outer loop moves on to
				// the next method.
				for (j = 0; j < args.length; j++) {
					if (args[j] instanceof ICobolVar) {
						if (mpar[j].isPrimitive()) {
							if (int.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Integer(((ICobolVar) args[j]).toint());
							else if (long.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Long(((ICobolVar) args[j]).tolong());
							else if (short.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Short(((ICobolVar) args[j]).toshort());
							else if (char.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Character(((ICobolVar) args[j]).tochar());
							else if (byte.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Byte(((ICobolVar) args[j]).tobyte());
							else if (double.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Double(((ICobolVar) args[j]).todouble());
							else if (float.class.isAssignableFrom(mpar[j]))
								arg2pass[j] = new Float(((ICobolVar) args[j]).tofloat());
							else
								throw new RuntimeException("primitive " + mpar[j]);
							continue;
						}
						if (String.class.isAssignableFrom(mpar[j])) {
							arg2pass[j] = ((ICobolVar) args[j]).toString();
							continue;
						}
						if (ICobolVar.class.isAssignableFrom(mpar[j])) {
							arg2pass[j] = args[j];
							continue;
						}
						// An ICobolVar matches no other reference parameter type.
						break;
					} else {
						if (mpar[j].isPrimitive()) {
							if (int.class.isAssignableFrom(mpar[j]) && args[j] instanceof Integer
									|| long.class.isAssignableFrom(mpar[j]) && args[j] instanceof Long
									|| short.class.isAssignableFrom(mpar[j]) && args[j] instanceof Short
									|| char.class.isAssignableFrom(mpar[j]) && args[j] instanceof Character
									|| byte.class.isAssignableFrom(mpar[j]) && args[j] instanceof Byte
									|| double.class.isAssignableFrom(mpar[j]) && args[j] instanceof Double
									|| float.class.isAssignableFrom(mpar[j]) && args[j] instanceof Float) {
								arg2pass[j] = args[j];
								continue;
							}
							break;
						} else if (mpar[j].isAssignableFrom(args[j].getClass())) {
							arg2pass[j] = args[j];
							continue;
						}
						break;
					}
				}
				// j reaches args.length only when every argument found a conversion; arg2pass is
				// filled in full before the call.
				if (j == args.length) {
					try {
						return mthd[i].invoke(obj, arg2pass);
					} catch (IllegalAccessException ex) {
						throw new VelteraRuntimeException(7, ex);
					} catch (InvocationTargetException ex) {
						// A RuntimeException thrown by the target method is rethrown unchanged;
						// any other cause, or a missing one, is wrapped as runtime error 7.
						Throwable toThrow = ex.getTargetException();
						if (toThrow != null) {
							if (toThrow instanceof RuntimeException) {
								throw (RuntimeException) toThrow;
							}
							throw new VelteraRuntimeException(7, toThrow);
						}
						throw new VelteraRuntimeException(7, ex);
					}
				}
			}
		}
		// No method matched, so error 6 carries a signature such as
		// Foo.bar(java.lang.String,java.lang.Integer), built from each argument's runtime class.
		String msg = obj.getClass().getName();
		msg += ".";
		msg += mthdName;
		msg += "(";
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				msg += ",";
			msg += args[i].getClass().getName();
		}
		msg += ")";
		throw new VelteraRuntimeException(6, msg);
	}

	/**
	 * Loads the updater implementation by class name, which throws if the class is absent. When no
	 * file name is given, it uses the updater's own search for one. Properties are loaded, and
	 * later written back, only when a file name is known.
	 */
	public static boolean launchSoftwareUpdater(final String swurl, final String mainClass,
			final String[] args, final boolean forceRunMainClass, String propFileName) throws Exception {
		final SoftwareUpdaterIntf sw = (SoftwareUpdaterIntf)
				Class.forName("com.veltera.updater.SoftwareUpdater").newInstance();
		if (propFileName == null) {
			propFileName = sw.findPropertiesFileName();
		}
		Properties props = null;
		if (propFileName != null) {
			props = new Properties();
			RtsUtil.loadProperties(props, propFileName);
		}
		
		return launchSoftwareUpdater(sw, propFileName, props, swurl, mainClass, args, forceRunMainClass);
	}
	
	public static boolean launchSoftwareUpdater(final SoftwareUpdaterIntf sw, String propFileName,
			Properties props, final String swurl, final String mainClass,
			final String[] args, final boolean forceRunMainClass) throws Exception {
		// Defaults for the runtime's build number and install directories; the loaded properties
		// are copied over them below, so file values win.
		Properties swprops = new Properties();
		if (swurl != null) {
			swprops.setProperty("swupdater.site", swurl);
		}
		String velteraVersion = RuntimeProperties.getShortBuildNumber();
		String velteraInstallLocation = RtsUtil.getVelteraInstallLocation();
		
		swprops.setProperty("swupdater.version.veltera", velteraVersion);
		swprops.setProperty("swupdater.directory.veltera",
				velteraInstallLocation + java.io.File.separator + "lib");
		swprops.setProperty("swupdater.directory.clean.veltera", "true");
		swprops.setProperty("swupdater.version.velteraNative", velteraVersion);
		String velteraNativeLocation;
		// Native libraries sit under bin on Windows and under native/lib elsewhere.
		if (OSValidator.isWindows())
			velteraNativeLocation = velteraInstallLocation + java.io.File.separator + "bin";
		else
			velteraNativeLocation = velteraInstallLocation + java.io.File.separator +
			"native" + java.io.File.separator + "lib";
		swprops.setProperty("swupdater.directory.velteraNative", velteraNativeLocation);
		swprops.setProperty("swupdater.directory.clean.velteraNative", "true");
		
		if (props != null) {
			swprops.putAll(props);
			// Any main class named in the properties is dropped, so the class to run comes only
			// from mainClass.
			swprops.remove("swupdater.mainclass");
		}

		sw.setConnectionTimeout(1000);
		sw.setLocalProperties(swprops);
		
		sw.start(null, null, false, false);
		sw.cleanDirectories();
		// After at least one successful update the file is rewritten. Only keys it already
		// contained are saved, each with its value now in swprops, the object passed to the
		// updater. Defaults set above are not added to the file.
		if (propFileName != null && sw.getSuccessfulUpdateCount() > 0) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(propFileName);
				Enumeration en = props.propertyNames();
				while (en.hasMoreElements()) {
					String p = (String) en.nextElement();
					String v = swprops.getProperty(p);
					if (v != null) {
						props.setProperty(p, v);
					}
				}
				props.store(out, "Automatically updated");
			} catch (IOException e) {
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
		// Runs the main class with -noupdate placed before the caller's arguments, e.g. {"a"}
		// becomes {"-noupdate","a"}. Returns true whenever this branch runs, even if the run
		// throws. Returns false when nothing was updated and no run was forced.
		if (forceRunMainClass || sw.getSuccessfulUpdateCount() > 0) {
			String[] swargs = new String[args.length + 1];
			swargs[0] = "-noupdate";
			System.arraycopy(args, 0, swargs, 1, args.length);
			try {
				sw.runMainClass(mainClass, swargs);
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a JVM argument list from the current JVM's input arguments followed by the tokens of
	 * .jvm_options. The -cp and -classpath flags, -Xdebug and -Xrunjdwp are dropped. The current
	 * -Xmx and -Xms (default 128m each) are held back and appended only when the options don't set
	 * their own. Example: running with -Xmx512m and options "-Xms64m" ends the list with -Xms64m,
	 * then -Xmx512m.
	 */
	public static List<String> getJVMArguments() {
		RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
		List<String> Return = new ArrayList<String>();
		String xmx = "-Xmx128m";
		String xms = "-Xms128m";
		String arg;
		if (mxbean != null) {
			for (java.util.Iterator it = mxbean.getInputArguments().iterator(); it
					.hasNext();) {
				arg = (String) it.next();
				if ("-cp".equals(arg) || "-classpath".equals(arg)
						|| "-Xdebug".equals(arg) || arg.startsWith("-Xrunjdwp"))
					continue;
				if (arg.startsWith("-Xmx")) {
					xmx = arg;
					continue;
				}
				if (arg.startsWith("-Xms")) {
					xms = arg;
					continue;
				}

				Return.add(arg);
			}
		}
		String jvmOpt = Config.getProperty(".jvm_options", null);
		boolean foundXmx = false, foundXms = false;
		if (jvmOpt != null) {
			StringTokenizer stn = new StringTokenizer(jvmOpt);
			while (stn.hasMoreTokens()) {
				arg = stn.nextToken();
				if ("-cp".equals(arg) || "-classpath".equals(arg))
					continue;
				if (arg.startsWith("-Xmx")) {
					foundXmx = true;
				} else if (arg.startsWith("-Xms")) {
					foundXms = true;
				}

				Return.add(arg);
			}
		}
		if (!foundXmx)
			Return.add(xmx);
		if (!foundXms)
			Return.add(xms);
		
		return Return;
	}
	/**
	 * Will return the Class of the given <code>name</code>. It will try to
	 * load the Class using the ContextClassLoader, and if the ContextLoader
	 * is unavailable it will load it using Class.forName.
	 * @param name class to retrieve.
	 *
	 * @return the class, never null
	 * @throws ClassNotFoundException If Class not found
	 */
	public static Class classForName(String name)
			throws ClassNotFoundException {
		// Any Throwable while reading the context loader is ignored and treated as no loader; both
		// paths initialize the class.
		ClassLoader cl = null;
		try
		{
			 cl = Thread.currentThread().getContextClassLoader();
		} catch (Throwable t) {}
		return (cl != null) ? Class.forName(name, true, cl) : Class.forName( name );
	}

	
	/**
	 * Uses the mode read once from veltera.upper_lower_method when the class loads.
	 */
	public static String toUpperCase(String str) {
		return toUpperCase(str, upper_lower_method);
	}

	/**
	 * Mode 2 maps each char on its own, so the result always has str's length. Any other value
	 * uses String.toUpperCase, which follows the default locale and can change the length, e.g.
	 * "ß" becomes "SS".
	 */
	public static String toUpperCase(String str, int ul_mth) {
		if (ul_mth == 2) {
			StringBuilder sb = new StringBuilder();
			char[] chars = str.toCharArray();
			for (char c : chars) {
				sb.append(Character.toUpperCase(c));
			}
			return sb.toString();
		} else {
			return str.toUpperCase();
		}
	}

	public static String toLowerCase(String str) {
		return toLowerCase(str, upper_lower_method);
	}

	/**
	 * Mode 2 maps char by char; other values use the locale-sensitive String.toLowerCase.
	 */
	public static String toLowerCase(String str, int ul_mth) {
		if (ul_mth == 2) {
			StringBuilder sb = new StringBuilder();
			char[] chars = str.toCharArray();
			for (char c : chars) {
				sb.append(Character.toLowerCase(c));
			}
			return sb.toString();
		} else {
			return str.toLowerCase();
		}
	}

	
	/**
	 * Delegates to the log method of the object returned by getd(true).
	 */
	public static void log(String str) {
		getd(true).log(str);
	}

	/**
	 * Reads the property on every call; the value is not cached.
	 */
	public static boolean mustExecuteDebugCode() {
		return Config.getProperty("veltera.use_for_debugging", false);
	}

	/**
	 * Adds only the Native marker interface to PicShort; both constructors pass every argument
	 * through.
	 */
	private static class PicShortBE extends PicShort implements Native {
		private static final long serialVersionUID = 123L;

		public PicShortBE(byte[] mem, int offs, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(mem, offs, il, dimSize, dim, name, pComma);

		}
		
		public PicShortBE(CobolVar parent, int offset, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(parent, offset, il, dimSize, dim, name, pComma);

		}
	}

	/**
	 * Adds only the Native marker interface to PicInt.
	 */
	private static class PicIntBE extends PicInt implements Native {
		private static final long serialVersionUID = 123L;

		public PicIntBE(byte[] mem, int offs, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(mem, offs, il, dimSize, dim, name, pComma);

		}
		
		public PicIntBE(CobolVar parent, int offset, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(parent, offset, il, dimSize, dim, name, pComma);

		}
	}

	/**
	 * Adds only the Native marker interface to PicLong.
	 */
	private static class PicLongBE extends PicLong implements Native {
		private static final long serialVersionUID = 123L;

		public PicLongBE(byte[] mem, int offs, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(mem, offs, il, dimSize, dim, name, pComma);

		}
		
		public PicLongBE(CobolVar parent, int offset, int il, int[] dimSize,
				int dim[], String name, boolean pComma) {
			super(parent, offset, il, dimSize, dim, name, pComma);

		}
	}


	/**
	 * Needs an accessible no-argument constructor; the instance is created only to be described.
	 */
	public static String info(Class clazz) throws InstantiationException, IllegalAccessException {
		return info(clazz.newInstance());
	}

	/**
	 * Describes a compiled class: the path of its .class resource, then, for VelteraClass
	 * instances, the build it was compiled with, the minimum build required, a debug marker, its
	 * compile flags, its included resources in sorted order and its compile time. Any part that
	 * throws while being read is left out of the text.
	 */
	public static String info(Object obj) {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);

		String prg = null;
		Class clazz = obj.getClass();
		Class velteraDebugger = null;
		try {
			velteraDebugger = Class.forName("com.veltera.debugger.VelteraDebugger");
		} catch (Exception ex) {}
		String fileName;
		// The simple name plus .class is resolved against the class's own package, giving the
		// location of the loaded class file.
		int idx = clazz.getName().lastIndexOf('.');
		
		if (idx >= 0) {
			fileName = clazz.getName().substring(idx + 1) + ".class";
		} else {
			fileName = clazz.getName() + ".class";
		}
		URL url = clazz.getResource(fileName);
		prg = url.getFile();
		if (obj instanceof VelteraClass) {
			VelteraClass ic = (VelteraClass) obj;
			int requiredVersion = ic.velteraRequired();
			out.print(prg + ": compiled with velteRa build #" + ic.velteraVersion()
			          + ", minimum required #" + requiredVersion
			          + (velteraDebugger != null && velteraDebugger.isAssignableFrom(clazz) ? ", debug " : ""));
			Field cf;
			String v[];
			try {
				// Element 0 of the flags array is skipped, matching how checkCompileFlags treats
				// it.
				if ((cf = obj.getClass().getField("$comp_flags$")) != null
						&& (v = (String[]) cf.get(obj)) != null) {
					out.println();
					out.print("Compile flags:");
					for (int j = 1; j < v.length; j++) {
						out.print(" ");
						out.print(v[j]);
					}
				}
			} catch (Exception ex) {
			}
			
			InputStream is = null;
			try {
				is = url.openStream();
				// The class file is read again as a stream and parsed for its included resources
				// and timestamp.
				SMAPReader sr = new SMAPReader(is);
				Map<String, byte[]> copyResources = sr.getCopyResources();
				if (copyResources != null && copyResources.size() > 0) {
					out.println();
					out.print("Included resources:");
					TreeSet<String> ts = new TreeSet<String>(copyResources.keySet());
					for (String fn: ts) {
						out.println();
						out.print("   " + fn);
					}
				}
				long timestamp = sr.getTimestamp();
				// A timestamp of zero or less is not printed.
				if (timestamp > 0) {
					out.println();
					out.print("Compiled on: " + DateFormat
							.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.ENGLISH)
							.format(new Date(timestamp)));
				}
			} catch (Exception ex) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// Objects that are not VelteraClass get only their path.
			out.print(prg + ": Unknown file type");
		}
		out.close();
		return sw.toString();
	}
	
}
