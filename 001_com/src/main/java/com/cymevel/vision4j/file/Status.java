/*
 * Mutable holder of two int error codes, errno and intErrno; both start at zero.
 */
package com.cymevel.vision4j.file;

public class Status {
    private int errno;
    private int intErrno;

    public int getErrno() { return errno; }

    public void setErrno(int errno) { this.errno = errno; }

    public int getIntErrno() { return intErrno; }

    public void setIntErrno(int intErrno) { this.intErrno = intErrno; }
}
