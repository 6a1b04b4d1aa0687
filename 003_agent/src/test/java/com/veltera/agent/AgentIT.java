/*
 * Integration tests that start a separate JVM running Hello with the agent jar, whose path comes
 * from the agent.jar system property, plus an options string. Each test works in its own temporary
 * directory, where the reports are written and then read back. run merges stderr into the returned
 * output and requires exit code 0. txt collapses runs of spaces so the regexes can use single
 * spaces. xpath evaluates expressions on an xml report.
 */
package com.veltera.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Runs the small program Hello in a JVM started with -javaagent:&lt;the built jar&gt;. */
class AgentIT {

	@TempDir
	Path dir;

	/** Runs Hello under the agent in dir; returns what it printed. */
	private String run(String options, String... args) throws Exception {
		// The test classes directory, which also holds Hello.class, serves as the classpath.
		String classes = new File(AgentIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-javaagent:" + System.getProperty("agent.jar") + (options == null ? "" : "=" + options), "-cp", classes, "Hello"));
		cmd.addAll(List.of(args));
		// Running in dir puts relative report paths into the temporary directory. Merging stderr
		// captures the agent's messages.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	private String txt(String name) throws Exception {
		// The txt report pads columns with spaces; collapsing them lets a pattern such as " 1
		// [0-9.]+" match.
		return Files.readString(dir.resolve(name)).replaceAll(" +", " ");
	}

	private String xpath(String xml, String expr) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Keeps the parser from fetching any external DTD named in a report.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = f.newDocumentBuilder().parse(dir.resolve(xml).toFile());
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	@Test
	void profilerCountsCallsInTxtXmlAndHtml() throws Exception {
		String out = run("profiler;includes=Hello*;txt=p.txt;xml=p.xml;html=ph");
		assertTrue(out.contains("Hello 15"), out);
		String txt = txt("p.txt");
		// (?s) lets .* span lines. The row must show 1 call, two times, and the method's full
		// signature.
		assertTrue(txt.matches("(?s).* 1 [0-9.]+ [0-9.]+ Hello\\.main\\(java\\.lang\\.String\\[\\]\\)\n.*"), txt);
		assertTrue(txt.matches("(?s).* 3 [0-9.]+ [0-9.]+ Hello\\.square\\(int\\)\n.*"), txt);
		assertTrue(txt.matches("(?s).* 1 [0-9.]+ [0-9.]+ Hello\\.fail\\(\\)\n.*"), txt); // left by an exception
		assertFalse(txt.contains("Hello.<init>"), txt); // never called: not listed
		assertEquals("3", xpath("p.xml", "//method[@name='Hello.square(int)']/@calls"));
		assertTrue(Files.readString(dir.resolve("ph/index.html")).contains("Hello.main(java.lang.String[])"));
	}

	@Test
	void coverageListsCoveredAndMissedLines() throws Exception {
		String src = Path.of("src/test/java").toAbsolutePath().toString();
		run("coverage;includes=Hello*;xml=c.xml;html=ch;sessionname=S1;sourcefiles=" + src);
		assertEquals("S1", xpath("c.xml", "/report/@name"));
		// missed: <init>, the args line, and (as JaCoCo counts) the call that throws and the jump after the catch
		assertEquals("4", xpath("c.xml", "//class[@name='Hello']/counter[@type='LINE']/@missed"));
		// Covered and missed lines of Hello add up to 14.
		assertEquals("10", xpath("c.xml", "//class[@name='Hello']/counter[@type='LINE']/@covered"));
		assertTrue(Files.exists(dir.resolve("ch/index.html")));
		assertTrue(Files.exists(dir.resolve("ch/default/Hello.java.html")));
	}

	@Test
	void withNoOptionTheProfilerRuns() throws Exception {
		String out = run(null);
		// The output must show no message naming a class from the platform loader.
		assertFalse(out.contains("getProfilerTransformer"), out); // platform-loader classes are left alone
		assertTrue(txt("profiler.txt").matches("(?s).* 1 [0-9.]+ [0-9.]+ Hello\\.main\\(java\\.lang\\.String\\[\\]\\)\n.*"), txt("profiler.txt"));
	}

	@Test
	void withBothTheFirstWins() throws Exception {
		String out = run("coverage;xml=c.xml;profiler;txt=p.txt");
		// Whichever of coverage and profiler comes first in the options is used, and the other's
		// settings are ignored with a message.
		assertTrue(out.contains("coverage and profiler can't be used together; profiler settings ignored"), out);
		assertTrue(Files.exists(dir.resolve("c.xml")));
		assertFalse(Files.exists(dir.resolve("p.txt")));
		out = run("profiler;txt=p.txt;coverage;xml=c2.xml");
		assertTrue(out.contains("coverage and profiler can't be used together; coverage settings ignored"), out);
		assertTrue(Files.exists(dir.resolve("p.txt")));
		assertFalse(Files.exists(dir.resolve("c2.xml")));
	}

	@Test
	void patternsTakeDotsOrSlashesSeparatedByCommas() throws Exception {
		// Includes given with a slash and a comma still match Hello, while the dotted exclude
		// matches nothing.
		run("profiler;includes=none/*,Hel*;excludes=x.y.*;txt=p.txt");
		assertTrue(txt("p.txt").contains("Hello.main"));
		// An exclude wins over the include "*".
		run("profiler;includes=*;excludes=none.*,Hello;txt=p.txt");
		assertFalse(txt("p.txt").contains("Hello.main"));
	}

	@Test
	void appendAddsThePreviousRunAndClassfilesAreAnalysed() throws Exception {
		String classes = new File(AgentIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The argument "x" makes this run cover the args line that the next run skips.
		run("coverage;includes=Hello;xml=c.xml", "x");
		run("coverage;includes=Hello;xml=c.xml;append=yes;classfiles=" + classes);
		// With append=yes the first run's hits are added, so the args line counts as covered and
		// missed drops from 4 to 3.
		assertEquals("3", xpath("c.xml", "//class[@name='Hello']/counter[@type='LINE']/@missed")); // the args line is covered
		// The classfiles directory also holds AgentIT.class, which never ran under the agent and
		// so has no covered lines.
		assertEquals("0", xpath("c.xml", "//class[@name='com/veltera/agent/AgentIT']/counter[@type='LINE']/@covered"));
		run("coverage;includes=Hello;xml=c.xml");
		// Without append the saved data is overwritten, and the args line is missed again.
		assertEquals("4", xpath("c.xml", "//class[@name='Hello']/counter[@type='LINE']/@missed"));
	}
}
