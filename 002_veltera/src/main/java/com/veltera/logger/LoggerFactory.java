package com.veltera.logger;

import com.veltera.rts.Config;
import com.veltera.rts.Finalizable;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.VelteraSystem;
import com.veltera.rts.Version;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Log Factory. This class return an instance of Logger interface that has to be used to log trace.
 * <p>This class start a trace on the file specified in the configuration
 * parameter "logfile", and the content of the trace depends on the value of the 
 * "tracelevel" config parameter.
 * </p>
 * <b>Example:</b>
 * <pre>
 * Logger l=LoggerFactory.get(cf,LoggerFactory.TR_IO);
 * if (l!=null){
 *   l.info("log some event");  
 * }
 * </pre>
 * <p>The "logclass" config option specify the java classe name that is the implementation 
 * of the logger interface and must have a constructor without parametrs.</p>
 * <p>If the class declared by this config option is not a valid implementation of the
 * {@link Logger} interface an VelteraRuntimeException is thrown.
 */

public class LoggerFactory implements com.veltera.rts.Finalizable{

    /**
     * No trace
     */
    public static final int TR_NONE=0x0000;
    /**
     * Show the JVM paramters
     */
    public static final int TR_ENV=0x0001;
    /**
     * Trace all the CALL
     */
    public static final int TR_C_STACK=0x0002;
    /**
     * Trace all the PERFORM
     */
    public static final int TR_P_STACK=0x0004;
    /**
     * Trace all the IO statement
     */
    public static final int TR_IO=0x0008;
    /**
     * Trace all applied keys
     */
    public static final int TR_IO_KEY=0x0010;
    /**
     * Trace all the records reads and writes with the values ​​of disc
     */
    public static final int TR_IO_RECORD=0x0020;
    /**
     * Trace all the runtime problems that occur during the generation of the communication between client and server 
     */
    public static final int TR_TC_PROBLEMS=0x0040;
    /**
     * Tracking all commands issued by the client to call the server 
     */
    public static final int TR_TC_RPC_CALL=0x0080;
    /**
     * Information about runtime for ESQL. E.g., The content of bind variables 
     */
    public static final int TR_ESQL=0x0100;
    /**
     * Trace all GUI events 
     */
    public static final int TR_GUI=0x0200;
    /**
     * Trace the invocation of external modules 
     */
    public static final int TR_LIB_STACK=0x0400;
    /**
     * Trace for debugging the Runtime System 
     * Developer only
     */
    public static final int TR_DEVELOPERS=0x0800;
    
    private int logLen;
    private int count = 1;
    private boolean append;
	
	private PropertyChangeSupport changeListeners;
    
    private Set<String> logFiles=new HashSet<String>();
    private Logger logger;
    private boolean firstTime=true;
    private int traceLevel=0;

    public void myFinalize(){
    	intCloseLog();
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    public void finalize() {
    	intCloseLog();
	}
    
    /**
     * Private close method
     */
    private void intCloseLog(){
    	if (logger!=null) {
            logger.close();
            logger=null;
        }
    }
    
    /**
     * Add a java.beans.PropertyChangeListener to this object logger.
     * @param l The listener to add
     * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public static void addPropertyChangeListener(PropertyChangeListener l) {
    	if (l == null) {
    		return;
    	}
    	LoggerFactory lf = get();
    	synchronized (lf) {
    		if (lf.changeListeners == null) {
    			lf.changeListeners = new PropertyChangeSupport(lf);
    		}
    		lf.changeListeners.addPropertyChangeListener(l);
    	}
    }
    
    /**
     * Remove the specified PropertyChangeListener
     * @param l the listener to remove
     * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public static void removePropertyChangeListener(PropertyChangeListener l) {
    	if (l == null) {
    		return;
    	}
    	LoggerFactory lf = get();
    	if (lf.changeListeners != null) {
    		synchronized (lf) {
    			lf.changeListeners.removePropertyChangeListener(l);
    		}
    	}
    }
    
    private static LoggerFactory get(){
    	LoggerFactory instance=(LoggerFactory)VelteraSystem.get(LoggerFactory.class);
    	if (instance==null){
    		VelteraSystem.set(LoggerFactory.class,instance=new LoggerFactory());
    	}
    	return instance;
    }
    
    private static void createLogger(Config cf, LoggerFactory lf) {
        createLogger(cf, lf, cf==null ? Config.getProperty(".tracelevel",0) : Config.getProperty(cf,".tracelevel",0), null);
    }

    /** Creates the logger of the given trace level (none for 0), on file (null: the one of the settings). */
    private static void createLogger(Config cf, LoggerFactory lf, int level, String file) {
        lf.traceLevel=level;
        if (lf.traceLevel!=0){
            String logClass,logFile;
            String name = Config.getPrefix();
            int l = 0;
            if (name != null  && (l=name.length()) > 0) {
            	if (name.charAt(l-1) == '.') {
            		name = name.substring(0,l-1);
            	}
            } else {
            	name = "";
            }
            boolean showThreadInfo;
            if (cf==null){
                logClass=Config.getProperty(".logclass","com.veltera.logger.Java14Logger");
                logFile=file!=null ? file : Config.getProperty(".logfile","%t/"+name+"%g.log");
                lf.logLen=Config.getProperty(".logfile.maxlen",-1);
                lf.count=Config.getProperty(".logfile.number", 1);
                lf.append=Config.getProperty(".logfile.append",false);
                showThreadInfo = Config.getProperty(".logfile.thread",false);
            } else {
                logClass=Config.getProperty(cf,".logclass","com.veltera.logger.Java14Logger");
                logFile=Config.getProperty(cf,".logfile","%t/"+name+"%g.log");
                lf.logLen=Config.getProperty(cf,".logfile.maxlen",-1);
                lf.count=Config.getProperty(cf,".logfile.number", 1);
                lf.append=Config.getProperty(cf,".logfile.append",false);
                showThreadInfo = Config.getProperty(cf,".logfile.thread",false);
            }
            logFile = decodeName(logFile);
            try {
                Class cls=Class.forName(logClass);
                if (cls==null){
                    throw new InstantiationException(logClass+" is not found!!!");
                }
                if (!Logger.class.isAssignableFrom(cls)) {
                	throw new InstantiationException(logClass+"!="+Logger.class);
                }
                if (lf.logger!=null) {
                    lf.logger.setFileName(null);
                }
                lf.logger=(Logger)Class.forName(logClass).newInstance();
                boolean logFileAlreadyExists=lf.logFiles.contains(logFile);
                lf.logger.setFileName(logFile, lf.logLen, lf.count, lf.append||logFileAlreadyExists);
                setShowThreadInfo(lf,showThreadInfo);
                if (!logFileAlreadyExists){
                    lf.logFiles.add(logFile); 
                    if("veltera.".equals(Config.getPrefix())){
                        lf.logger.info("VELTERA "+Version.getVersion());   
                    }else
                    {
                        lf.logger.info(name.toUpperCase());
                    }
                    if ((lf.traceLevel&TR_ENV)!=0) {
                        String eol=System.getProperty("line.separator","\n");
                        String jvmOpt=" JVM Options=";
                        List<String> args=ManagementFactory.getRuntimeMXBean().getInputArguments();
                        for (Iterator it=args.iterator(); it.hasNext();) {
                            jvmOpt+=eol+"      "+(String)it.next();
                        }
                        lf.logger.info(jvmOpt);  
                    }
                }
            } catch (Exception e) {
                throw new VelteraRuntimeException(e);
            }
            
        }
    }
    
    /*
     * Returns an instance of Logger interface using the config properties.
     * @param type Type of trace to enable,
     * @return an instance of Logger or null if the type of trace not enabled.
     */
    public static Logger get(int type){
        return get(null,type);
    }
    
    /*
     * Returns an instance of Logger interface using the specific Config properties.
     * The logger uses the prefix property defined for the config.
     * @param cf Config with the properties used to configure the logger
     * @param type Type of trace to enable,
     * @return an instance of Logger or null if the type of trace not enabled.
     */
    public static Logger get(Config cf,int type){
        return get(cf,type,false);
    }

    /*
     * Returns an instance of Logger interface using the specific Config properties.
     * The logger uses the prefix property defined for the config.
     * @param cf Config with the properties used to configure the logger
     * @param type Type of trace to enable, -99 returns the current logger whatever the trace level
     * @param create Force the creation of a new Logger with the specified config
     * @return an instance of Logger or null if the type of trace not enabled.
     */
    public static Logger get(Config cf,int type,boolean create){
    	LoggerFactory lf = get();
        if (create || lf.firstTime) {
            createLogger(cf, lf);
        }
        lf.firstTime = false;
        if ( (lf.traceLevel&type)==0 && type!=-99) {
            return null;
        } else {
            return lf.logger;
        }
    }
    
    /**
     * Set the tracelevel at runtime. A PropertyChangeEvent will be generated in case some
     * listeners has been added using {@link #addPropertyChangeListener} method.
     * OldValue is the previous tracelevel, newValue is the one passed as argument.
     * @param value the new tracelevel
     * @param logFile the file the trace goes to from now on, null: the one it goes to
     */
    public static void setTraceLevel(int value, String logFile) {
    	LoggerFactory lf = get();
        int oldValue = lf.traceLevel;
        lf.traceLevel=value;
        if (value==TR_NONE) {
            if (lf.logger!=null) {
                setLogFile(lf, null);
                lf.logger=null;
            }
        } else if (lf.logger==null){
            // the level set here, not the one of the settings
            createLogger(null,lf,value,logFile);
            lf.firstTime=false;
        } else if (logFile!=null) {
            setLogFile(lf,logFile);
        }
        if (lf.changeListeners != null) {
        	lf.changeListeners.firePropertyChange(Config.getPrefix() + "tracelevel", oldValue, value);
        }
    }
    /**
     * Get the current trace level
     * @return the trace level
     */
    public static int getTraceLevel(){
        return get().traceLevel;
    }
    /**
     * Set the log file name
     * @param logFileName Name of the log file
     */
    public static void setLogFile(String logFileName){
    	LoggerFactory lf = get();
    	setLogFile(lf,logFileName);
    }
    private static void setLogFile(LoggerFactory lf, String logFileName){
    	Logger l=lf.logger;
    	lf.logLen=Config.getProperty(".logfile.maxlen",-1);
    	lf.count=Config.getProperty(".logfile.number",1);
    	lf.append=Config.getProperty(".logfile.append",false);
        try { 
            if(l!=null){
                if(logFileName != null){            	
                	l.setFileName(logFileName, lf.logLen, lf.count, lf.append||lf.logFiles.contains(logFileName));
                    lf.logFiles.add(logFileName);
                }else{
                	l.setFileName(null);
                }
            }
        } catch (IOException e) {
            throw new VelteraRuntimeException(e);
        }
    }    
    /**
     * Set the flag to show the thread informations used to generate the log 
     * @param b Flag
     */
    public static void setShowThreadInfo(boolean b){
    	setShowThreadInfo(get(),b);
    }
    private static void setShowThreadInfo(LoggerFactory lf, boolean b){
    	try{
    		lf.logger.getClass().getMethod("setShowThreadInfo", new Class[]{Boolean.TYPE}).invoke(lf.logger, new Object[]{b});
    	}catch(Throwable e){
    		
    	}
    }
    
    public static String getLogFile(){
    	Logger l;
    	if ((l = get().logger) != null) {
    		return l.getFileName();
    	}
    	return null;
    }
    /**
     * Close the log file
     */
    public static void closeLog(){
    	LoggerFactory lf=(LoggerFactory)VelteraSystem.get(LoggerFactory.class);
    	if (lf!=null) {
    		lf.intCloseLog();
    	}
    }
    
    /**
     * Decode the logfilename 
     * %yyyy = Year
     * %mm = Month
     * %dd = Day
     * %hh = Hour
     * %nn = minute
     * %ss = second
     * %cc = hundredths
     * %t = system TMP directory
     * %h = system HOME directory
     * @param name filename to be decoded 
     * @return decoded name
     */
    public static String decodeName(String name){
    	String result=name;
        GregorianCalendar gc=new GregorianCalendar();
        String tempDir=System.getProperty("java.io.tmpdir");
        String userDir=System.getProperty("user.home");
    	String yyyy="" + gc.get(GregorianCalendar.YEAR);
    	String mm=(gc.get(GregorianCalendar.MONTH)+1)>9?
    			""+(gc.get(GregorianCalendar.MONTH)+1):
    			"0"+(gc.get(GregorianCalendar.MONTH)+1);
    	String dd=gc.get(GregorianCalendar.DAY_OF_MONTH)>9?
    			""+gc.get(GregorianCalendar.DAY_OF_MONTH):
    			"0"+gc.get(GregorianCalendar.DAY_OF_MONTH);
    	String hh=gc.get(GregorianCalendar.HOUR_OF_DAY)>9?
    			""+gc.get(GregorianCalendar.HOUR_OF_DAY):
    			"0"+gc.get(GregorianCalendar.HOUR_OF_DAY);
    	String nn=gc.get(GregorianCalendar.MINUTE)>9?
    			""+gc.get(GregorianCalendar.MINUTE):
    			"0"+gc.get(GregorianCalendar.MINUTE);
    	String ss=gc.get(GregorianCalendar.SECOND)>9?
    			""+gc.get(GregorianCalendar.SECOND):
    			"0"+gc.get(GregorianCalendar.SECOND);
    	String cc=""+gc.get(GregorianCalendar.MILLISECOND);
    	switch (cc.length()) {
		case 1:
			cc = "00";
			break;
		case 2:
			cc = "0" + cc.charAt(0);
			break;
		case 3:
		case 4:
			cc = cc.substring(0, 2);
			break;
		}
		result=result.replace("%yyyy", yyyy);
		result=result.replace("%mm", mm);
		result=result.replace("%dd", dd);
		result=result.replace("%hh", hh);
		result=result.replace("%nn", nn);
		result=result.replace("%ss", ss);
		result=result.replace("%cc", cc);
		result=result.replace("%t", tempDir);
		result=result.replace("%h", userDir);
		String dir = "";
		if(result.replace('\\','/').contains("/")){
			dir = result.replace('\\','/').substring(0,result.replace('\\','/').lastIndexOf('/'));
		}
		File dirs= new File (dir);
		if(!dirs.exists()){
			dirs.mkdirs();
		}
    	return result;
    }
    
    /**
     * Retrieve the Logger that is currently set in the LoggerFactory
     * @return the logger used by the LoggerFactory
     */
    public static Logger getCurrLog() {
    	Config cf = (Config)VelteraSystem.get(Config.class);
    	return get(cf, -99, false);
    }
}
