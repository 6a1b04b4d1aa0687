/*
 * Checks how runtime settings are assembled and read. One test runs a child JVM that loads
 * veltera.properties, its include file and a -D override. Another covers Config's key, fallback,
 * overwrite and type rules. A third looks up messages with getSysMsg. The Config tests change
 * process-wide properties and remove them with unsetProperty before they end.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	/** Settings job: veltera.properties on the class path, its veltera.conf.copy include, -D over both. */
	@Test
	void propertiesFileIncludeAndSystemProperties(@TempDir Path dir) throws Exception {
		// The include file is named by its absolute path in veltera.conf.copy.
		Path inc = Files.writeString(dir.resolve("inc.properties"), "veltera.td_inc=included\n");
		Files.writeString(dir.resolve("veltera.properties"),
				"veltera.td_main=main\nveltera.conf.copy=" + inc + "\nveltera.td_over=file\n");
		// TDENV prints "IN SUB" and then NAME=value for each name given. The file's td_over is
		// replaced by the -D value "sys", and TD-NONE, set nowhere, prints empty.
		ProgramRun r = ProgramRun.run(dir, "", List.of("-Dveltera.td_over=sys"),
				"TDENV", "TD-MAIN", "TD-INC", "TD-OVER", "TD-NONE");
		assertEquals(0, r.exit, r.toString());
		assertEquals(List.of("IN SUB", "TD-MAIN=main", "TD-INC=included", "TD-OVER=sys", "TD-NONE="),
				List.of(r.out.split("\\R")), r.toString());
	}

	/** Config's rules: "." keys are prefix-relative, fallback key, overwrite, booleans, bad numbers. */
	@Test
	void keyRules() {
		// A key starting with "." gets the veltera prefix, so "veltera.td_a" reads "yes", which
		// counts as true.
		Config.setProperty(".td_a", "yes");
		assertTrue(Config.getProperty("veltera.td_a", false));
		// When the first key is missing, the second key's value is used before the default.
		assertEquals("yes", Config.getProperty(".td_missing", "veltera.td_a", "def"));
		// With overwrite false the old value stays and false is returned; with true it is replaced
		// and true is returned.
		assertFalse(Config.setProperty("veltera.td_a", "no", false));
		assertTrue(Config.getProperty(".td_a", false));
		assertTrue(Config.setProperty(".td_a", "12x", true));
		// "12x" reads as false even when the default is true, while the int read falls back to its
		// default 7.
		assertFalse(Config.getProperty(".td_a", true));
		assertEquals(7, Config.getProperty(".td_a", 7));
		Config.unsetProperty("veltera.td_a");
		assertEquals("def", Config.getProperty(".td_a", "def"));
	}

	/** getSysMsg reads the messages bundle for the default locale, or for .resource.language. */
	@Test
	void sysMsgThroughTheMessagesBundle() {
		FactoryData f = Factory.getd(true);
		// Clearing systemResource makes getSysMsg load the bundle again. The finally block clears
		// it once more, so later lookups reload for the default locale.
		f.systemResource = null;
		assertEquals("File not found", Factory.getSysMsg("File not found"));
		Config.setProperty(".resource.language", "it");
		try {
			f.systemResource = null;
			assertEquals("File not found", Factory.getSysMsg("File not found"));
		} finally {
			Config.unsetProperty(".resource.language");
			f.systemResource = null;
		}
	}
}
