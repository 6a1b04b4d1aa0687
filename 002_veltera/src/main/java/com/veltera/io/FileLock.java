package com.veltera.io;

import IT.picosoft.isam.FLock;
import IT.picosoft.isam.IsamException;
import IT.picosoft.isam.OSFile;

import com.veltera.rts.Config;
import com.veltera.rts.VelteraSystem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** This class defines advisory locks on files.
 * A lock can be defined either as exclusive
 * lock or as a shared lock. A file can have many shared locks
 * or only one exclusive lock.
 * In AS mode the locks are also tracked within the current JVM,
 * so that a file locked exclusively cannot be locked again and a
 * file with shared locks cannot be locked exclusively.
 */
public class FileLock {
  
  private static final boolean OPEN_CHECK = 
    Config.getProperty(".file.open_check",false); 
  
  /** The lock position in the file if OPEN_CHECK property is set */
  private static final long OPEN_LOCK_POS = System.getProperty("java.version").
   compareTo("1.5")>=0 ? 9223372036854775806L : 2147483646L;

  /** Set when VelteraSystem reports AS mode */  
  private static final boolean isAS = VelteraSystem.isAS();
  /** Keeps a map of opened files, if running in AS env.*/
  private static final HashMap openFiles = isAS ? new HashMap() : null; 
  /** Marker stored for an exclusively locked file; shared locks store a one-element reader count */
  private static final int[] LOCK_EXCL = new int[] {-1};
  
  private String filePath;
  private final boolean exclusiveLock;
  private final OSFile file;
  
  /** Obtains an exclusive or shared lock on the file.
   * @param filePath the file path, in AS mode, the file gets canonicalized
   * @param file the file object to lock
   * @param exLock true for an exclusive lock
   * @param read if an exclusive lock, a lock for the read procedures
   * @throws IsamException
   */
  public FileLock(String filePath,final OSFile file, final boolean exLock, final boolean read) 
  	throws IsamException {
    this.file = file;
    exclusiveLock = exLock;
    if (exclusiveLock) {
      FLock lck = new FLock();
      lck.l_whence = 0;
      lck.l_start = 0;
      lck.l_len = 0;
      if (read) 
        lck.l_type = 0;
      else
        lck.l_type = 1;
      if (isAS) {
        try {
          filePath = new File(filePath).getCanonicalPath();
        } catch (IOException e) {
          throw new IsamException(e);
        }
        synchronized (openFiles) {
          if (openFiles.get(filePath)!=null)
            throw new IsamException(113);
      	  
          openFiles.put(filePath,LOCK_EXCL);
          try {
            file.fcntl(6,lck);
          } catch (IsamException e) {
            openFiles.remove(filePath);
            throw e;
          }
        }
      } else
        file.fcntl(6,lck);
    } else {
      if (isAS) {
        try {
          filePath = new File(filePath).getCanonicalPath();
        } catch (IOException e) {
          throw new IsamException(e);
        }
        synchronized (openFiles) {
          int[] nLocks = (int[])openFiles.get(filePath);
          if (nLocks==null) 
            openFiles.put(filePath,new int[] {1});
          else if (nLocks==LOCK_EXCL) {
            throw new IsamException(113);
          } else
            nLocks[0]++;
        }
      } else if (OPEN_CHECK) {
        FLock lck = new FLock();
        lck.l_whence = 0;
        lck.l_start = OPEN_LOCK_POS;
        lck.l_len = 1;
        lck.l_type = 0;
        file.fcntl(6,lck);
      }
    }
    this.filePath = filePath;
  }
  
  @Override
  public void finalize() {
    if (filePath!=null) {
      if (exclusiveLock) {
        FLock lck = new FLock();
        lck.l_whence = 0;
        lck.l_type = 2;
        if (isAS)
          synchronized (openFiles) {
            openFiles.remove(filePath);
          }
        lck.l_start = 0;
        lck.l_len = 0;
        try {
          file.fcntl(6,lck);
        } catch (IsamException e) {}
      } else {
        if (isAS) {
          synchronized (openFiles) {
            int[] nLocks = (int[])openFiles.get(filePath);
            if (nLocks!=null && --nLocks[0]==0) {
              openFiles.remove(filePath);
            }
          }
        } else if (OPEN_CHECK) {
          FLock lck = new FLock();
          lck.l_whence = 0;
          lck.l_type = 2;
          lck.l_start = OPEN_LOCK_POS;
          lck.l_len = 1;
          try {
            file.fcntl(6,lck);
          } catch (IsamException e) {}
        }
      }
      filePath = null;
    }
  }
}
