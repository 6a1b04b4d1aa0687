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
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.LiteralAll;
import com.veltera.types.LiteralAllN;
import com.veltera.types.NumericLiteralAll;
import com.veltera.types.NumericVar;
import com.veltera.types.PicInt;
import com.veltera.types.PicIntLE;
import com.veltera.types.PicLong;
import com.veltera.types.PicLongLE;
import com.veltera.types.PicN;
import com.veltera.types.PicShort;
import com.veltera.types.PicShortLE;
import com.veltera.types.PicX;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class Factory implements RuntimeErrorsNumbers, Serializable {
    /**
     * Maps each name given to prepareCallName to its converted class name. It is static and shared
     * by every caller, and it grows by one entry for each distinct name converted.
     */
    private static Hashtable callNamesCache = new Hashtable();
    /**
     * Read once at class initialisation from the ".little_endian" property, falling back to
     * Config.LITTLE_ENDIAN. All N builders below branch on it, so changing the property afterwards
     * does not switch byte order.
     */
    public static final boolean LITTLE_ENDIAN =
	Config.getProperty(".little_endian", Config.LITTLE_ENDIAN);

    // Big-endian native binary variables
    private static class PicShortBE extends PicShort implements Native {
	private static final long serialVersionUID = 123L;

	public PicShortBE(byte[] mem, int offs, int il, int[] dimSize, 
			  int[] dim, String name, boolean pComma) {
	    super(mem, offs, il, dimSize, dim, name, pComma);}
	public PicShortBE(CobolVar par, int offs, int il, int[] dimSize, 
			  int[] dim, String name, boolean pComma) {
	    super(par, offs, il, dimSize, dim, name, pComma);}
    }

    /**
     * Same marker-only subclass as PicShortBE, for int-sized variables, with a class name distinct
     * from PicIntLE.
     */
    private static class PicIntBE extends PicInt implements Native {
	private static final long serialVersionUID = 123L;

	public PicIntBE(byte[] mem, int offs, int il, int[] dimSize, 
			int[] dim, String name, boolean pComma) {
	    super(mem, offs, il, dimSize, dim, name, pComma);}
	public PicIntBE(CobolVar par, int offs, int il, int[] dimSize, 
			int[] dim, String name, boolean pComma) {
	    super(par, offs, il, dimSize, dim, name, pComma);}
    }

    /**
     * Same marker-only subclass as PicShortBE, for long-sized variables, with a class name
     * distinct from PicLongLE.
     */
    private static class PicLongBE extends PicLong implements Native {
	private static final long serialVersionUID = 123L;

	public PicLongBE(byte[] mem, int offs, int il, int[] dimSize,
			 int[] dim, String name, boolean pComma) {
	    super(mem, offs, il, dimSize, dim, name, pComma);}
	public PicLongBE(CobolVar par, int offs, int il, int[] dimSize,
			 int[] dim, String name, boolean pComma) {
	    super(par, offs, il, dimSize, dim, name, pComma);}
    }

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

    /**
     * Cached reflective handle to ResourceBundle.clearCache(). It stays null if the lookup fails,
     * so the lookup is tried again on the next call.
     */
    private static Method clearCache;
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
     * Passes the first command-line argument to launchP. With no arguments, reading argv[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] argv) 
	throws ClassNotFoundException, NoSuchMethodException, 
	    InvocationTargetException, IllegalAccessException {
	launchP(argv[0]);
    }
}
