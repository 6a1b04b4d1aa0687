/*
 * Writes messages through a private anonymous java.util.logging logger that sends them only to one
 * file handler, which setFileName replaces each time it is called. setFileName adds the current
 * client thread id or HTTP session id, found through VelteraSystem, to the file name. It then
 * attaches a FileHandler that uses VelteraFormatter. severe, info and warning add call and thread
 * details when the thread flag is set. close detaches and closes the current handler.
 */
package com.veltera.logger;

import com.veltera.as.ClientInfo;
import com.veltera.rts.Factory;
import com.veltera.rts.HTTPSessionInfo;
import com.veltera.rts.VelteraSystem;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Logger implementation for Java 1.4 using java.util.logging api
 */
public class Java14Logger implements com.veltera.logger.Logger {

    /**
     * An anonymous logger is not shared with named loggers, so its level and handlers affect only
     * this instance.
     */
    private java.util.logging.Logger log=java.util.logging.Logger.getAnonymousLogger();
    private String filename;
    private Handler handler;
    private boolean thread;
    
    public Java14Logger(){
    	
    }

    public void setFileName(String name) throws IOException{
        setFileName(name,false);
    }

    public void setFileName(String logFile, boolean append) throws IOException{
    	setFileName(logFile, -1, 1, append);
    }
    public void setFileName(String logFile, int logLen, int count, boolean append) throws IOException{
        // The name is stored before any suffix is added, so getFileName returns the configured
        // name, not the actual file.
        filename=logFile;
        // The previous handler is detached and closed first, so each call leaves at most one
        // handler attached. A null name leaves none.
        if (handler!=null) {
            log.removeHandler(handler);
            handler.close();
        }
        if (logFile!=null){
            log.setLevel(Level.FINEST);
            // Turning off parent handlers stops messages from also reaching the root logger's
            // console handler.
            log.setUseParentHandlers(false);
            ClientInfo info=(ClientInfo)VelteraSystem.get(ClientInfo.class);
            // ClientInfo takes priority over session info. For example, "app.log" with thread id 7
            // becomes "app.log.7".
            if (info!=null){
                logFile+="."+info.getThreadId();
            } else {
            	HTTPSessionInfo sInfo = (HTTPSessionInfo)VelteraSystem.get(HTTPSessionInfo.class);
            	if (sInfo != null){
            		logFile+="." + sInfo.getSessionId();
            	}
            }
        	  // A positive logLen selects a rotating set of count files, each about logLen bytes.
        	  // The -1 passed by the shorter overloads gives a single file without a size limit.
        	  if (logLen > 0){
        		  log.addHandler(handler=new FileHandler(logFile, logLen,count, append));
        	  }
        	  else{
        		  log.addHandler(handler=new FileHandler(logFile, append));
        	  }
        	  handler.setFormatter(new VelteraFormatter());
        }
    }

    public void severe(String msg) {
        // Thread details are added only when the flag is set and every link down to activeCalls is
        // non-null. With size 3 the call is peeked at index 2. With size 1 or less, only the
        // thread id is appended.
        if(thread &&Factory.getd(false)!=null && Factory.getd(false).getTdd()!=null&&Factory.getd(false).getTdd().activeCalls!=null){
            int size = Factory.getd(false).getTdd().activeCalls.size();
            Object call = null;
            if(size >1){
                call =Factory.peekCall(size-1);
            }
            if(call != null){
                log.severe(msg+" ["+call.getClass().getName()+" Thread=" + Factory.getCurrentThreadId()+"]");            	
            }else{
                log.severe(msg+" [Thread=" + Factory.getCurrentThreadId()+"]"); 
            }
        }else
        {
        log.severe(msg);
        }
    }

    /**
     * Uses the same thread-detail logic as severe, at INFO level.
     */
    public void info(String msg) {
    	if(thread &&Factory.getd(false)!=null && Factory.getd(false).getTdd()!=null&&Factory.getd(false).getTdd().activeCalls!=null){
            int size = Factory.getd(false).getTdd().activeCalls.size();
            Object call = null;
            if(size >1){
            	call =Factory.peekCall(size-1);
            }
            if(call != null){
            	log.info(msg+" ["+call.getClass().getName()+" Thread=" + Factory.getCurrentThreadId()+"]");            	
            }else{
            	log.info(msg+" [Thread=" + Factory.getCurrentThreadId()+"]");
            }
    	}else
    	{
      log.info(msg);
    	}
    }

    /**
     * Uses the same thread-detail logic as severe, at WARNING level.
     */
    public void warning(String msg) {
    	if(thread &&Factory.getd(false)!=null && Factory.getd(false).getTdd()!=null&&Factory.getd(false).getTdd().activeCalls!=null){
            int size = Factory.getd(false).getTdd().activeCalls.size();
            Object call = null;
            if(size >1){
            	call =Factory.peekCall(size-1);
            }
            if(call != null){
            	log.warning(msg+" ["+call.getClass().getName()+" Thread=" + Factory.getCurrentThreadId()+"]");            	
            }else{
            	log.warning(msg+" [Thread=" + Factory.getCurrentThreadId()+"]");
            }
    	}else
    	{
    	log.warning(msg);
    	}
    }

    public String getFileName() {
        return filename;
    }

    public void close() {
        if (handler!=null) {
            log.removeHandler(handler);
            handler.close();
        }
    }

	public boolean isShowThreadInfo() {
		return thread;
	}

	public void setShowThreadInfo(boolean showThreadInfo) {
		this.thread = showThreadInfo;
	}
    
}
