/* Stand-in for the ISAM library's FLock (not available): a POSIX fcntl lock record. */
package IT.picosoft.isam;

public class FLock {
	/** 0 read (shared), 1 write (exclusive), 2 unlock */
	public int l_type;
	public int l_whence;
	public long l_start;
	/** 0 = up to the end of the file */
	public long l_len;
}
