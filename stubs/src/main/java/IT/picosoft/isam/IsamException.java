/* Stand-in for the ISAM library's IsamException (not available): an ISAM error number and the OS cause. */
package IT.picosoft.isam;

public class IsamException extends Exception {
	private final int iserrno;
	private final Exception iserrio;

	public IsamException(int iserrno) {
		super("isam error " + iserrno);
		this.iserrno = iserrno;
		this.iserrio = null;
	}

	public IsamException(Exception cause) {
		super(cause.getMessage(), cause);
		this.iserrno = 134;
		this.iserrio = cause;
	}

	public int getIserrno() {
		return iserrno;
	}

	public Exception getIserrio() {
		return iserrio;
	}
}
