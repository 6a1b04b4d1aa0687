package com.veltera.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.StringTokenizer;

/**
 * Profiler and coverage Agent
 * 
 *  -agentargs options (separated by ';'):
 *  	profiler
 *  	coverage
 *  	includes=<list of: classpatterns to include>
 *  	excludes=<list of: classpatterns to exclude>
 *  	xml=&lt;xml file&gt;    example: hello.xml                 	 
 *  	html=&lt;html dir&gt;   example: /path-of/htmldir
 *  	txt=&lt;txt report&gt;  example: hello.txt  (profiler only)
 *  	sourcefiles=&lt;source folders&gt;  example: src/dir1,/path/src/dir2  (coverage only)
 *  	classfiles=&lt;class folders or jars&gt;  (coverage only)
 *  	sessionname=&lt;session name&gt;  (coverage only)
 *  	append=yes|no		Append existing coverage report (coverage only)
 *  
 *  	Options after "coverage" apply to the coverage, otherwise to the profiler.
 *  	Profiler and coverage can't be used together; if neither is given the profiler is enabled.
 *  
 * Examples:
 * -javaagent:/path-of/Agent.jar
 * -javaagent:/path-of/Agent.jar=profiler;includes=com.veltera.*;excludes=*util*
 * -javaagent:/path-of/Agent.jar=coverage
 * -javaagent:/path-of/Agent.jar=coverage;includes=*;excludes=com/veltera/agent/*;sessionname=CoverageSession;sourcefiles=sources
 * -javaagent:/path-of/Agent.jar=coverage;append=yes
 * 
 * On shutdown the reports are printed.
 */
public class Agent {

	public static void premain(String args, Instrumentation inst) {
		try {
			boolean enableProfiler = false, enableCoverage = false;
			File profilerHtmlDir = null, profilerXmlFile = null, profilerTxtFile = null;
			String profilerIncl = null, profilerExcl = null;
			File coverageHtmlDir = null, coverageXmlFile = null;
			String coverageIncl = null, coverageExcl = null;
			String coverageSessionName = null, coverageAppend = null, coverageSourceFiles = null, coverageClassFiles = null;

			String lastKind = null;
            
			if (args == null) {
				args = "";
			}

			StringTokenizer st = new StringTokenizer(args, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String arg, value;

				int p = token.indexOf('=');
				if (p >= 0) {
					arg = token.substring(0, p);
					value = (p < token.length() - 1 ? token.substring(p + 1) : "");
				} else {
					arg = token;
					value = "";
				}

				if ("profiler".equals(arg)) {
					lastKind = "p";
					if (enableCoverage) {
						System.err.println("coverage and profiler can't be used together; profiler settings ignored");
					} else {
						enableProfiler = true;
					}
				} else if ("coverage".equals(arg)) {
					lastKind = "c";
					if (enableProfiler) {
						System.err.println("coverage and profiler can't be used together; coverage settings ignored");
					} else {
						enableCoverage = true;
					}
				} else if ("includes".equals(arg)) {
					if (lastKind=="c") {
						coverageIncl = value;
					} else {
						profilerIncl = value;
					}
				} else if ("excludes".equals(arg)) {
					if (lastKind=="c") {
						coverageExcl = value;
					} else {
						profilerExcl = value;
					}
				} else if ("xml".equals(arg)) {
					if (lastKind=="c") {
						coverageXmlFile = new File(value);
					} else {
						profilerXmlFile = new File(value);
					}
				} else if ("html".equals(arg)) {
					if (lastKind=="c") {
						coverageHtmlDir = new File(value);
					} else {
						profilerHtmlDir = new File(value);
					}
				} else if ("txt".equals(arg)) {
					// supported only by the profiler
					if (lastKind!="c") {
						profilerTxtFile = new File(value);
					}
				} else if ("sourcefiles".equals(arg)) {
					if (lastKind=="c") {
						coverageSourceFiles = value;
					}
				} else if ("append".equals(arg)) {
					if (lastKind=="c") {
						coverageAppend = value;
					}
				} else if ("classfiles".equals(arg)) {
					if (lastKind=="c") {
						coverageClassFiles = value;
					}
				} else if ("sessionname".equals(arg)) {
					if (lastKind=="c") {
						coverageSessionName = value;
					}
				}
			}

			if (!enableProfiler && !enableCoverage) {
				enableProfiler = true;
			}

			if (enableProfiler) {		
				inst.addTransformer(new ProfilerTransformer(profilerHtmlDir, profilerXmlFile, profilerTxtFile, profilerIncl, profilerExcl));
				// print the profiler reports when the JVM shuts down
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try {
						Class cls = Class.forName("com.veltera.profiler.Profiler");
						Object prof = cls.getMethod("getProfiler").invoke(null);
						cls.getMethod("shutdownAndPrintReports").invoke(prof);
					} catch (Throwable t) {
						System.err.println("Profiler.shutdownAndPrintReports: "+t);
					}
				}));
			}

			if (enableCoverage) {
				inst.addTransformer(new CoverageTransformer(coverageSessionName, coverageHtmlDir, coverageXmlFile, coverageIncl, coverageExcl, 
						coverageAppend, coverageSourceFiles, coverageClassFiles));
				// print the coverage reports when the JVM shuts down
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try {
						Class cls = Class.forName("com.veltera.coverage.Coverage");
						Object cvg = cls.getMethod("getCoverage").invoke(null);
						cls.getMethod("shutdownAndPrintReports").invoke(cvg);
					} catch (Throwable t) {
						System.err.println("Coverage.shutdownAndPrintReports: "+t);
					}
				}));
			}
		} catch (Exception e) {
			System.err.println("Exception: "+e);
			e.printStackTrace();
		}
	}
  
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ClassFileTransformer getProfilerTransformer(ClassLoader loader, File htmlDir, File xmlFile, File txtFile, String incl, String excl)  {
		try {
			// the loader is the client classloader
		    Class cls  = Class.forName("com.veltera.profiler.Profiler", true, loader);
			Object prof = cls.getMethod("getSharedInstance", File.class, File.class, File.class, String.class, String.class).invoke(null, htmlDir, xmlFile, txtFile, incl, excl);
			return (ClassFileTransformer)cls.getMethod("getTransformer").invoke(prof);
		} catch (Throwable t) {
			System.err.println("getProfilerTransformer: "+t);
		}
		return null;
	}

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ClassFileTransformer getCoverageTransformer(ClassLoader loader, String sessionName, File htmlDir, File xmlFile, String incl, String excl, String append, String sourceFiles, String classFiles) {
		try {
			// the loader is the client classloader
			Class cls  = Class.forName("com.veltera.coverage.Coverage", true, loader);
			Object cvg = cls.getMethod("getSharedInstance", String.class, File.class, File.class, String.class, String.class, String.class, String.class, String.class).invoke(null, sessionName, htmlDir, xmlFile, incl, excl, append, sourceFiles, classFiles);
			return (ClassFileTransformer)cls.getMethod("getTransformer").invoke(cvg);
		} catch (Throwable t) {
			System.err.println("getCoverageTransformer: "+t);
		}
		return null;
	}

}
