package com.veltera.rts;

import com.veltera.gui.server.CobolAcceptStack;
import com.veltera.gui.server.CobolRecordAccept;
import com.veltera.gui.server.DisplayWindow;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Threads are running inside monitors.
 * A monitor belongs to a running program (run unit).
 * Monitors are managed by the main monitor.
 * This is an abstract class who needs the method launch, to be implemented by a subclass.
 * The launch method starts the execution of the process and then ends.
 */
abstract public class Monitor 
implements Runnable, Handle
{
	private static class PseudoStaticData {
		private LinkedList messageList = new LinkedList();
		private static PseudoStaticData get() {
			PseudoStaticData result = (PseudoStaticData)VelteraSystem.get(PseudoStaticData.class); 
			if (result == null) {
				VelteraSystem.set(PseudoStaticData.class, result = new PseudoStaticData());
			}
			return result;
		}
	}
	private static class Message {
		
		private int from;
		private int sendafter;
		private Monitor to;
		private LinkedList mesg = new LinkedList();
		
		Message(int from,Monitor to){
			this.from = from;
			this.to = to;
		}
		
		boolean is (int from,Monitor to) {
			return (from==this.from && to==this.to);
		}
		
		boolean isFrom(int from) {
			return from==this.from;
		}
		
		int getSendAfter() {
			return sendafter;
		}
		
		void incrsendafter() {
			sendafter++;
		}
		
		void resetsendafter() {
			sendafter = 0;
		}
		
		Monitor getTo() {
			return to;
		}
		
		int getFrom() {
			return from;
		}
		
		boolean isTo(Monitor to) {
			return to==this.to;
		}
		
		public String toString() {
			return "from=" + from + ",to=" + to + ",size=" + mesg.size() 
					+ ",hash=" + this.hashCode(); 
		}
	}	
	static Message getMessage(int from,Monitor to) {
		LinkedList msgList = PseudoStaticData.get().messageList;
		synchronized(msgList){
			for(Iterator en = msgList.iterator(); en.hasNext(); ){
				final Message found;
				if ( (found = (Message)en.next()).is(from,to))
					return found;
			}
			Message created = new Message(from,to);
			msgList.addLast(created);
			return created;
		}
	}
	private static int getAnyMessage(Monitor to,ICobolVar msg,int[] hndl){
		int result = -1;
		LinkedList msgList = PseudoStaticData.get().messageList;
		synchronized(msgList){
			for(Iterator en = msgList.iterator(); en.hasNext(); ){
				final Message m;
				if ((m = (Message)en.next()).to == to) {
					synchronized (m) {
						if (m.mesg.size()>0) {
							ICobolVar cv = (ICobolVar)m.mesg.removeFirst(); 
							cv.moveTo(msg);
							hndl[0] = m.from;
							result = cv.length();
							break;
						}
					}
				}
			}
		}
		return result;
	}
	static void notifyEnd(Monitor mon){
		LinkedList msgList = PseudoStaticData.get().messageList;
		synchronized(msgList){
			for(Iterator en = msgList.iterator(); en.hasNext(); ){
				final Message msg;
				if ((msg = (Message)en.next()).from==mon.id)
					synchronized (msg) {
						msg.notify();
					}
				else if (msg.to==mon) en.remove();
			}
		}
	}

	/**
	 * the thread executing the process (instance of IsThread).
	 */
	private Thread thread;
	private boolean[] ended = new boolean[1];
	private int id;
	private CobolAcceptStack cas,casdestroy;
	private Monitor parent,lastMonitor;
	private volatile boolean stopped;
	public Object CGEObject;
	private Vector objToFinalize;
	/**
	 * Constructs a monitor object from a dynamic var that will receive the
	 * handle of the system thread.
	 * @param handle the handle variable
	 * @param p the parent of the monitor
	 */
	public Monitor(NumericVar handle,Monitor p) {
		this((INumericVar)handle,p);
	}
	public Monitor(INumericVar handle,Monitor p) {
		Thread ct = Thread.currentThread();
		int tid = ct instanceof IsThread?((IsThread)ct).id:0;
		id = UserHandles.ssetId(this);
		if (handle != null)
			handle.set(id);
		thread = new IsThread(this,tid);
		ThreadName.setName(thread, this);
		Factory.addMonitor(this, thread);
		VelteraSystem.duplicateEnv(thread);
		(parent = p).lastMonitor = this;
		lastMonitor = parent;
	}
	/**
	 * Constructs a monitor object that will be attached to a thread.
	 */
	public Monitor() {
		id = UserHandles.ssetId(this);
		thread = Thread.currentThread();
	}
	/**
	 * The method that launches the monitor. This method should not return until the 
	 * execution is not terminated.
	 */
	abstract public void launch();
	/**
	 * Starts the process.
	 */
	public void start(){
		thread.start();
	}
	/**
	 * Implements the Runnable interface. cobol stop run statements throw the
	 * StopRunException 
	 */
	public void run() {
		try{
			launch();
		} catch (StopRunException sre) {	// Do nothing			
		} catch (ThreadDeath td) {
				// Nothing to do
		} catch (Throwable e) {
			handleError(e);
		} finally {
			setEnded();
			Factory.removeMonitor(this,thread);
			UserHandles.free(id);
			notifyEnd(this);
			VelteraSystem.destroyEnv(thread);
			finalize();
		}
	}
	
	private void setEnded (){
		synchronized (ended) {
			ended[0] = true;
			ended.notifyAll();
		}
		
	}
	
	/**
	 * Waits until the thread is terminated.
	 */
	public void waitFor(){
		synchronized (ended) {
			if (!ended[0]) {
				try {
					ended.wait();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	/**
	 * Method called when an exception (not the StopRunException) is thrown.
	 * @param t the exception
	 */
	protected void handleError(Throwable t){
		ErrorBox.show(t);
	}
	/**
	 * Stops the thread.
	 */
	public void stopThread() {
		stopped = true;
		if (casdestroy != null)
			casdestroy.push(new CobolRecordAccept(25,91,0,(DisplayWindow)null,(short)0,id,true,true));
	}
	/**
	 * This method should be called in loops or frequent points of execution.
	 * BEWARE: if you don't call this method the stopThread method will not have effect!
	 * */
	public void yield() {
		if (thread != null) {
			Thread.yield();
		}
		if (stopped || (thread!=null && thread.isInterrupted()))
			throw new StoppedThreadException();
	}
	public synchronized void finalize(){
		if (objToFinalize != null)
			for (int i=objToFinalize.size()-1;i>=0;--i){
				try {
					((MonitorFinalize)objToFinalize.elementAt(i)).monitorFinalize();
				} catch (Throwable e) {					
				}
			}
		objToFinalize = null;
		if (casdestroy != null)
			casdestroy.push(new CobolRecordAccept(25,91,0,(DisplayWindow)null,(short)0,id,true,true));
		casdestroy = null;
		if (parent != null && parent.lastMonitor == this)
			parent.lastMonitor = null;
		lastMonitor = null;
	}
	public Thread getThread(){
		return thread;
	}
	public Monitor getMainMonitor(){
		return parent==null?this:parent.getMainMonitor();
	}
	public Monitor getLastMonitor(){
		return lastMonitor;
	}
	// sort of handle()
	public int getId(){
		return id;
	}
	public void setCas(CobolAcceptStack c,Monitor currto) {
		cas = c;
		if (cas != null){
			Message current = null;
			int n = 0;
			LinkedList msgList = PseudoStaticData.get().messageList;
			synchronized (msgList) {
				Iterator en = msgList.iterator();
				while (en.hasNext()) {
					current = (Message)en.next();
					synchronized (current) {
						if (current.mesg.size() > 0 && 
							current.isTo(currto) &&
							current.isFrom(id) &&
							 (n=current.getSendAfter()) > 0) {
							for (;n>0;n--) {
								cas.push(new CobolRecordAccept(4,95,0,(DisplayWindow)null,(short)0,
												current.getTo().getId(),true,true));
							}
							current.resetsendafter();
						}
					}
				}
			}
		}
	}
	public void setCasdestroy(CobolAcceptStack c) {
		casdestroy = c;
	}
	public CobolAcceptStack getCasdestroy() {
		return casdestroy;
	}
	public boolean isThread(Thread t) {
		return t.equals(thread);
	}
	public String toString() {
		return "id="+id+",["+thread.toString()+"]";
	}
	/**
	 * sends a message to the specified handle
	 * @param to the monitor handle
	 * @param msg the message
	 */
	public void send(Monitor to, CobolVar msg) {
		this.send(to,(ICobolVar)msg);
	}
	/**
	 * sends a message to the specified handle
	 * @param to the monitor handle
	 * @param msg the message
	 */
	public void send(Monitor to, ICobolVar msg) {
		lastMonitor = to;
		Message m = getMessage(id,to);
		synchronized (m) {
			m.mesg.addLast(msg.intICopy());
			if (cas != null)
				cas.push(new CobolRecordAccept(4,95,0,(DisplayWindow)null,(short)0,
																					to.id,true,true));
			else
				m.incrsendafter();
			m.notify();
		}
	}
	/**
	 * receives a message from any process.
	 * @param msg the place where to store the message
	 * @param handle the handle of the process that sent the message
	 * 
	 * */
	public int receiveAll(CobolVar msg,NumericVar handle) {
		return receiveAll((ICobolVar)msg,(INumericVar)handle);
	}
	/**
	 * receives a message from any process.
	 * @param msg the place where to store the message
	 * @param handle the handle of the process that sent the message
	 * 
	 * */
	public int receiveAll(ICobolVar msg,INumericVar handle) {
		int[] hndl = new int[1];
		int sz = getAnyMessage(this,msg,hndl);
		if (sz < 0)
			throw new ThreadException(99);
		if (handle != null)
			handle.set(hndl[0]);
		return sz;
	}
	
	/**
	 * receives a message from the specified handle.
	 * The thread will wait for the message.
	 * @param from the handle of the sender
	 * @param msg the place where to store the message
	 * @param timeoutMillis a timeout value in milliseconds. If 0 and no message is
	 * 						already in queue, fails immediately.
	 * 						If negative no timeout is applied.
	 * @throws ThreadException timeout or sender ended
	 * @return length of the message
	 */
	public int receive(int from, CobolVar msg, long timeoutMillis)
											 throws ThreadException {
		return receive(from, (ICobolVar)msg, timeoutMillis);
	}
	/**
	 * receives a message from the specified handle.
	 * The thread will wait for the message.
	 * @param from the handle of the sender
	 * @param msg the place where to store the message
	 * @param timeoutMillis a timeout value in milliseconds. If 0 and no message is
	 * 						already in queue, fails immediately.
	 * 						If negative no timeout is applied.
	 * @throws ThreadException timeout or sender ended
	 * @return length of the message
	 */
	public int receive(int from, ICobolVar msg, long timeoutMillis) 
												throws ThreadException {
		Monitor fromMon = Factory.getMonitorById(from);
		lastMonitor = fromMon;
		int result = 0;
		Message m = getMessage(from,this);
		synchronized (m) {
			if (m.mesg.size() == 0) {
				if (fromMon == null || fromMon.ended[0]) {
					throw new ThreadException(10);
				}
				if (timeoutMillis == 0) {
					throw new ThreadException(99);
				}
				try {
					if (timeoutMillis > 0) {
						m.wait(timeoutMillis);
					} else {
						m.wait();
					}
				} catch (InterruptedException ie) {
					throw new StoppedThreadException();
				}
			}
			if (m.mesg.size() == 0) { // wake up not due to msg arrival
				if (fromMon == null || fromMon.ended[0]) {
					throw new ThreadException(-1);
				} else {
					throw new ThreadException(99);
				}
			}
			
			ICobolVar cv = (ICobolVar)m.mesg.removeFirst(); 
			cv.moveTo(msg);
			result = cv.length();
		}
		return result;
	}
	/**
	 * wait the end of the specified monitor.
	 * The thread will wait for the notifyEnd
	 * @param from the handle of the sender
	 * @param timeoutMillis a timeout value in milliseconds. If 0 and no message is
	 * 						already in queue, fails immediately.
	 * 						If negative no timeout is applied.
	 * @throws ThreadException timeout or sender ended
	 * @return length of the first pending message, or 0 if none
	 */
	public int waitEnd(int from, long timeoutMillis) {
		Monitor fromMon = Factory.getMonitorById(from);
		int result = 0;
		Message m = getMessage(from,this);
		synchronized (m) {
			if (m.mesg.size() == 0) {
				if (fromMon == null || fromMon.ended[0]) {
					throw new ThreadException(10);
				}
				if (timeoutMillis == 0) {
					throw new ThreadException(99);
				}
				try {
					if (timeoutMillis > 0) {
						m.wait(timeoutMillis);
						if (m.mesg.size() == 0 && !fromMon.ended[0]) {
							throw new ThreadException(99);
						}
					} else {
						m.wait();
					}
				} catch (InterruptedException ie) {
					throw new StoppedThreadException();
				}
			}
			if (m.mesg.size() > 0) {
				ICobolVar cv = (ICobolVar)m.mesg.getFirst(); 
				result = cv.length();
			}
		}
		return result;
	}

	public void setPriority(int p) {
		thread.setPriority(p);
	}  
	public int type() {
		return 4;
	}
	public void addObjToFinalize(MonitorFinalize o) {
		if (objToFinalize == null) {
			objToFinalize = new Vector();
		}
		objToFinalize.addElement(o);
	}
	public void removeObjToFinalize(MonitorFinalize o) {
		if (objToFinalize != null) {
			objToFinalize.removeElement(o);
		}
	}
}
