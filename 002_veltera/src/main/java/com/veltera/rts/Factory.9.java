/*
 * Static entry points that running programs call to build file and sort objects, drive
 * transactions, set up switches, and inspect the per-thread call and local-storage stacks. Nearly
 * every method first fetches the shared FactoryData through getd(true). The *Ext file builders
 * cache each file object in its extFiles map under the given name: the first call builds it
 * through the matching plain builder, and later calls get that same instance back. Stack
 * inspectors read the ThreadDependingData from getTdd(). The monitor list is guarded by its own
 * lock and gets a placeholder entry the first time it is read.
 */
package com.veltera.rts;
import com.veltera.types.NumericVar;
import java.io.Serializable;
import java.util.LinkedList;

public class Factory implements RuntimeErrorsNumbers, Serializable {
    /**
     * Returns the property name that follows the current envName in the configuration's property
     * enumeration, with the prefix removed. With envName null the search is skipped, so the first
     * property name is returned; with excp true and nothing left after the match,
     * AcceptException.go is thrown.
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
        if (excp && !e.hasMoreElements())
            throw AcceptException.go;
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
     * LoggerFactory.get(8) are non-null. A TransactionException is logged with its file status,
     * extended status and message under the same condition.
     */
    public static void beginTrans()
    {   FactoryData f = getd(true);
        try {
            com.veltera.io.IndexFile.begin();
            if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(8) != null )
                f.log.info("BEGIN TRANSACTION ");
        } catch( com.veltera.io.TransactionException te )
        {   if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(8) != null )                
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
                com.veltera.logger.LoggerFactory.get(8) != null )
                f.log.info("COMMIT TRANSACTION ");
        } catch( com.veltera.io.TransactionException te )
        {   if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(8) != null )             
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
                com.veltera.logger.LoggerFactory.get(8) != null )                 
                f.log.info("ROLLBACK TRANSACTION ");
        } catch( com.veltera.io.TransactionException te )
        {   if (f.log != null && 
                com.veltera.logger.LoggerFactory.get(8) != null )                               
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
}
