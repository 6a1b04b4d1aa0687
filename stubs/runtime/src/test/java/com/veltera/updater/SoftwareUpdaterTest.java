package com.veltera.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.Factory;
import com.veltera.rts.RuntimeProperties;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Factory.launchSoftwareUpdater over an update site in a folder of this machine. */
class SoftwareUpdaterTest {
    @TempDir Path dir;

    /** The main class the updater runs after an update. */
    public static class Main {
        static String[] args;

        public static void main(String[] a) {
            args = a;
        }
    }

    private Path site(String component, String version) throws Exception {
        Path site = Files.createDirectories(dir.resolve("site"));
        Files.writeString(site.resolve(component + ".version"), version + "\n");
        Files.writeString(Files.createDirectories(site.resolve(component)).resolve("app.jar"), "new");
        return site;
    }

    /** The properties file: the runtime's own components go to this test's folder, not next to its classes. */
    private Path propFile(String lines) throws Exception {
        return Files.writeString(dir.resolve("sw.properties"), "swupdater.directory.veltera=" + dir.resolve("veltera")
                + "\nswupdater.directory.velteraNative=" + dir.resolve("native") + "\n" + lines);
    }

    /** A newer version is copied over the old files, the properties file takes it, the main class runs. */
    @Test
    void newerVersionIsInstalled() throws Exception {
        Path site = site("app", "2.10"), lib = Files.createDirectories(dir.resolve("lib"));
        Files.writeString(lib.resolve("app.jar"), "old");
        Files.writeString(lib.resolve("gone.jar"), "old");
        Path propFile = propFile("swupdater.site=" + site.toUri() + "\nswupdater.version.app=2.9\n"
                + "swupdater.directory.app=" + lib + "\nswupdater.directory.clean.app=true\n");
        Main.args = null;
        assertTrue(Factory.launchSoftwareUpdater(null, Main.class.getName(), new String[] {"a"}, false,
                propFile.toString()));
        assertEquals("new", Files.readString(lib.resolve("app.jar")));
        assertFalse(Files.exists(lib.resolve("gone.jar")));
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(propFile.toFile())) {
            p.load(in);
        }
        assertEquals("2.10", p.getProperty("swupdater.version.app"));
        assertNull(p.getProperty("swupdater.version.veltera"));
        assertArrayEquals(new String[] {"-noupdate", "a"}, Main.args);
    }

    /** The runtime's own component, older on the site, stays; a forced run still runs. */
    @Test
    void nothingNewer() throws Exception {
        String build = RuntimeProperties.getShortBuildNumber(); // 1.0.0.261
        Path site = site("veltera", build.substring(0, build.lastIndexOf('.')) + ".99"); // older, though not as text
        String propFile = propFile("").toString();
        Main.args = null;
        assertFalse(Factory.launchSoftwareUpdater(site.toString(), Main.class.getName(), new String[0], false, propFile));
        assertNull(Main.args);
        assertTrue(Factory.launchSoftwareUpdater(site.toString(), Main.class.getName(), new String[0], true, propFile));
        assertArrayEquals(new String[] {"-noupdate"}, Main.args);
    }
}
