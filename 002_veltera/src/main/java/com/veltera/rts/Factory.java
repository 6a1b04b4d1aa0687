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
import com.veltera.gui.ServerCall;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.PicAlphaEdit;
import com.veltera.types.PicG;
import com.veltera.types.PicGAnyLength;
import com.veltera.types.PicN;
import com.veltera.types.PicNAnyLength;
import com.veltera.types.PicNumEdit;
import com.veltera.types.PicNumEditN;
import com.veltera.types.PicX;
import com.veltera.types.PicXAnyLength;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;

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

    public static final boolean m20970 = 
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
         * The request always names callName and passes false to ServerCall.call, whatever name and
         * isNew are given.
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
	    Object[] rv = serverCall.call(callName, argv0, false, isCp);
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
        return (FactoryData)getd(true);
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

}
