/*
 * Stores fixed-size records in a plain OS file, addressed by record number, and gives them
 * sequential, relative and positioned access with optional record locks. A record's byte offset is
 * always (record number − 1) × realRecordSize, and a record whose bytes match delBuffer counts as
 * deleted. Callers must open before any I/O. Reads, writes and starts all move one shared cursor:
 * currRecord, positioned, atBegin and atEnd. Locks taken while reading are kept in allLocks, keyed
 * by byte offset, and a later write or unlock releases them. Each failure goes through mapError,
 * which records errno/errio and makes the public method return 0.
 */
package com.veltera.io;

import IT.picosoft.isam.FLock;
import IT.picosoft.isam.IsamException;
import IT.picosoft.isam.OSFile;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.IOUtil;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class DynamicRelative implements DynamicFile,RuntimeErrorsNumbers,Cloneable {

	/**
	 * Negative internal codes sit apart from the pass-through ISAM codes; getCobErrno turns them
	 * into status 145, 143 and 126.
	 */
	public static final int ERR_BOUNDARY_VIOLATION = -1;
	public static final int ERR_INVSEQDELREW = -2;
	public static final int ERR_NOTPERMITTED = -3;

	protected OSFile theFile;
	protected byte[] locBuffer;
	private byte[] delBuffer;
	/**
	 * The cursor, read through nextRecNum and prevRecNum. A value of 0 or less means there is no
	 * valid position.
	 */
	private long currRecord;
	/**
	 * When true, the next sequential read returns currRecord itself rather than its neighbour;
	 * start and setCurrentRecord set it.
	 */
	protected boolean positioned;
	protected boolean atBegin;
	protected boolean atEnd;
	private int accessMode;
	private FileLock lock;
	protected boolean exclusiveLock;
	protected boolean multipleLock;
	protected boolean readLock;
	private FLock lastLock;
	/**
	 * Maps Long byte offset to FLock, so each offset holds at most one lock entry.
	 */
	protected Hashtable allLocks;
	protected int realRecordSize;
	protected int maxRecordSize;
	protected int minRecordSize;
	private String path = "";
	protected int errno;
	protected Exception errio;
	protected int openMode = 0;
	
	/**
	 * Read once when the class loads. With the default of true, opens of type 2 and 6 add the 128
	 * flag to the open mode.
	 */
	private static boolean outLock;
	private static boolean extLock;

	static {
	  outLock = Config.getProperty(".file.output_lock", true);
    extLock = Config.getProperty(".file.extend_lock", true);
	};
	 
	/**
	 * Retrieves the System-dependent status message for the last veltera operation.
	 *
	 * @return Error string
	 */
	public String getSysErrno() {
		if (errio != null)
			return errio.getMessage();
		
		return "";
	}

	/**
	 * Retrieves the error message for the last veltera operation invoked.
	 * If the last operation ended without errors it returns an empty string.
	 *
	 * @return Error string, if any
	 */
	public String getErrMsg() {
		if (errio != null)
			return errio.getMessage();
		
		return "";
	}

	  /**
	   * Retrieve the exit status equivalent to the last operation performed.
	   * 
	   * @return Cobol exit status code.
	   */
	public int getCobErrno() {
		// Internal negative codes and the listed ISAM codes map to exit statuses; all other values
		// become 134. For example, errno −2 gives 143 and errno 109 gives 134.
		switch (errno) {
		case ERR_NOTPERMITTED:
			return 126;
		case ERR_INVSEQDELREW:
			return 143;
		case ERR_BOUNDARY_VIOLATION:
			return 145;
		case 0:
			return 0;
		case 100:
			return 100;
		case 101:
			return 101;
		case 102:
			return 102;
		case 104:
			return 104;
		case 105:
			return 105;
		case 107:
			return 107;
		case 108:
			return 108;
		case 110:
			return 110;
		case 111:
			return 111;
		case 112:
			return 112;
		case 113:
			return 113;
		case 116:
			return 116;
		case 122:
			return 122;
		case 125:
			return 125;
		case 126:
			return 126;
		case 127:
			return 127;
		case 128:
			return 128;
		case 129:
			return 129;
		case 130:
			return 130;
		case 131:
			return 131;
		case 133:
			return 133;
		default:
			return 134;
		}
	}

	/**
	 * Releases the given record lock
	 * 
	 * @param lck
	 *            the lock to be released
	 */
  private void recordUnlock(FLock lck) throws IsamException {
		lck.l_type = 2;
		theFile.fcntl(6,lastLock);
		allLocks.remove(lck);
	}

	/**
	 * Releases every tracked lock with l_type 2 and then empties the table. It runs when a
	 * non-multiple lock is replaced and when unlock is called.
	 */
	private synchronized void allRecordUnlock ()	throws IsamException {
		for (Enumeration en = allLocks.elements();en.hasMoreElements();) {
			FLock lck = (FLock)en.nextElement();
			lck.l_type = 2;
			theFile.fcntl(6,lck);
		}
		
		allLocks.clear();
	}
	
	/**
	 * Unlocks the given position in the file
	 * 
	 * @param pos
	 *            the position to be unlocked
	 */
	protected synchronized void recordUnlockPos(long pos)
			throws IsamException {
		// The key is the byte offset, the same value recordLockNum used as l_start. For example,
		// record 3 with size 100 is found under 200.
		FLock lck = (FLock)allLocks.get(new Long(pos));
		if (lck != null) {
			lck.l_type = 2;
			theFile.fcntl(6,lck);
			allLocks.remove(new Long(pos));
		}
	}

	/**
	 * Locks the specified-by-number position in the file
	 * 
	 * @param lock
	 *            TRUE if the record is to be locked, FALSE otherwise
	 * @param recNum
	 *            the number of the record to manipulate
	 */
	private synchronized void recordLockNum(boolean lock, long recNum,
			int len) throws IsamException {

		// No per-record lock is taken when the caller did not ask for one, or when the whole file
		// is held under exclusiveLock.
		if (!lock || exclusiveLock) {
			return;
		}

		try {
			FLock lck = new FLock();
			lck.l_whence = 0;
			// Byte offset of the record: record 3 with realRecordSize 100 locks from offset 200
			// for len bytes.
			lck.l_start = (recNum - 1) * realRecordSize;
			lck.l_len = len;

			// A type 0 lock is used for read-locking files and for opens of type 1; every other
			// case uses type 1.
			if (readLock || openMode == 1)
				lck.l_type = 0;
			else
				lck.l_type = 1;

			Long start = new Long(lck.l_start);
			FLock oldlck = (FLock)allLocks.get(start);
			if (oldlck != null) {
				// A lock already held at this offset is replaced only when a type 0 lock becomes
				// type 1 or the new range is longer; otherwise the existing lock is kept as it is.
				if ((oldlck.l_type == 0 && lck.l_type == 1) || 
						(oldlck.l_len < lck.l_len)) {
					allLocks.remove(oldlck);
					theFile.fcntl(6, lck);					
					allLocks.put(start,lck);
				}
			} else {
				// Without the 0x100 multiple-lock bit, a new lock first drops all earlier ones, so
				// at most one record stays locked.
				if (!multipleLock)
					allRecordUnlock();
				theFile.fcntl(6, lck);
				allLocks.put(start,lck);
			}
		} catch (IsamException ex) {
			// Error 113 from the lock call reaches callers as 107.
			if (ex.getIserrno() == 113)
				throw new IsamException(107);
			else
				throw ex;
		}

	}

	/* Sets the locking mode for the file */
	private void setLockType(int lockType) {
		exclusiveLock = false;
		multipleLock = false;
		readLock = false;
		lastLock = null;
		allLocks = new Hashtable();
		// Only the low four bits choose the mode: 1 or 6 gives an exclusive lock, 3 or 5 a read
		// lock, and anything else neither. For example, 0x103 gives readLock plus multipleLock.
		switch (lockType & 0xF) {
		case 1:
		case 6:
			exclusiveLock = true;
			break;
		case 3:
		case 5:
			readLock = true;
			break;
		case 4:
		default:
			readLock = false;
			break;
		}
		if ((lockType & 0x100) != 0)
			multipleLock = true;
	}

	/**
	 * Gets the number of records in the file.
	 * 
	 * @return the number of records
	 */
	public long getNumRecords() {
		long result = 0;
		if (theFile != null) {
			try {
				// Integer division drops any trailing partial record: 250 bytes with size 100
				// gives 2. A missing file or a failed length call gives 0.
				result = theFile.length() / realRecordSize;
			} catch (IsamException ex) {
			}
		}
		return result;
	}

	/**
	 * Gets the number of keys in the file.
	 * 
	 * @return the number of keys
	 */
	public int getNumKeys() {
		return 0;
	}

	/**
	 * Gets the maximum record size for the file.
	 * 
	 * @return the record size
	 */
	public int getMaxRecordSize() {
		return maxRecordSize;
	}

	/**
	 * Gets the minimum record size for the file.
	 * 
	 * @return the record size
	 */
	public int getMinRecordSize() {
		return minRecordSize;
	}
	/**
	 * Gets the specified-by-number key of the file.
	 * 
	 * @param num
	 *            the key number
	 * @return the key description
	 */
	public KeyDescription getKey(int num) {
		KeyDescription result = null;
		// Only key 0 exists. Any other number sets errno 102 and returns null.
		if (num == 0) {
			result = new KeyDescription(0,false);
		} else {
			this.mapError(new IsamException(102));
		}
		return result;
	}
	
	/**
	 * Gets the sequence table of the file
	 * 
	 * @return the sequence table;
	 */
	public byte[] getSequence() {
		return null;
	}
	
	/**
	 * Always returns 0, so `return mapError(...)` doubles as the failure result of the public
	 * methods.
	 */
	protected int mapError(IsamException ex) {
		errno = ex.getIserrno();
		errio = ex.getIserrio();
		return 0;
	}
	
	protected boolean isDeleted(byte []buf) {
		// Compares only buf.length bytes against delBuffer, so buf must not be longer than
		// delBuffer.
		return IOUtil.equals(buf,0, delBuffer,0,buf.length);
	}
	
	public int build(String path,
			String comment, int blockingFactor,
			int preAllocate, int extensionFactor,
			int compressionsFactor, int ecryptionFlag,
			int maxRecordSize, int minRecordSize, 
			KeyDescription key[], byte sequence[], boolean assignExt) {

		// Only path and assignExt are used; the sizing, key and sequence arguments have no effect
		// here.
		if (assignExt)
		  path = BaseFile.expandFileName(path);
		int result;
		OSFile file = new OSFile();
		lock = null;
		boolean opened = false;
		try {
			// A probe open with flag 1 plus a FileLock. If either fails with any error other than
			// 130, build stops with that error; the lock and handle are released in finally before
			// the file is recreated.
			try {
				file.open(path,1);
				opened = true;
				lock = new FileLock(path, file, true, false);
			} catch (IsamException ex) {
				// a missing file is simply created below
				if (ex.getIserrno() != 130) {
					return mapError(ex);
				}
			}
		} finally {
	    try {
	      if (lock != null) {
	        lock.finalize();
	        lock = null;
	      }
	      if (opened)
			    file.close();
	    } catch (IsamException ex) {
	    }
		}

		try {
			// Opening with flag 577 and closing at once leaves the file at path empty. Returns 1,
			// or 0 with errno set.
			file.open(path,577);
			file.close();
			result = 1;
		} catch (IsamException ex) {
			result = mapError(ex);
		}
		return result;
	}

	/**
	 * Returns a plain OSFile and ignores xLock; subclasses can override it to supply a different
	 * file object.
	 */
	protected OSFile getOSFile(boolean xLock) {
		return new OSFile();
	}
	
	public int open(String path, int openType, int lockType, KeyDescription[] k, 
			int maxRec, int minRec, int nKeys, int CC, boolean optional, boolean assignExt) {

		if (assignExt)
		  path = BaseFile.expandFileName(path);
		int result;

		this.accessMode = CC;
		
		// Every record takes maxRec bytes on disk, whatever minRec is, so offsets stay fixed.
		realRecordSize = maxRec;
		maxRecordSize = maxRec;
		minRecordSize = minRec;
		locBuffer = new byte[maxRecordSize];
		delBuffer = new byte[maxRecordSize];
		
	  setLockType(lockType);
		theFile = getOSFile(exclusiveLock);
		try {
			int mode = 0;
				
			// The 128 flag is added for type 2 when outLock is set, for type 6 when extLock is
			// set, and whenever an exclusive lock was requested.
			if (openType == 2 && outLock)
			  mode = 128;
			else if (openType == 6 && extLock)
				mode = 128;
			else if (exclusiveLock)
			  mode = 128;
			
			switch (openType) {
			case 1:
				theFile.open(path,mode | 0);
				if (exclusiveLock)
					readLock = true;
				break;
			case 2:
				theFile.open(path,mode | 1);
				// A type 2 open becomes exclusive unless a read lock was requested, which turns
				// off per-record locking.
				if (!readLock)
					exclusiveLock = true;
				break;
			case 3:
			case 6:
				theFile.open(path,mode | 2);
				break;
			default:
				// This exception is not an IsamException, so it goes up to the caller instead of
				// becoming an errno.
				throw new VelteraRuntimeException(3,new IllegalArgumentException("OPEN").toString());
			}
			openMode  = openType;
			try {
				// If the file lock cannot be taken, the handle is closed and the error continues
				// to the outer catch, which clears theFile.
				lock = new FileLock(path, theFile, exclusiveLock, readLock);
			} catch (IsamException ex) {
				theFile.close();
				throw ex;
			}
			// Starts at the beginning, so the first next() reads record 1.
			currRecord = 1;
			positioned = true;
			atBegin = true;
			atEnd = false;
			result = 1;
			this.path = path;
		} catch (IsamException ex) {
			theFile = null;
			result = mapError(ex);
		}
		return result;
	}

	/**
	 * Sets the current position to a specified-by-number record. The position
	 * is not checked.
	 * 
	 * @param nRec
	 *            the position
	 */
	public void setCurrentRecord(long nRec) {
		// The number is not checked. read, start, rewrite and delete take their target from this
		// cursor, so callers set it here first.
		currRecord = nRec;
		positioned = true;
		atEnd = false;
		atBegin = false;
	}

	public String getDescription() {
		return path;
	}

	public int close() {
		int result;
		if (theFile != null) {
			try {
			  // The file lock is released before the handle closes. Clearing openMode makes isOpen
			  // false.
			  lock.finalize();
				theFile.close();
				result = 1;
				theFile = null;  // set to null, so that subsequent call to close does nothing.
				openMode = 0;
				path = "";
			} catch (IsamException ex) {
				result = mapError(ex);
			}
		} else {
			result = 1;
		}
		return result;
	}
	
	public boolean isOpen() {
	  return openMode != 0;
	}
	
	protected long nextRecNum() {
		// Gives the record a forward read uses: 1 at the beginning, 0 when there is no position,
		// currRecord after a start, otherwise the record after currRecord.
		if (atBegin)
			return 1;
		else if (currRecord <= 0)
			return 0;
		else if (positioned)
			return currRecord;
		else
			return currRecord + 1;
	}

	private long prevRecNum() {
		// The backward version of nextRecNum: at the end it gives the last whole record, after a
		// read it gives currRecord − 1.
		if (atEnd)
			return getNumRecords();
		else if (currRecord <= 0)
			return 0;
		else if (positioned)
			return currRecord;
		else
			return currRecord - 1;
	}

	/**
	 * Gets the current file position.
	 * 
	 * @return the current position
	 */
	public long getCurrentRecord() {
		// Returns 0 at either boundary, so rewrite and delete refuse to work there.
		return atBegin || atEnd ? 0 : currRecord;
	}

	
	public long write(byte[] b, int off, int len, boolean lock) {
		errno = 0;
		if (len > maxRecordSize)
			len = maxRecordSize;
		try {
			long recNum;
			if (openMode == 6) {
				// In mode 6 the write goes after the file's last record, rounding up any partial
				// tail. With size 100: length 250 gives (349/100)+1 = 4 at offset 300, and length
				// 0 gives record 1 at offset 0.
				recNum = (theFile.length() + realRecordSize - 1)/realRecordSize + 1;
				theFile.seek((recNum-1) * realRecordSize);
				theFile.write(b,off,len);
			} else {
				recNum = nextRecNum();
				if (recNum < 1) {
					errno = ERR_INVSEQDELREW;
					return 0;
				}
				long pos = (recNum-1) * realRecordSize;
				theFile.seek(pos);
				int rc = theFile.read(locBuffer); 
				// The slot can be written only past end of file (rc < 0) or when it holds a
				// deleted record; a live record gives error 100.
				if (rc >= 0 && !Arrays.equals(delBuffer,locBuffer))
					return mapError(new IsamException(100));
				theFile.seek(pos);
				theFile.write(b,off,len);
				// Writing ends any per-record lock at that offset.
				if (!exclusiveLock)
					recordUnlockPos(pos);
			}
			currRecord = recNum;
			positioned = false;
			atEnd = false;
			atBegin = false;
		} catch (IsamException ex) {
			return mapError(ex);
		}
		return 1;
	}


	public long rewrite(byte[] b, int off, int len, boolean lock) {	
		errno = 0;
		if (len > maxRecordSize)
			len = maxRecordSize;
		try {
			long recNum = getCurrentRecord();
			if (recNum < 1) {
				errno = ERR_INVSEQDELREW;
				return 0;
			}
			long pos = (recNum-1) * realRecordSize;
			theFile.seek(pos);
			int rc = theFile.read(locBuffer);
			// rewrite needs a live record already in the slot: end of file or a deleted record
			// gives error 111.
			if (rc < 0 || Arrays.equals(delBuffer,locBuffer))
				return mapError(new IsamException(111));
			theFile.seek(pos);
			theFile.write(b,off,len);
			if (!exclusiveLock)
				recordUnlockPos(pos);
			currRecord = recNum;
			positioned = false;
			atEnd = false;
			atBegin = false;
		} catch (IsamException ex) {
			return mapError(ex);
		}
		return 1;		
	}

	public long delete(byte[] b, int off) {
		try {
			long recNum = getCurrentRecord();
			if (recNum < 1) {
				errno = ERR_INVSEQDELREW;
				return 0;
			}
	
			long pos = (recNum-1) * realRecordSize;
			theFile.seek(pos);
			int rc = theFile.read(locBuffer);
			if (rc < 0 || Arrays.equals(delBuffer,locBuffer))
				return mapError(new IsamException(111));
			theFile.seek(pos);
			// Deletion fills the slot with delBuffer, maxRecordSize bytes, which isDeleted
			// recognises later.
			theFile.write(delBuffer);
			currRecord = recNum;
			positioned = false;
			atEnd = false;
			atBegin = false;
		} catch (IsamException ex) {
			return mapError(ex);
		}
		return 1;
	}

	private int myNext(byte []b,int off, int len, long nRec) throws IsamException {
		long pos;
		// Record numbers below 1 are treated as 1. The file pointer moves ahead with each read, so
		// deleted records are skipped without a new seek, and currRecord follows the record that
		// was read.
		currRecord = nRec < 1 ? 1 : nRec;
		int rc;
		pos = (currRecord-1) * realRecordSize;
		theFile.seek(pos);
		do { 
			rc = theFile.read(locBuffer); 
			if (rc > 0) {
				if (!isDeleted(locBuffer)) {
					// Copies len bytes, so len must not exceed the bytes in locBuffer.
					System.arraycopy(locBuffer,0,b,off,len);
					return rc;
				}
				pos = currRecord * realRecordSize;
				currRecord++;
			}
		} while (rc > 0);
		return rc;
	}
	
	private int myPrev(byte []b,int off, int len, long nRec) throws IsamException {
		long pos;
		int rc = 0;
		currRecord = nRec;
		// Walks backward one record at a time, seeking each time, until it finds a record not
		// marked deleted. If none is found it returns 0 and leaves currRecord at 1.
		while (currRecord > 0) {
			pos = (currRecord-1) * realRecordSize;
			theFile.seek(pos);
			rc = theFile.read(locBuffer);
			if (!isDeleted(locBuffer)) {
				System.arraycopy(locBuffer,0,b,off,len);
				break;
			}
			rc = 0;
			currRecord--;
		}
		if (currRecord == 0)
			currRecord = 1;
		return rc;
	}

	public long next(byte[] b, int off, int lock) {
		int len = b.length - off;
		errno = 0;
		if (len > maxRecordSize)
			len = maxRecordSize;

		if (theFile == null)
			return mapError(new IsamException(110));

		// At end of file or with no position, next fails with 112. Reaching the end sets atEnd and
		// returns 110, and later calls keep failing until the cursor is moved.
		if (currRecord > 0 && !atEnd) {
			int result;
			try {
				result = myNext(b,off,len,nextRecNum());
				if (result <= 0 ) {
					atBegin = false;
					atEnd = true;
					positioned = false;
					return mapError(new IsamException(110));
				}
				// The lock covers the record that was actually returned, after any deleted records
				// were skipped.
				recordLockNum(lock > 0, currRecord,len);
				positioned = false;
				atEnd = false;
				atBegin = false;
			} catch (IsamException ex) {
				// After an I/O error the position is cleared, so later sequential reads fail until
				// start or setCurrentRecord sets it again.
				currRecord = 0;
				positioned = false;
				atEnd = false;
				atBegin = false;
				return mapError(ex);
			}
			return result;
		}
		return mapError(new IsamException(112));
	}

	public long previous(byte[] b, int off, int lock) {
		int len = b.length - off;
		errno = 0;
		if (len > maxRecordSize)
			len = maxRecordSize;

		if (theFile == null)
			return mapError(new IsamException(110));

		if (currRecord > 0 && !atBegin) {
			int result;
			try {
				result = myPrev(b,off,len,prevRecNum());
				if (result <= 0) {
					atBegin = true;
					atEnd = false;
					positioned = false;
					return mapError(new IsamException(110));
				}
				recordLockNum(lock > 0, currRecord,len);
				positioned = false;
				atEnd = false;
				atBegin = false;
			} catch (IsamException ex) {
				currRecord = 0;
				positioned = false;
				atEnd = false;
				atBegin = false;
				return mapError(ex);
			}
			return result;
		}
		return mapError(new IsamException(112));
	}

	private long read(byte[] b, int off, int lock) {
		int len = b.length - off;
		errno = 0;
		if (len > maxRecordSize)
			len = maxRecordSize;

		if (theFile == null)
			return mapError(new IsamException(111));

		int result;
		try {
			long recNum = nextRecNum();						
			// The position is cleared before the attempt, so a failed read leaves no current
			// record. It is restored only on success.
			currRecord = 0;
			positioned = false;
			atEnd = false;
			atBegin = false;
			if (recNum < 1 )
				return mapError(new IsamException(111));
			long pos = (recNum-1) * realRecordSize;
			theFile.seek(pos);
			result = theFile.read(locBuffer);
			// The lock is taken before the deleted check, so a deleted slot can still end up
			// locked.
			recordLockNum(lock > 0, recNum, len);
			if (result < 0 || isDeleted(locBuffer))
				return mapError(new IsamException(111));
			System.arraycopy(locBuffer,0,b,off,len);
			currRecord = recNum;
		} catch (IsamException ex) {
			return mapError(ex);
		}
		return result;
	}

	public long read(byte[] b, int off, int keyNum, int lock) {
		return read(b,off,lock);
	}
	
	public long read(byte[] b, int off, KeyDescription k, int lock) {
		return read(b,off,lock);
	}

	private long start(byte[] b, int off, int keyLen, int mode) {
    int rc = 0;
		// The record number comes from the cursor (nextRecNum), not from b. b only limits how many
		// bytes are compared.
		int len = b != null ? b.length - off : maxRecordSize;
		
		if (len > maxRecordSize)
			len = maxRecordSize;

		if (theFile == null)
			return mapError(new IsamException(111));

		try {
			long recNum = nextRecNum();
			currRecord = 0;
			positioned = false;
			atEnd = false;
			atBegin = false;

			long lastRecord = theFile.length() / realRecordSize;
			// Mode 0 goes to record 1 and mode 1 to the last whole record. With no position, mode
			// 6 is set to 0 so its increment lands on 1, and mode 7 is set to 1.
			if (mode == 0)
				recNum = 1;
			else if (mode == 1)
				recNum = lastRecord;
			if (recNum < 1) {
				if (mode == 6) 
					recNum = 0;
				else if (mode == 7)
					recNum = 1;
				else
					return mapError(new IsamException(111));
			}

			switch (mode) {
			case 0:
				break;
			case 1:
				break;
			case 5:
				// Mode 5 needs exactly this record to exist and be live.
				if (recNum < 1 || recNum > lastRecord)
					return mapError(new IsamException(111));
				else {
					long pos = (recNum-1) * realRecordSize;
					theFile.seek(pos);
					int result = theFile.read(locBuffer);
					if (result < 0 || isDeleted(locBuffer))
						return mapError(new IsamException(111));
				}
				break;
			case 6:
				recNum++;
				//$FALL-THROUGH$
			case 7:
				// Modes 6 and 7 scan forward for a live record. For example, mode 6 at record 4
				// checks 5, 6, … and fails with 111 if the scan reaches end of file.
				if (recNum > lastRecord)
					return mapError(new IsamException(111));
				else {
					if (recNum < 1) {
						recNum = 1;
					}
					rc = myNext(locBuffer,0,len,recNum);
					if (rc <= 0)
						return mapError(new IsamException(111));
				}  
				break;
			case 8:
				recNum--;
				//$FALL-THROUGH$
			case 9:
				// Modes 8 and 9 scan backward. A number past the end is clamped, so mode 9 at 10
				// with 3 records starts the scan at record 3.
				if (recNum < 1)
					return mapError(new IsamException(111));
				if (recNum > lastRecord)
					recNum = lastRecord;
				rc = myPrev(locBuffer,0,len,recNum);		
				if (rc <= 0)
					return mapError(new IsamException(111));
				break;			 
			}
			currRecord = recNum;
			if (recNum < 1)
				return mapError(new IsamException(111));
			// positioned makes the following next or read return this record instead of moving
			// past it.
			positioned = true;
		} catch (IsamException ex) {
			return mapError(ex);
		}
		return 1;
	}
	
	public long start(byte[] b, int off, int kNum, int keyLen, int mode) {
		return start(b,off,keyLen,mode);	
	}
	
	public long start(byte b[], int off, KeyDescription key, int keyLen, int mode) {
		return start(b,off,keyLen,mode);
	}
	
	/**
	 * Unlocks all still locked records group.
	 * 
	 * @return 1 on success
	 */
	public int unlock() {
		try {
			allRecordUnlock();
		} catch (IsamException ex) {
			return mapError(ex);
		}
		return 1;
	}
	
	/**
	 * Does nothing for this file type.
	 * 
	 * @param allFiles
	 *            if true it means to synchronize all the files
	 */
	public void sync(int allFiles) {
	}
	
  public int remove(String name) {
    try {
      OSFile.unlink(name);
      return 1;
    } catch (IsamException ex) {
      return mapError(ex);
    }
  }

  public int rename(String orig, String dest) {
    try {
      OSFile.rename(orig,dest);
      return 1;
    } catch (IsamException ex) {
      return mapError(ex);
    }
  }

	/**
	 * Transactions are not supported: begin, commit, rollback and recover do nothing and report
	 * success.
	 */
	public int begin() {
		return 1;
	}

	public int commit(int ctxId) {
		return 1;
	}

	public int rollback() {
		return 1;
	}

	public int recover() {
		return 1;
	}
	
	public String getVersion() {
	  return "$Id: DynamicRelative.java 36328 2023-06-15 17:34:43Z user_01 $";
	}
	
	public boolean isKeySelectedByNum() {
		return false;
	}
	
  /**
   * Closes the file if it is still open. A second close does nothing because theFile is already
   * null.
   */
  public void finalize() {
    close();
  }
}
