/*
 * Declares what compiled programs call on a COBOL file: open and close, key and option set-up, the
 * record verbs, and status queries. The three string tables turn numeric open, lock and START
 * codes into their COBOL words by index.
 */
package com.veltera.io;

import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

/** A COBOL file as compiled programs see it: set-up calls, the verbs and the status. */
public interface CobolFile {
	/** OPEN modes by openType: 1 INPUT, 2 OUTPUT, 3 I-O, 6 EXTEND */
	String[] OPEN = {"", "INPUT", "OUTPUT", "I-O", "", "", "EXTEND"};
	/** Lock modes by lockType &amp; 7: 1 and 6 exclusive, 3 and 5 shared */
	String[] LOCK = {"NONE", "EXCLUSIVE", "NONE", "READ", "NONE", "READ", "EXCLUSIVE", "NONE"};
	/** START conditions by type */
	String[] START = {"FIRST", "LAST", "", "", "", "=", ">", ">=", "<", "<="};

	/**
	 * In the OPEN table, openType is the index, so 3 gives I-O and 4 or 5 give an empty word. In
	 * the LOCK table the index is lockType & 7, so a lockType of 0x105 gives 5, which is READ.
	 */
	void open(CobolVar path, int openType, int lockType);
	void open(ICobolVar path, int openType, int lockType);
	void close();
	void close(int opts);
	void closeReel();
	/**
	 * The CobolFile that these set-up calls return lets further set-up calls be chained onto them.
	 */
	CobolFile key(CobolVar[] key, boolean dup);
	CobolFile key(ICobolVar[] key, boolean dup);
	void keyReset();
	CobolFile relativeKey(NumericVar key);
	CobolFile relativeKey(INumericVar key);
	CobolFile collatingSequence(byte[] cs);
	CobolFile setCodeSet(byte[] cs);
	CobolFile setAssignExt(boolean b);
	void setCompressionFactor(int cf);
	CobolFile setLinage(CobolVar linage);
	CobolFile setLinage(ICobolVar linage);
	CobolFile setLinage(CobolVar linage, CobolVar footing, CobolVar top, CobolVar bottom);
	CobolFile setLinage(ICobolVar linage, ICobolVar footing, ICobolVar top, ICobolVar bottom);
	NumericVar getLinageCounter();
	int linageCounter();
	boolean write(boolean lock, int len);
	boolean write(boolean lock, int len, int opts);
	boolean writeAdvancing(int type, int lines, boolean lock, int len, int opts);
	boolean advance(int nLines, int opts);
	boolean page(int opts);
	void rewrite(boolean lock, int len);
	void delete();
	int readNext(boolean lock, CobolVar into);
	int readNext(boolean lock, ICobolVar into);
	int readNext(int lock, ICobolVar into);
	int readPrev(boolean lock, CobolVar into);
	int readPrev(boolean lock, ICobolVar into);
	int readPrev(int lock, ICobolVar into);
	int readKey(CobolVar[] key, boolean lock, CobolVar into);
	int readKey(ICobolVar[] key, boolean lock, ICobolVar into);
	int readKey(ICobolVar[] key, int lock, ICobolVar into);
	/**
	 * In the START table, type is the index: 0 FIRST, 1 LAST, and 5 to 9 give =, >, >=, < and <=.
	 * Indexes 2 to 4 have no word.
	 */
	void start(CobolVar[] key, int type, int keyLen);
	void start(ICobolVar[] key, int type, int keyLen);
	void like(ICobolVar[] key, ICobolVar regex, int flags);
	void like(ICobolVar[] key, ICobolVar regex, int flags, int approx);
	void unlock();
	void deleteFile(CobolVar path);
	void deleteFile(ICobolVar path);
	boolean isOpen();
	int getOpenMode();
	String getLogicName();
	String getFileStatus();
	String getExtendedStatus();
	String getStatusMessage();
	CobolIOException getLastException();
}
