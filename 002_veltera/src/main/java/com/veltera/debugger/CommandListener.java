/*
 * Daemon thread that reads serialized debugger commands from a DataInputStream and dispatches
 * them. Each command starts with an int id, which DebuggerConstants.commandClasses maps to a
 * class; an instance of that class then reads its own fields. Raw text is echoed into an internal
 * pipe readable through getInputStream, and suspend and exit are handled at once. Every other
 * command is queued for getDebugCommand, which another thread calls to take commands in arrival
 * order. A failed read ends the loop through cancel, which detaches the debugger and wakes all
 * waiters.
 */
package com.veltera.debugger;

import com.veltera.debugger.commands.DebugCommand;
import com.veltera.debugger.commands.ExitCommand;
import com.veltera.debugger.commands.RawTextCommand;
import com.veltera.debugger.commands.SuspendCommand;
import com.veltera.rts.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;

public class CommandListener extends Thread {
	
	private DataInputStream debuggerInput;
	private PrintStream outputStream;
	private PipedOutputStream ppos;
	private PipedInputStream ppis;
	
	private LinkedList commandQueue;
	/**
	 * Volatile so that a cancel from another thread stops the loop and is seen by waiting
	 * consumers.
	 */
	private volatile boolean go;

    /**
     * Taken from the last exit command and passed to Debugger.unattach when the listener is
     * cancelled.
     */
    private boolean throwStopRunExceptionOnExit;

	public CommandListener(DataInputStream di) {
	    commandQueue = new LinkedList();
	    go = true;
		setDaemon(true);
		this.debuggerInput = di;
		ppos = new PipedOutputStream();
		outputStream = new PrintStream(ppos);
		try {
			ppis = new PipedInputStream(ppos);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setName(getClass().getName());
	}
	
	public boolean isCanceled() {
	    return !go;
	}
	
	public void run() {
        Config.markNoVelteraRuntimeThread();
		while (!isCanceled()) {
		    // The reader waits here while commands are still pending, until a consumer takes one
		    // and calls notify in getDebugCommand, or cancel wakes it.
		    synchronized (commandQueue) {
                if (!commandQueue.isEmpty()) {
                    try {
                        commandQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
			DebugCommand c = acceptCommand();
			if(c!=null) 
		    {
			    if(c instanceof RawTextCommand) {
			        String s = ((RawTextCommand)c).getRawText();
			        outputStream.println(s);
			        outputStream.flush();
			    } else if(c instanceof SuspendCommand) {
					Debugger.suspending();
			    } else if(c instanceof ExitCommand) {
			    	throwStopRunExceptionOnExit = ((ExitCommand)c).isThrowStopRunException();
			    	Debugger.writeResponse(new DebugResponse(0, ""));
			    } else {
			        setCommand(c);
			    }
			} else {
				// A null command means end of stream, an I/O error or an unusable id, so the
				// listener shuts down.
				cancel();
			}
		}
	}
	
    private void setCommand(DebugCommand c) {
        synchronized (commandQueue) {
            commandQueue.addLast(c);
            commandQueue.notify();
        }
    }
	
	public void cancel() {
		Debugger.unattach(throwStopRunExceptionOnExit);
		go = false;
		try {
			ppis.close();
			ppos.close();
		} catch (IOException e) {
		}
        synchronized (commandQueue) {
            commandQueue.notifyAll();
        }
	}
	
    /**
     * If the id lookup yields null, the NullPointerException from newInstance is caught and, like
     * read and instantiation failures, turned into a null result.
     */
    private DebugCommand acceptCommand() {
        DebugCommand c = null;
        try {
            int id = debuggerInput.readInt();
            c = DebuggerConstants.commandClasses.get(id).newInstance();
            c.readExternal(debuggerInput);
        } catch (IOException e) {
            c = null;
        } catch (InstantiationException | NullPointerException e) {
            c = null;
        } catch (IllegalAccessException e) {
            c = null;
        }
        return c;
    }

	public InputStream getInputStream() {
		return ppis;
	}
	
	public DebugCommand getDebugCommand() {
		return getDebugCommand(0);
	}

	/** Waits at most timeout ms (0: no limit) for a command; null when none came or on cancel. */
	public DebugCommand getDebugCommand(long timeout) {
	    DebugCommand Return = null;
        synchronized (commandQueue) {
            // Waits only while the queue is empty and the listener still runs; after cancel, go is
            // false, so an empty queue returns null at once.
            if (commandQueue.isEmpty() && go) {
                try {
                    commandQueue.wait(timeout);
                } catch (InterruptedException e) {
                }
            }
            Return = commandQueue.isEmpty() ? null : 
                (DebugCommand) commandQueue.removeFirst();
            // Wakes the reader in run, which may be waiting for the queue to drain.
            commandQueue.notify();
        }
        return Return;

	}
}
