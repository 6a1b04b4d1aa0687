/*
 * Runs TDENV in a child JVM twice, each time with a veltera.properties naming a trace level and a
 * log file, then checks which lines reach that log. %g in the file name becomes 0, giving td0.log
 * and io0.log.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceTest {

	/** Trace job: .tracelevel 2 (CALL stack) and .logfile write the CALL lines to that file, and only the chosen kinds. */
	@Test
	void callStackTraceGoesToLogFile(@TempDir Path dir) throws Exception {
		// Level 2 must log both ENTER PROGRAM and EXIT PROGRAM lines for TD_SUB, with ENTER first.
		Files.writeString(dir.resolve("veltera.properties"),
				"veltera.tracelevel=2\nveltera.logfile=" + dir + "/td%g.log\n");
		ProgramRun r = ProgramRun.run(dir, "", List.of(), "TDENV");
		assertEquals(0, r.exit, r.toString());
		assertEquals("IN SUB", r.out.trim());
		String log = Files.readString(dir.resolve("td0.log"));
		assertTrue(log.contains("VELTERA "), log);
		int enter = log.indexOf("ENTER PROGRAM 'TD_SUB' {"), exit = log.indexOf("EXIT PROGRAM 'TD_SUB' }");
		assertTrue(enter >= 0 && exit > enter, log);

		// Level 8 still writes lines marked "VELTERA " but none that mention PROGRAM.
		Files.writeString(dir.resolve("veltera.properties"),
				"veltera.tracelevel=8\nveltera.logfile=" + dir + "/io%g.log\n");
		r = ProgramRun.run(dir, "", List.of(), "TDENV");
		assertEquals(0, r.exit, r.toString());
		log = Files.readString(dir.resolve("io0.log"));
		assertTrue(log.contains("VELTERA ") && !log.contains("PROGRAM"), log);
	}
}
