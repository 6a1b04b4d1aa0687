/*
 * Adapts COBOL indexed-file statements to a pluggable DynamicFile backend chosen per path: from a
 * configuration property, an open hook program, the class given to the constructor, or the
 * FileTypeManager default. Keys are registered through key() before peerOpen, which picks and
 * creates the backend, routes it through the LockManagerHandler when keys exist, opens or builds
 * the file and checks record size and key count against the declared ones. Record operations first
 * call the BaseFile version, then the backend, and turn backend error numbers into COBOL
 * exceptions through mapError. Static begin, commit, rollback and sync walk the backend classes
 * recorded in a per-system MyProperties.
 */
package com.veltera.io;

import com.veltera.java.CobolVarHelper;
import com.veltera.logger.LoggerFactory;
import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.DynamicMultiType;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.VelteraCall;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.VelteraSystem;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.io.File;
import java.util.Vector;

public class IndexFile extends BaseFile implements CobolFile, RuntimeErrorsNumbers {
	/**
	 * When either property is set, a read that fails with backend error 107 still copies the
	 * returned bytes into the record before mapError runs.
	 */
	private final static boolean updBuffWithLock = Config.getProperty(".file.index.read_lock_test", false) || Config.getProperty(".file.index.lock_read_anyhow", false);
	protected DynamicFile theFile;
	private INumericVar relativeKey;

	protected Object _clazz;
	/**
	 * Starts with one empty slot; key() grows the array one slot at a time and nKeys counts the
	 * filled slots, so slot 0 stays null until the first key is declared.
	 */
	private KeyDescription[] keys = new KeyDescription[1];
	private int nKeys = 0;
	private byte[] collatingSeq;
	
	/**
	 * Shared by every instance; begin, commit, rollback, sync and peerOpen pass fresh backends
	 * through it, so the instance actually used may be a different one that it returns.
	 */
	private static final LockManagerHandler lmh = LockManagerHandler.get();
	
	/**
	 * Holds the backend that handled the most recent begin, commit or rollback call.
	 */
	private static DynamicFile lastDfTrans  = null;
	/**
	 * Name of the program called by getOpenHookClass; when set, peerOpen lets that program replace
	 * both the path and the backend class.
	 */
	private final static String open_hook = Config.getProperty(".file.index.open_hook", null);
	private String pathHook; // the path used by openHook
	private VelteraCall executeHook;
	
	/**
	 * Option passed to CobolVarHelper when the two hook parameters are built; 0 until
	 * setCOMP_OPTcp sets it to 16.
	 */
	private int COMP_OPT = 0; 
	

	
	/**
	 * Per-system state kept in VelteraSystem: the cached descriptor and class let getDynamic skip
	 * the FileTypeManager lookup when the same descriptor is asked for twice, and
	 * allDynamicClasses lists the backend classes that transactions and sync must reach, starting
	 * with DynamicJIsam.
	 */
	static class MyProperties {
		private String defIdxFileDesc = "jisam";
		private Class defIdxFileClass = DynamicJIsam.class; 
		private Vector allDynamicClasses = new Vector();
		private boolean inTransaction;
		private MyProperties() {
			allDynamicClasses.addElement(defIdxFileClass);
		}
		/**
		 * Appends the current default class unless an identical Class reference is already listed,
		 * so each backend class appears once.
		 */
		private void putClass() {
			for(int i=0,dim=allDynamicClasses.size();i<dim;i++) 
				if (allDynamicClasses.elementAt(i) == defIdxFileClass) return;
			allDynamicClasses.addElement(defIdxFileClass);
		}
	}
	/**
	 * Creates the MyProperties on first use and stores it, so later calls in the same system share
	 * one instance.
	 */
	private static MyProperties get() {
		MyProperties props = (MyProperties)VelteraSystem.get(MyProperties.class);
		if (props != null) return props;
		VelteraSystem.set(MyProperties.class, props = new MyProperties());
		return props;
	}
	/**
	 * Reads ".file.index" from the given config, defaulting to "jisam", and resolves it through
	 * getDynamic.
	 */
	public static DynamicFile getDefaultDynamicFile(Config config) {
		return getDynamic(Config.getProperty(config, ".file.index", "jisam"));
	}
	public static DynamicFile getDefaultDynamicFile(String name) { 
		return getDefaultDynamicFile(name, FileTypeManager.getIndex());
	}
	/**
	 * Creates clz through its no-argument constructor, makes it the cached default with its class
	 * name as descriptor and adds it to the transaction list; creation or cast failures become
	 * runtime error 16 carrying the class name and cause, and a null clz falls back to
	 * getDynamic(null).
	 */
	public static DynamicFile getDefaultDynamicFile(String name, Class clz) {
		DynamicFile result = null;
		if (clz != null) {
			try {
				result = (DynamicFile)clz.newInstance();
				MyProperties myProp = get();
				myProp.defIdxFileDesc = clz.getName();
				myProp.defIdxFileClass = clz;
				myProp.putClass();
			} catch (InstantiationException ex) {
				throw new VelteraRuntimeException(16, 
												  clz.getName()+" ("+ex+")");
			} catch (IllegalAccessException ex) {
				throw new VelteraRuntimeException(16, 
												  clz.getName()+" ("+ex+")");
			} catch (ClassCastException ex) {
				throw new VelteraRuntimeException(16, 
												  clz.getName()+" ("+ex+")");
			}
		} else result = getDynamic(null);
		return result;
	}
	/**
	 * Re-resolves the class only when prop is null or differs from the cached descriptor, then
	 * returns a new instance on every call. Example: the initial descriptor is "jisam", so
	 * getDynamic("jisam") uses DynamicJIsam without asking FileTypeManager, while null always
	 * triggers a lookup.
	 */
	private static DynamicFile getDynamic(String prop) {
		MyProperties myProp = get();
		if (prop == null || !prop.equals(myProp.defIdxFileDesc)) {
			myProp.defIdxFileDesc = prop;
			myProp.defIdxFileClass = FileTypeManager.getIndex(prop);
			myProp.putClass();
		}
		try{
			return (DynamicFile)myProp.defIdxFileClass.newInstance();
		}catch (IllegalAccessException ex) {
		    throw new VelteraRuntimeException(ex);
		} catch (InstantiationException ex) {
		    throw new VelteraRuntimeException(ex);
		}
	}
	/**
	 * Strips directories, lowercases and turns '-' into '_' before the lookup. Example:
	 * "/data/Cust-Master.dat" reads ".file.index.cust_master.dat"; a null name or a missing
	 * property gives null.
	 */
	public final static DynamicFile isIdxInConfig(String name) {
		if (name != null) {
			name = new File(name).getName();
			String prop = Config.getProperty(".file.index."+name.toLowerCase().replace('-','_'), null);
			if (prop != null)
				return getDynamic(prop);
		}
		return null;
	}
	DynamicFile isInConfig(String name) {
		return isIdxInConfig(name);
	}
	/**
	 * Sets inTransaction, then walks the classes from last added to first, each time making an
	 * instance, passing it through the lock manager and calling begin; the walk stops at the first
	 * result other than 1, which is returned, and classes that cannot be instantiated are skipped
	 * without changing result.
	 */
	public static int begin(){
		int result = 1;
		MyProperties myProp = get();
		myProp.inTransaction = true;
		for(int i=myProp.allDynamicClasses.size()-1;result == 1 && i>=0;i--) {
			try {
				DynamicFile df = (DynamicFile)((Class)myProp.allDynamicClasses.elementAt(i)).newInstance();
				df = lmh.get(df);
				result = df.begin();
				lastDfTrans = df;
			} catch (IllegalAccessException ex) { // don't care 
			} catch (InstantiationException ex) { // don't care 
			}
		}
		return result;
	}
	/**
	 * Same walk as begin, clearing inTransaction before any backend is called and handing res to
	 * each backend's commit.
	 */
	public static int commit(int res){
		int result = 1;
		MyProperties myProp = get();
		myProp.inTransaction = false;
		for(int i=myProp.allDynamicClasses.size()-1;result == 1 && i>=0;i--) {
			try {
				DynamicFile df = (DynamicFile)((Class)myProp.allDynamicClasses.elementAt(i)).newInstance();
				df = lmh.get(df);
				result = df.commit(res);
				lastDfTrans = df;
			} catch (IllegalAccessException ex) { // don't care 
			} catch (InstantiationException ex) { // don't care 
			}
		}
		return result;
	}
	/**
	 * Same walk as begin, clearing inTransaction and calling rollback on each backend until one
	 * returns something other than 1.
	 */
	public static int rollback(){
		int result = 1;
		MyProperties myProp = get();
		myProp.inTransaction = false;
		for(int i=myProp.allDynamicClasses.size()-1;result == 1 && i>=0;i--) {
			try {
				DynamicFile df = (DynamicFile)((Class)myProp.allDynamicClasses.elementAt(i)).newInstance();
				df = lmh.get(df);
				result = df.rollback();
				lastDfTrans = df;
			} catch (IllegalAccessException ex) { // don't care 
			} catch (InstantiationException ex) { // don't care 
			}
		}
		return result;
	}
	public static boolean isInTransaction(){
		return get().inTransaction;
	}
	/**
	 * Unlike the transaction calls, every listed class gets sync(mode) regardless of earlier
	 * outcomes, and nothing is returned.
	 */
	public static void sync(int mode){
		MyProperties myProp = get();
		for(int i=myProp.allDynamicClasses.size()-1;i>=0;i--) {
			try {
				DynamicFile df = (DynamicFile)((Class)myProp.allDynamicClasses.elementAt(i)).newInstance();
				df = lmh.get(df);
				df.sync(mode);
			} catch (IllegalAccessException ex) { // don't care 
			} catch (InstantiationException ex) { // don't care 
			}
		}
	}
	/**
	 * The class argument may be a Class, an ICobolVar or a String; getClazz resolves it only when
	 * a backend is needed.
	 */
	public IndexFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am, Class cl) {
		super(nam, maxLen, memBuf, minLen, opt, am);
		_clazz = cl;
	}
	public IndexFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am, ICobolVar cl) {
		super(nam, maxLen, memBuf, minLen, opt, am);
		_clazz = cl;
	}
	public IndexFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am, String cl) {
		super(nam, maxLen, memBuf, minLen, opt, am);
		_clazz = cl;
	}
	public IndexFile(String nam, int maxLen, ICobolVar memBuf, int minLen, boolean opt, int am) {
		super(nam, maxLen, memBuf, minLen, opt, am);
		_clazz = null;
	}
	/**
	 * Null yields the FileTypeManager default and a Class is used as is; anything else is turned
	 * to text and trimmed before loading, so a space-padded COBOL field works. A missing class
	 * becomes runtime error 5.
	 */
	protected Class getClazz() {
		if (_clazz == null) 
			return FileTypeManager.getIndex();
		if (_clazz instanceof Class)
			return (Class)_clazz;
		try {
			return Class.forName(_clazz.toString().trim());
		} catch (ClassNotFoundException ex) {
			throw new VelteraRuntimeException(5, ""+_clazz+" ("+ex+")");
		}
	}
	/*
	 * Find the num of the key in the collection of all the keys in the file.
	 * The search starts from the last KeyDescription; -1 is returned
	 * when no key matches.
	 */
	protected int findKeyNum(ICobolVar[] key) {
		// Matching relies on KeyDescription.equals against the registered keys. Example: with
		// three keys and the fields of the second, the result is 1, which the log code shows as
		// "key 2".
		KeyDescription kd = findKey(key);
		int result = nKeys -1;
		for(;result >= 0 ;result --)
			if (keys[result].equals(kd))
				break;
		return result;
	}	
	/**
	 * Builds one segment per field from its length and offset with the duplicate flag false; a
	 * null field array gives a null description.
	 */
	private KeyDescription findKey(ICobolVar[] key) {
		KeyDescription result;
		if (key != null) {
			result = new KeyDescription(key.length ,false);
			//Create a key description fromCobol data structures
			for(int i=0; i < key.length; i++)
				result.setSegment(i, key[i].length(), key[i].getOffset());
		} else result = null;
	    return result;
	}
	/**
	 * Code 0 does nothing, 100 raises invDupl and 110 raises atEnd; 111 raises atEnd for op 6 or 7
	 * (the values readNext and readPrev pass) and invNoRec otherwise; every other code goes to
	 * CobolIOException.get with the system error text and op.
	 */
	private void mapError(int err, String efs, int op) {
	    switch(err) {
	    case 0:
	    	break;
	    case 100:	
	    	invDupl.throwMe();
	    	break;
	    case 110:				
	    	atEnd.throwMe();
	    	break;
	    case 111:		
	        if ( op == 6 || op == 7) 
	        	atEnd.throwMe();
	        else																								 	
	        	invNoRec.throwMe();
	        break;
	    default:
	        CobolIOException.get(err, efs, this, op);
	    }
	}
	protected KeyDescription[] getKeys() {
		return keys;
	}
	public KeyDescription[] getMyKeys() {
		//Return the original collection of the keys of this file
		return keys;
	}
	/**
	 * Requires relativeKey to be set; a value of zero or below raises InvalidKeyException 111 with
	 * the caller's op instead of positioning the backend.
	 */
	protected void setCurrentRecord(int op) {
	    long nKey = relativeKey.tolong();
	    if (nKey > 0)
	        theFile.setCurrentRecord(nKey);			
	    else                                       	 
	    	InvalidKeyException.get(111, "", this, op);
	}
	/**
	 * Bit 0x1000 of lockType selects encr 1, otherwise 0; for example lockType 0x1001 builds with
	 * encr 1. A zero return from build is mapped with op 1.
	 */
	private void buildFile(String path, int lockType) {
		int encr = (lockType & 0x1000) == 0 ? 0 : 1;
		if (theFile.build(path, "", 0, 0, 0,
		    			  getCompressionFactor(), encr, getBufferLength(), 
		    			  getMinRecordLen(), keys, collatingSeq, assignExt) == 0 )
			mapError(theFile.getCobErrno(), theFile.getSysErrno(), 1);
	}

	/**
	 * The backend comes from the open hook if one is configured, else from a per-file property,
	 * else from getClazz.
	 */
	public void peerOpen(String path, int openType, int lockType) {
		Class clazz = null;
		keys = getKeys();
		
		if (open_hook != null) {
			theFile = getDefaultDynamicFile(path, getOpenHookClass(path));
			// From here on the path returned by the hook program replaces the caller's path.
			path = pathHook ;
		} else if ((theFile = isInConfig(path)) == null) {
			theFile = getDefaultDynamicFile(path, getClazz());
		}	
		if(getLogger() != null){  
			StringBuffer msg = new StringBuffer("OPENING [");
	    	msg.append(path);
	    	msg.append("] AS [");
	    	msg.append(theFile.getClass());
	    	msg.append("]");
	    	getLogger().info(msg.toString() );
	   } 
		// Only a file with at least one declared key is routed through the lock manager.
		if (keys != null && keys.length > 0 && keys[0] != null) { //keys[0] == null se sono in build
			theFile = lmh.get(theFile);
		}
		// Type 1 opens only, mapping backend error 130 to 203 for optional files; type 2 builds
		// first and then opens; types 3 and 6 open and, for an optional file reported as 130,
		// raise 202 and then build and reopen. Any other type is runtime error 3.
		switch(openType) {
	    case 1:
			if (theFile.open(
				path, openType, lockType, keys, getBufferLength(), getMinRecordLen(), nKeys,
					accessMode, isOptional(openType), assignExt) == 0) {
				if (theFile.getCobErrno() == 130 ) {
					if (isOptional(openType)) {
						mapError(203, "", 1);
					} else
						mapError(130, "", 1);
				} else
					mapError(theFile.getCobErrno(), theFile.getSysErrno(), 1);
			}
	        break;	
	    case 2:
	        buildFile(path, lockType);
			if (theFile.open(	
				path, openType, lockType, keys, getBufferLength(), getMinRecordLen(), nKeys,
				accessMode, isOptional(openType),assignExt) == 0)
				mapError(theFile.getCobErrno(), theFile.getSysErrno(), 1);
	        break;
	    	case 3:
	    	case 6:
				if (theFile.open(	
					path, openType, lockType, keys, getBufferLength(), getMinRecordLen(), nKeys,
					accessMode, isOptional(openType), assignExt) == 0) {
					if (theFile.getCobErrno() == 130) {
						if (!isOptional(openType)) {
							mapError(130, theFile.getSysErrno(), 1);
							break;
						}
						// optional file not found: signal it and create it
						CobolIOException.get(202, "", this, 1);
						buildFile(path, lockType);
											
						if (theFile.open(	
							path, openType, lockType, keys, getBufferLength(), getMinRecordLen(), nKeys,
							accessMode, isOptional(openType), assignExt) == 0) {
							mapError(theFile.getCobErrno(), theFile.getSysErrno(), 1);
						}
						break;
					} 
					mapError(theFile.getCobErrno(), theFile.getSysErrno(), 1);
				}
	    		break;
	    	default: throw new VelteraRuntimeException(3, 
	    			    (new IllegalArgumentException("OPEN")).toString());
	    }
	    
		// A record size differing from the backend's maximum closes the file with 102 "02". When
		// the backend reports keys, declaring more keys than it has closes with 102 "04", and
		// declaring fewer does too unless ".file.extra_keys_ok" is set; for example 2 declared
		// against 3 found fails by default.
		if (theFile.isOpen()) {
		    int foundKeys = theFile.getNumKeys(); 
			if (getBufferLength() != theFile.getMaxRecordSize()) {
				if(getLogger() != null){ 
					getLogger().info("OPEN: [39] extFs [02] The expected record size "
					+getBufferLength()+" differ from the maximum record size "+theFile.getMaxRecordSize());
				}
				theFile.close();
				mapError(102, "02", 1);
			} else if (foundKeys > 0 && nKeys > foundKeys ) {
				theFile.close();
				if(getLogger() != null){ 
					getLogger().info("OPEN: [39] extFs [04] The expected number of keys of the file "
						+nKeys+" is > of the number of the keys "+foundKeys);
				}
				mapError(102, "04", 1);
			} else if ((!Config.getProperty(".file.extra_keys_ok", false)) && 
					foundKeys > 0 && nKeys < foundKeys) {
				theFile.close();
				if(getLogger() != null){ 
					getLogger().info("OPEN: [39] extFs [04] The expected number of keys of the file "
								+nKeys+" is < of the number of the keys "+foundKeys);
				}
				mapError(102, "04", 1);
			} else 
				setOpenMode(openType);
			// Requires each declared key, up to the backend's key count, to equal some backend key
			// in any order; the first declared key without a match closes the file, resets the
			// open mode and raises 102 "04".
			if (Config.getProperty(".file.index.check_all_keys", false)) {
				int i = 0;
				boolean equalKeys = true;
			    for(i = 0;i<theFile.getNumKeys() && i < keys.length && equalKeys;i++) {
			        int j = 0;
			        equalKeys = false;
			        for (;j < theFile.getNumKeys() && j <keys.length && !equalKeys;j++) { //compare each key of file with keys 
			            equalKeys = theFile.getKey(j).equals(keys[i]);
			        }
			    }
			    if (!equalKeys) {
				  theFile.close();
				  setOpenMode(0);					  
				  if(getLogger() != null){
					getLogger().info("OPEN: [39] extFs [04] The description of the ordinal key "+i+" is wrong!");
				  }
				  mapError(102, "04", 1);
				}
			}
		} else 
			setOpenMode(openType);
			if(getLogger() != null && !(theFile instanceof DynamicRelative)){ 
				getLogger().info("OPENED ["+path+"] AS ["+theFile.getClass()+"]");
			}
	}

	/**
	 * The backend is closed only when open; afterwards, unless mapError raises first, theFile is
	 * dropped and the open mode reset to 0, so any later operation needs a new peerOpen.
	 */
	protected void peerClose(int opts) {
		if (theFile != null && theFile.isOpen()) {
			if (theFile.close() == 0) 
				mapError(theFile.getCobErrno(), theFile.getSysErrno(), 2);
		}
		theFile = null;
		setOpenMode(0);
	}

	/**
	 * Only the counter is reset: later key() calls overwrite slots from 0, and the array keeps its
	 * size.
	 */
	public void keyReset() {
	    nKeys = 0;
	}		
	
	/**
	 * Grows the array by exactly one slot when full; with the initial one-slot array the first
	 * call fills slot 0 and the second grows it to two. Returns this so declarations can be
	 * chained.
	 */
	public CobolFile key(ICobolVar[] key, boolean dup) {
	  	if (nKeys == keys.length) {
			KeyDescription[] newKeys = new KeyDescription[keys.length+1];
			System.arraycopy(keys,0,newKeys,0,keys.length);
			keys = newKeys;
	  	}
        //Create a key description from cobol data structures
	  	keys[nKeys] = new KeyDescription(key.length, dup);
		for(int i=0; i < key.length; i++) 
		   	keys[nKeys].setSegment(i, key[i].length(), key[i].getOffset());
		nKeys++;
	    return this;
	}
	
	public CobolFile relativeKey(INumericVar key) {
	    relativeKey = key;
	    return this;
	}

	public CobolFile collatingSequence(byte[] cs) {
		collatingSeq = cs;  
	    return this;
	}
	/**
	 * For a relative key the backend is positioned first unless accessMode is 1, and on success
	 * relativeKey receives the backend's current record number; a keyed write succeeds only with a
	 * nonzero rc and backend error 0.
	 */
	public boolean write(boolean lock, int len) {
	    super.write(lock, len);  
	    if (relativeKey != null) {
	    	if(accessMode != 1) 
	    		setCurrentRecord(3);
	    	
	    	long rc = theFile.write(getBufferRO(), 0, len, lock);
			int err = theFile.getCobErrno();
	        if (rc != 0 && err == 0)	
	        	relativeKey.set(theFile.getCurrentRecord());
	        else
	            mapError(err, theFile.getSysErrno(), 3); 
	    } else {
	    	if(getLogger() != null && LoggerFactory.get(LoggerFactory.TR_IO_KEY) != null){ 
		    	StringBuffer msg = new StringBuffer("key 1");
		    	writeLogKey(msg, 0);
		    	getLogger().info(msg.toString());
	        }
	        long rc = theFile.write(getBufferRO(), 0, len, lock);
			int err = theFile.getCobErrno();
	        if (rc == 0 || err != 0) 
			   mapError(err, theFile.getSysErrno(), 3); 
	    } 
		return false;
	}
	/**
	 * The advancing type, line count and options play no part; this is a plain write.
	 */
	public boolean writeAdvancing(int type, int lines, boolean lck, int len,
			int opts) {
		return write(lck, len);
	}
	/**
	 * Follows the same relative and keyed paths as write, but the keyed error is mapped with op 4.
	 */
	public void rewrite(boolean lock, int len) {
	    super.rewrite(lock,len);    
	    if (relativeKey != null) {
	    	if(accessMode != 1)	    		
	    		setCurrentRecord(4);
	    	
	    	long rc = theFile.rewrite(getBufferRO(), 0, len, lock);
			int err = theFile.getCobErrno();
	        if (rc != 0 && err == 0)
	           	relativeKey.set(theFile.getCurrentRecord());
	        else
	            mapError(theFile.getCobErrno(),theFile.getSysErrno(), 3);
	    } else {
	    	if(getLogger() != null && LoggerFactory.get(LoggerFactory.TR_IO_KEY) != null){ 
			    	StringBuffer msg = new StringBuffer("key 1");
			    	writeLogKey(msg, 0);
			    	getLogger().info(msg.toString());
		        }
	        long rc = theFile.rewrite(getBufferRO(), 0, len, lock);
			int err = theFile.getCobErrno();
	        if (rc == 0 || err != 0)
	        	mapError(theFile.getCobErrno(),theFile.getSysErrno(),4);
	    }
	}
			
	/**
	 * For a relative key the backend is positioned unless accessMode is 1, and relativeKey is
	 * refreshed after a successful delete.
	 */
	public void delete() {
	    super.delete();  
	    if (relativeKey != null) {
	    	if(accessMode != 1 )
	    		setCurrentRecord(5);
	    	
	    	long rc = theFile.delete(getBufferRO(), 0);
	    	if (rc == 0)
	    		mapError(theFile.getCobErrno(), theFile.getSysErrno(), 3);
	    	else 
	    		relativeKey.set(theFile.getCurrentRecord());
	    } else if (theFile.delete(getBufferRO(), 0) == 0)
	    	mapError(theFile.getCobErrno(), theFile.getSysErrno(), 5);
	}
		
	/**
	 * A lock other than -1 is masked by lockMask before use. A closed file raises AtEndException
	 * with op 6 and returns 0.
	 */
	public int readNext(int lock, ICobolVar into) {
		byte[] in;
		long result = 0l;
		
		if (lock != -1) 
			lock &= lockMask;
		else   
	    	lock &= ~0;
	    	
		// Eventually set a lock
		super.readNext(lock, into);
		
		if (!theFile.isOpen()) {
		    AtEndException.get(this, 6);
		    return (int)result;
		} else { 
			in = getBufferRO();
	    	// Repeats while a whileLike filter is set and the record fails isLike, so non-matching
	    	// records are skipped; on success the record is copied to into and relativeKey is
	    	// updated.
	    	do {
	    		result  = theFile.next(in, 0, lock);
	    		int err = theFile.getCobErrno();
				if (result == 0 || err != 0) {
					if (updBuffWithLock && err == 107)
						updateBuffer(in);
	        		mapError(err, theFile.getSysErrno(), 6);
				}
				updateBuffer(in);
			} while (whileLike != null && !isLike());
		}
	    	if (into != null) into.setUsingMaxLen(in); 
	    	if (relativeKey != null)
				relativeKey.set(theFile.getCurrentRecord());
		return (int)result;
	}
		 
	/**
	 * Mirror of readNext that moves backwards through the backend's previous, with op 7 so error
	 * 111 becomes at-end.
	 */
	public int readPrev(int lock, ICobolVar into) {
	    byte[] in;
	    long result = 0l;
		if (lock != -1) 
			lock &= lockMask;
        else   
	    	lock &= ~0;
	    //Eventually sets a lock
	    super.readPrev(lock, into);	
	    if (!theFile.isOpen()) {
	    	// Somebody trying to read without previously opening the file
		    AtEndException.get(this, 7);
		    return (int)result;
	    } else {
			in = getBufferRO();
	    	do {
		        result = theFile.previous(in, 0, lock);
	    		int err = theFile.getCobErrno();
				if (result == 0 || err != 0) {
					if (updBuffWithLock && err == 107)
						updateBuffer(in);
	        		mapError(err, theFile.getSysErrno(), 7);
				}
				updateBuffer(in);
	    	} while (whileLike != null && !isLike());
		}
		if (into != null) into.setUsingMaxLen(in); 	    	
	    if (relativeKey != null)
			relativeKey.set(theFile.getCurrentRecord());
		return (int)result;
	}
	/**
	 * A closed file raises InvalidKeyException 111 with op 8. For a relative key the backend is
	 * positioned at relativeKey before reading; otherwise the backend decides, through
	 * isKeySelectedByNum, whether it receives the key's index or its description.
	 */
	public int readKey(ICobolVar[] key, int lock, ICobolVar into) {
		long result = 0;
		if ( lock != -1 ) 
	    	lock &= lockMask;
	    else   
	    	lock &= ~0;

	    //Eventually sets a lock
	    super.readKey(key, lock, into);
	    		
		byte[] in;
		if (!theFile.isOpen()) {	//The file is closed
		    InvalidKeyException.get(111, "", this, 8);
		    return (int)result;
		} else {
		    if (relativeKey != null) {
		    	setCurrentRecord(8);
				result = theFile.read(in = getBufferRO(), 0, findKey(key), lock);
		    	int err = theFile.getCobErrno();
	            if (result == 0 || err != 0)
	            	mapError(theFile.getCobErrno(), theFile.getSysErrno(),3); 
	            else
	            	relativeKey.set(theFile.getCurrentRecord());
		    } else {
				if(getLogger() != null && LoggerFactory.get(LoggerFactory.TR_IO_KEY) != null){
					StringBuffer msg = new StringBuffer("key ");
					msg.append(findKeyNum(key) + 1);
					writeLogKey(msg, findKeyNum(key));
					getLogger().info(msg.toString());
				}
				if (theFile.isKeySelectedByNum())
					result = theFile.read(in = getBufferRO(), 0, findKeyNum(key), lock);
				else
					result = theFile.read(in = getBufferRO(), 0, findKey(key), lock);
		    	int err = theFile.getCobErrno();
				if (result == 0 || err != 0) {
					if (updBuffWithLock && err == 107)
						updateBuffer(in);
					mapError(err, theFile.getSysErrno(), 8);
				}
		    }
		}
		updateBuffer(in);
		if (into != null) into.setUsingMaxLen(in);
		return (int)result;
	}
		 
	/**
	 * keyLen and type go to the backend unchanged; for a relative key the backend is positioned
	 * directly from relativeKey and relativeKey is refreshed after a successful start.
	 */
	public void start(ICobolVar[] key, int type, int keyLen) {
	    super.start(key, type, keyLen);                               
	    
	    if (!theFile.isOpen())  {               
		    /* 		
		     * Somebody trying to start w/o previously dealing with
		     * opening the file
		     */
		    InvalidKeyException.get(111, "", this, 9);
	    }	else {          
		    long rc;
		    if (relativeKey != null) {		   		
		    	theFile.setCurrentRecord(relativeKey.tolong());
				rc = theFile.start(getBufferRO(), 0, findKey(key), keyLen, type);
		    	if (rc == 0) 
		    		mapError(theFile.getCobErrno(), theFile.getSysErrno(), 3);
		    	else relativeKey.set(theFile.getCurrentRecord());
		   	} else {   
				if(getLogger() != null && LoggerFactory.get(LoggerFactory.TR_IO_KEY) != null){ 
			    	StringBuffer msg = new StringBuffer("key ");
			    	msg.append(findKeyNum(key)+1);
			    	writeLogKey(msg, findKeyNum(key));
			    	getLogger().info(msg.toString());
		        }
		    	if (theFile.isKeySelectedByNum())
					rc = theFile.start(getBufferRO(), 0, findKeyNum(key), keyLen, type);
			    else	
		    	//Find the key and convert all the cobol data structures
		    		rc = theFile.start(getBufferRO(), 0, findKey(key), keyLen, type);
		    	if (rc == 0) 
			    	mapError(theFile.getCobErrno(), theFile.getSysErrno(), 9);
		    }
		}
	}

	/**
	 * Does nothing past the BaseFile unlock when the backend is not open.
	 */
	public void unlock() {
	    super.unlock();                                 
	    if (theFile.isOpen()) {
        	int rc = theFile.unlock();
	    	if (rc == 0) mapError(theFile.getCobErrno(), theFile.getSysErrno(), 10); 
    	}
	}
	
	/**
	 * The trimmed path, stripped of spaces when isRemoveNameSpaces allows, only selects the
	 * backend through config or getClazz (the open hook is not consulted); removal itself uses
	 * getOsPath(), and a DynamicMultiType also receives the key list.
	 */
	public void deleteFile(ICobolVar path) {
	    super.deleteFile(path);
    	if(getLogger() != null && LoggerFactory.get(LoggerFactory.TR_IO_KEY) != null){
    	StringBuffer msg = new StringBuffer("key 0");
    	writeLogKey(msg, 0);
    	getLogger().info(msg.toString());
        }
    	String pathAsStr = path.toString().trim();
    	if (isRemoveNameSpaces(pathAsStr)){
    		pathAsStr = pathAsStr.toString().replace(" ","");
    	}
	    if ((theFile = isInConfig(pathAsStr)) == null) {
		    Class clazz = getClazz();
			theFile = getDefaultDynamicFile(pathAsStr, clazz);
	    }	// and then call the remove method that returns 0 if we can't remove the file
		int rc;
		if (theFile instanceof DynamicMultiType) 
			rc = ((DynamicMultiType)theFile).removeEx(keys, getOsPath());
		else	
			rc = theFile.remove(getOsPath());
		// Backend error 130 is reported as 203 and any other error passes through, both with op
		// 11.
		if (rc == 0) {
			int cobErrno = theFile.getCobErrno();
			if (cobErrno == 130){
				 mapError(203, theFile.getSysErrno(), 11);
			}
			else{
					mapError(cobErrno, theFile.getSysErrno(), 11);
			}
		}
	}
	
	 /**
	  * Appends the text of each segment of key numKey taken from the record by offset and size;
	  * for example a segment at offset 4 of size 6 appends characters 4 to 9.
	  */
	 private void writeLogKey(StringBuffer msg, int numKey){
	  	KeyDescription keyd;
	   	if (keys.length > 0){
	   		keyd = keys[numKey];
	   		msg.append(", key-value="); 
	   		if (keyd != null){
		   		for (int i = 0; i < keyd.getNumSegments(); i++){
	    			msg.append(getBufferAsVar().toString().substring(keyd.getSegment(i).offset,(keyd.getSegment(i).offset + keyd.getSegment(i).size)));
		    	}
	    	}
    	}
    }
 	/**
 	 * Fills two 300-character fields with the path and the class that would otherwise be used,
 	 * calls the hook program with both, and reads them back: a blank class falls back to getClazz,
 	 * the trimmed path goes to pathHook for peerOpen, and an unknown class becomes runtime error
 	 * 5.
 	 */
 	private Class getOpenHookClass(String path){
 		pathHook = path;
 		Class clazz = null;
 		CobolVarHelper pathHelper = new CobolVarHelper("varPath", COMP_OPT).picX("varPath", 300);
		ICobolVar varPath = pathHelper.get("varPath");
		CobolVarHelper clazzHelper = new CobolVarHelper("varClazz", COMP_OPT).picX("varClazz", 300);
		ICobolVar varClazz = clazzHelper.get("varClazz");
		varPath.set(path);
		DynamicFile theFileN ;
		if ((theFileN = isInConfig(path)) == null) {
			varClazz.set(getClazz().getName());
		} else {
			varClazz.set(theFileN.getClass().getName());
		}	
		try {
			Factory.call(open_hook, null, new ICobolVar[]{varPath, varClazz});
			if (varClazz.toString().trim().length() != 0 ){
				clazz = Class.forName(varClazz.toString().trim());	
			}else{
				clazz = getClazz();
			}
			pathHook = varPath.toString().trim();
			return clazz;
		} catch (ClassNotFoundException ex) {
			throw new VelteraRuntimeException(5, ""+varClazz.toString().trim()+" ("+ex+")");
		}
 	}
	
	/**
	 * Affects only hook parameters built after the call, so it must precede peerOpen to apply to
	 * that open.
	 */
	public void setCOMP_OPTcp() {
		this.COMP_OPT = 16;
	}
}
