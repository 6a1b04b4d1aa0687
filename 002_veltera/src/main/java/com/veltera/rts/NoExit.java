package com.veltera.rts;

/**
 * Registered in VelteraSystem (under NoExit.class) to keep STOP RUN from exiting the JVM.
 */
public class NoExit {
}
