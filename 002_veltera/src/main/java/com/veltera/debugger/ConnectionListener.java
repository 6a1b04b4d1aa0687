/*
 * Accepts debugger client connections on a server socket, bound to loopback unless remote use is
 * allowed, and hands the client's streams to Debugger.attach. When another client connects while
 * one is attached, it probes the current connection with a short read timeout and keeps whichever
 * connection is usable. The accept loop runs on a daemon thread started by start. stop sets the
 * stop flag and closes the server either at once or, when a client stays connected, leaves that to
 * endConnection. Methods that touch clientSocket synchronize on this listener.
 */
package com.veltera.debugger;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.rts.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnectionListener implements Runnable {

	private Thread t;
	private int port;
	private boolean remote;
    private volatile boolean stopRun;
	private Socket clientSocket;
	private ServerSocket serverSocket;
    private final Logger log;

	public ConnectionListener(int port, final boolean remote) {
		this.port = port;
		this.remote = remote;
        this.log = LoggerFactory.getCurrLog();
        // The thread is created in the parent of the caller's thread group when that parent
        // exists.
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        if (threadGroup.getParent() != null) {
            threadGroup = threadGroup.getParent();
        }
		t = new Thread(threadGroup, this);
		t.setDaemon(true);
		t.setName(getClass().getName());
	}
	
	public void run() {
        Config.markNoVelteraRuntimeThread();
		try {
			// Backlog of 50; a null address binds all interfaces for remote use.
			serverSocket = new ServerSocket(port, 50, remote ? null : InetAddress.getLoopbackAddress());
			if(remote) {
			    System.err.println("Debugger listening on port " + port + " ...");
			}
            if (log != null) {
                log.info("Execution waiting Debugger connection on port " + port);
            }
			for (;!stopRun;) {
				Socket s = null;
				try {
					// closeServer makes accept throw SocketException, which ends the loop and the
					// thread.
					s = serverSocket.accept();
				} catch (SocketException se) {
				    return;
				}
				try {
				synchronized (this) {
				if(clientSocket == null) {
					//Canale e' comunque libero
					clientSocket = s;
					Debugger.attach(clientSocket.getInputStream(),
                            clientSocket.getOutputStream(), remote);
				} else {
					//Canale in uso verifica se la connessione e' ancora aperta
					synchronized(Debugger.getDebugIn()) {
						int soTimeoutSave = clientSocket.getSoTimeout();
//						Setto nella socket un timeout breve.
						clientSocket.setSoTimeout(100);
						try
						{
							int id = Debugger.getDebugIn().read();
//							id >= 0 : la connessione corrente e' ancora valida, chiudo la nuova
							if(id >= 0) {
								s.close();
							} else {
//							id < 0 : Connessione caduta: ricostruisco il debugger invocando Debugger.attach
								clientSocket.close();
								clientSocket = s;
								Debugger.attach(clientSocket.getInputStream(),
                                        clientSocket.getOutputStream(), remote);
							}
						}
//						Timeout: la connessione corrente e' in stato normale, chiudo la nuova socket.
						catch(SocketTimeoutException ste)
						{
							s.close();
						}
						catch(IOException ioe)
						{
//						Errore di I/O: la socket corrente e' in uno stato invalido,
//						la chiudo e uso la nuova.
							clientSocket.close();
							clientSocket = s;
							Debugger.attach(clientSocket.getInputStream(),
                                    clientSocket.getOutputStream(), remote);
						}
						finally
						{
//						Risetto il timeout salvato.
							clientSocket.setSoTimeout(soTimeoutSave);
						}
					}
				}
				}
				} catch (IOException ioe2) {
					ioe2.printStackTrace();
				}
			}
		} catch (IOException e1) {
			// If the server socket cannot be opened or fails, the listener ends and closes
			// whatever server socket it created.
			e1.printStackTrace();
			if (serverSocket != null) {
				closeServer();
			}
		}
	}
	
	public void start() {
		t.start();
	}
	
	/**
	 * Called when the client goes away; clearing clientSocket lets the next accepted socket attach
	 * directly, and after stop the server is also closed here.
	 */
	public synchronized void endConnection() {
		if(clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
			}
			clientSocket = null;
		}
		if(stopRun) {
			closeServer();
		}
	}
	
	/**
	 * With closeCurrentConnection false and a client attached, the server stays open until
	 * endConnection runs.
	 */
	public synchronized void stop(boolean closeCurrentConnection) {
		stopRun = true;
		if(clientSocket == null) {
			closeServer();
		} else {
			if(closeCurrentConnection) {
				try {
					clientSocket.close();
				} catch (IOException e) {
				}
				closeServer();
			}
		}
	}
	
	private void closeServer() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		System.err.println("Debugger Listener closed");
	}
	
}
