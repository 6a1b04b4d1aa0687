/*
 * PrintStream that splits written bytes into lines and passes each line to an Appender.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.Appender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DebugOutputStream extends PrintStream {
	
	private static final int CR = "\r".getBytes()[0];

	private static final int LF = "\n".getBytes()[0];

	public DebugOutputStream(final Appender a) {
    	super(new OutputStream() {
    		ByteArrayOutputStream line = new ByteArrayOutputStream();
    		// LF ends a line and sends it, decoded with the platform charset; CR and zero bytes
    		// are dropped, so "ab\r\n" gives "ab". Text without a final LF is held back.
    		public void write(int b) throws IOException {
    			if(b == LF) {
    				a.appendLine(new String(line.toByteArray()));
    				line = new ByteArrayOutputStream();
    			} else if(b != 0 && b != CR) {
    				line.write(b);
    			}
   			}
    	});
    }

}
