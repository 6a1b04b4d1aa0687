/*
 * Gives line and branch coverage through JaCoCo as a ClassFileTransformer, built once by
 * getSharedInstance; getCoverage returns null until then. The constructor starts a LoggerRuntime
 * that feeds probe hits into data. transform instruments each class the filter accepts and keeps
 * its uninstrumented bytes, which the analysis needs. shutdownAndPrintReports then merges this
 * run's hits with the saved execution file (if appending), saves it, analyses either the
 * classfiles given or the kept originals, and writes the xml and html reports.
 */
package com.veltera.coverage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.veltera.agent.ClassFilter;
import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.instr.Instrumenter;
import org.jacoco.core.runtime.LoggerRuntime;
import org.jacoco.core.runtime.RuntimeData;
import org.jacoco.core.tools.ExecFileLoader;
import org.jacoco.report.DirectorySourceFileLocator;
import org.jacoco.report.FileMultiReportOutput;
import org.jacoco.report.IReportVisitor;
import org.jacoco.report.MultiReportVisitor;
import org.jacoco.report.MultiSourceFileLocator;
import org.jacoco.report.html.HTMLFormatter;
import org.jacoco.report.xml.XMLFormatter;

/**
 * Line and branch coverage through JaCoCo: the included classes are instrumented when loaded,
 * and shutdownAndPrintReports writes the xml and html reports (html to the directory "coverage"
 * when neither is given). The execution data is kept in &lt;xml&gt;.exec (else &lt;html&gt;/coverage.exec);
 * with append=yes the data found there is added to this run's.
 */
public class Coverage implements ClassFileTransformer {

	/**
	 * Set only by getSharedInstance.
	 */
	private static Coverage instance;

	private final String sessionName, append, sourceFiles, classFiles;
	private final File htmlDir, xmlFile;
	private final ClassFilter filter;
	private final RuntimeData data = new RuntimeData();
	private final Instrumenter instrumenter;
	/**
	 * Keyed by internal class name. Concurrent because classes may be loaded on several threads at
	 * once.
	 */
	private final Map<String, byte[]> originals = new ConcurrentHashMap<>();

	private Coverage(String sessionName, File htmlDir, File xmlFile, String includes, String excludes, String append, String sourceFiles, String classFiles) throws Exception {
		this.sessionName = sessionName == null ? "coverage" : sessionName;
		// The "coverage" directory is the default only when neither output is given. With only
		// xml, htmlDir stays null and no html report is made.
		this.htmlDir = (htmlDir == null && xmlFile == null) ? new File("coverage") : htmlDir;
		this.xmlFile = xmlFile;
		this.filter = new ClassFilter(includes, excludes);
		this.append = append;
		this.sourceFiles = sourceFiles;
		this.classFiles = classFiles;
		LoggerRuntime runtime = new LoggerRuntime();
		data.setSessionId(this.sessionName);
		// The runtime is started on data before the instrumenter is built from it. Probe hits from
		// instrumented classes are recorded into data.
		runtime.startup(data);
		instrumenter = new Instrumenter(runtime);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. Later calls ignore
	 * their arguments and return the first instance.
	 */
	public static synchronized Coverage getSharedInstance(String sessionName, File htmlDir, File xmlFile, String includes, String excludes, String append, String sourceFiles, String classFiles) throws Exception {
		if (instance == null) {
			instance = new Coverage(sessionName, htmlDir, xmlFile, includes, excludes, append, sourceFiles, classFiles);
		}
		return instance;
	}

	public static Coverage getCoverage() {
		return instance;
	}

	public ClassFileTransformer getTransformer() {
		return this;
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (!filter.accepts(className)) {
			// Returning null makes the JVM load the class unchanged.
			return null;
		}
		try {
			byte[] instrumented = instrumenter.instrument(classfileBuffer, className);
			// Stored only after instrumentation succeeded, so the analysis sees only classes that
			// actually carry probes.
			originals.put(className, classfileBuffer);
			return instrumented;
		} catch (Exception e) {
			// On failure the class loads uninstrumented and the run goes on.
			System.err.println("Coverage: " + className + ": " + e);
			return null;
		}
	}

	public void shutdownAndPrintReports() throws IOException {
		// For example, xml=c.xml keeps the data in c.xml.exec; with only html, it goes to
		// <html>/coverage.exec.
		File execFile = xmlFile != null ? new File(xmlFile.getPath() + ".exec") : new File(htmlDir, "coverage.exec");
		ExecFileLoader exec = new ExecFileLoader();
		// Only the exact value "yes" appends. Otherwise the previous file is ignored and then
		// overwritten.
		if ("yes".equals(append) && execFile.exists()) {
			exec.load(execFile);
		}
		// This run's hits are added to whatever was loaded; false leaves the runtime's data as it
		// is.
		data.collect(exec.getExecutionDataStore(), exec.getSessionInfoStore(), false);
		// Saved before the reports so that a later append run finds this run's data; false
		// overwrites the file.
		exec.save(execFile, false);

		CoverageBuilder builder = new CoverageBuilder();
		Analyzer analyzer = new Analyzer(exec.getExecutionDataStore(), builder);
		// classFiles is a comma-separated list of files or directories. Classes in them that never
		// ran are reported as fully missed.
		if (classFiles != null) {
			for (String f : classFiles.split(",")) {
				analyzer.analyzeAll(new File(f));
			}
		} else {
			for (Map.Entry<String, byte[]> e : originals.entrySet()) {
				analyzer.analyzeClass(e.getValue(), e.getKey());
			}
		}
		// 4 is the tab width used when rendering sources.
		MultiSourceFileLocator sources = new MultiSourceFileLocator(4);
		if (sourceFiles != null) {
			for (String d : sourceFiles.split(",")) {
				sources.add(new DirectorySourceFileLocator(new File(d), "UTF-8", 4));
			}
		}

		List<IReportVisitor> visitors = new ArrayList<>();
		if (xmlFile != null) {
			// Each configured output gets its own visitor; MultiReportVisitor forwards every event
			// to all of them.
			visitors.add(new XMLFormatter().createVisitor(new FileOutputStream(xmlFile)));
		}
		if (htmlDir != null) {
			visitors.add(new HTMLFormatter().createVisitor(new FileMultiReportOutput(htmlDir)));
		}
		IReportVisitor report = new MultiReportVisitor(visitors);
		// Session info and execution data come first, then the bundle with its source locators,
		// and visitEnd finishes the reports.
		report.visitInfo(exec.getSessionInfoStore().getInfos(), exec.getExecutionDataStore().getContents());
		report.visitBundle(builder.getBundle(sessionName), sources);
		report.visitEnd();
	}
}
