/*
 * Checks ACCEPT and DISPLAY against the console, environment variables and named files. One test
 * runs the compiled program TDCONSOLE through ProgramRun, with typed input and command-line
 * arguments, and checks the fixed-width fields it prints. The other tests call the Factory ACCEPT
 * and DISPLAY methods directly and read the results from Config, the runtime data of getd(true),
 * or files in a temporary directory.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleTest {

	/** ACCEPT/DISPLAY job: a program run from the command line reads, writes and asks the runtime. */
	@Test
	void programAcceptsAndDisplays() throws Exception {
		// The date is taken before the run so that DATE, DAY and DOW can be compared with it; a
		// run that crosses midnight would not match.
		LocalDate today = LocalDate.now();
		ProgramRun r = ProgramRun.run(null, "typed line\n", List.of(), "TDCONSOLE", "one", "two");
		assertEquals(0, r.exit, r.toString());
		String[] lines = r.out.split("\\R");
		// Each value is padded with spaces to the length of the program's receiving field.
		assertEquals("IN=typed line          ", lines[0]);
		assertEquals("CMD=one two             ", lines[1]);
		assertTrue(r.err.contains("OOPS" + System.lineSeparator()), r.toString());
		assertTrue(lines[2].matches("DATE=\\d{6} DAY=\\d{5} TIME=\\d{1,8} DOW=[1-7]"), lines[2]);
		// The first 21 characters are "DATE=" and yyMMdd (11), then " DAY=" with a two-digit year
		// and a zero-padded three-digit day of the year (another 10).
		assertEquals("DATE=" + today.format(DateTimeFormatter.ofPattern("yyMMdd"))
				+ String.format(" DAY=%02d%03d", today.getYear() % 100, today.getDayOfYear()),
				lines[2].substring(0, 21));
		// The last 5 characters are "DOW=" and the ISO day number, where Monday is 1 and Sunday is
		// 7.
		assertEquals("DOW=" + today.getDayOfWeek().getValue(), lines[2].substring(lines[2].length() - 5));
		assertEquals("ENV=set       ", lines[3]);
		// Drops the 4-character field label; the system information is 68 characters wide, and
		// each fixed slice below is checked.
		String sys = lines[4].substring(4);
		assertEquals(68, sys.length());
		assertEquals(System.getProperty("os.name"), sys.substring(0, 10).trim());
		assertEquals(System.getProperty("user.name"), sys.substring(10, 22).trim());
		assertEquals("YYYY", sys.substring(34, 38));
		// Two digits each for major, minor and spack, then "N": 7 characters at positions 38 to
		// 45.
		assertEquals(String.format("%02d%02d%02dN", Version.major, Version.minor, Version.spack), sys.substring(38, 45));
		assertEquals("XXXXXXXXXXXXXXXXXXXX", sys.substring(45, 65));
	}

	/** ENVIRONMENT: names as properties, values trimmed, the ON EXCEPTION cases and the lists. */
	@Test
	void environmentRulesAndErrors() {
		// The name is trimmed, lower-cased and has '-' turned into '_' under the "veltera."
		// prefix; trailing blanks of the value are dropped.
		Factory.setEnv(" TD-My-Var ", "v  ");
		assertEquals("v", Config.getProperty("veltera.td_my_var", null));
		assertEquals("v", Factory.acceptFromEnv("td-my-var"));
		// A missing variable gives "" unless the exception flag is passed, which makes it throw
		// AcceptException.
		assertEquals("", Factory.acceptFromEnv("td-none"));
		assertThrows(AcceptException.class, () -> Factory.acceptFromEnv("td-none", true));
		// With trunc_on_null the value is cut at the first NUL character; the property is unset
		// again at once so later calls see the default.
		Config.setProperty(".env.trunc_on_null", "true");
		Factory.setEnv("td-nul", "a\0b");
		assertEquals("a", Factory.acceptFromEnv("td-nul"));
		Config.unsetProperty(".env.trunc_on_null");
		// CLOSE-ON-EXIT is taken as a runtime switch and sets closeOnExit in the run unit's data.
		Factory.setEnv("CLOSE-ON-EXIT", "1");
		assertTrue(Factory.getd(true).closeOnExit);
		Factory.setEnv("CLOSE-ON-EXIT", "0");
		assertFalse(Factory.getd(true).closeOnExit);

		// With no name chosen, DISPLAY UPON ENVIRONMENT-VALUE is ignored when the flag is false
		// and throws DisplayException when it is true.
		Factory.getd(true).envName = null; // no DISPLAY UPON ENVIRONMENT-NAME yet
		Factory.displayUponEnvValue("x", false);
		assertThrows(DisplayException.class, () -> Factory.displayUponEnvValue("x", true));
		Factory.displayUponEnvName("TD-MY-VAR", false);
		assertEquals("v", Factory.acceptFromEnvValue(false));
		Factory.displayUponEnvName("TD-NOT-THERE", false);
		assertEquals("", Factory.acceptFromEnvValue(false));
		assertThrows(AcceptException.class, () -> Factory.acceptFromEnvValue(true));
		assertEquals("", Factory.acceptFromEnvName(false));
		assertThrows(AcceptException.class, () -> Factory.acceptFromEnvName(true));

		// stdout is redirected to prove that getEnvList prints nothing; it is restored in finally
		// even if the lookup fails.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			assertEquals("v", Factory.getEnvList().get("veltera.td_my_var"));
		} finally {
			System.setOut(old);
		}
		assertEquals("", out.toString());
	}

	/** DISPLAY UPON SYSOUT into a named file (records or lines) and ACCEPT from a named file. */
	@Test
	void displayAndAcceptThroughFiles(@TempDir Path dir) throws Exception {
		String rec = dir.resolve("rec.out").toString(), lines = dir.resolve("lines.out").toString();
		// Record mode with length 5 and no line end: "ABCDEFG" is cut to "ABCDE", "AB" is padded
		// to "AB   ", and both go into one file.
		Factory.displayUponSysOut(rec, 5, false, false, "ABCDEFG");
		Factory.displayUponSysOut(rec, 5, false, false, "AB");
		assertEquals("ABCDEAB   ", Files.readString(Path.of(rec)));
		// In line mode the trailing false leaves out the line end after "one", so "two" continues
		// the same line.
		Factory.displayUponSysOut(lines, 0, true, false, "one", false);
		Factory.displayUponSysOut(lines, 0, true, false, "two");
		assertEquals("onetwo" + System.lineSeparator(), Files.readString(Path.of(lines)));
		Files.writeString(dir.resolve("in.txt"), "first\nsecond\n");
		String in = dir.resolve("in.txt").toString();
		assertEquals("first", Factory.acceptFromConsole(in).toString());
		// acceptOmitted consumes "second", so the next ACCEPT reaches end of file and gets "".
		Factory.acceptOmitted(in);
		assertEquals("", Factory.acceptFromConsole(in).toString());
		assertThrows(VelteraRuntimeException.class, () -> Factory.acceptFromConsole(dir.resolve("none").toString()));
	}
}
