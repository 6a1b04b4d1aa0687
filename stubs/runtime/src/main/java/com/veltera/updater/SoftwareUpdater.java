package com.veltera.updater;

import com.veltera.rts.SoftwareUpdaterIntf;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the maker's software updater, whose update site cannot be had (the runtime fixes no
 * layout for it): Factory.launchSoftwareUpdater loads it by name. Its site (swupdater.site, or the
 * site start is given) is a folder on this machine, a path or a file: URL, holding for each
 * component X that the properties name (swupdater.version.X, swupdater.directory.X) a file
 * X.version with the component's version and a folder X with its files. start installs the site's
 * version of a component when it is newer, with no dialogue whatever interactive says, and runs no
 * main class itself (the runtime asks for neither, and gives no version).
 */
public class SoftwareUpdater implements SoftwareUpdaterIntf {
	private static final String VERSION = "swupdater.version.";
	private Properties props = new Properties();
	private int timeout;
	private int updates;
	/** The directories to clean, each with the names of the files that start copied there. */
	private final Map<Path, Set<String>> toClean = new HashMap<>();

	/** swupdater.properties in the current folder, or null when there is none. */
	public String findPropertiesFileName() {
		File f = new File(System.getProperty("user.dir"), "swupdater.properties");
		return f.isFile() ? f.getPath() : null;
	}

	public void setConnectionTimeout(int millis) {
		timeout = millis;
	}

	/** start reads the components from props and sets swupdater.version.X there to what it installs. */
	public void setLocalProperties(Properties props) {
		this.props = props;
	}

	/** Copies the files of each component whose version on the site is newer into its directory. */
	public void start(String site, String version, boolean interactive, boolean runMainClass) throws Exception {
		if (site == null && (site = props.getProperty("swupdater.site")) == null)
			throw new IOException("no update site: swupdater.site is not set");
		Path root = site.startsWith("file:") ? Paths.get(new URI(site)) : Paths.get(site);
		for (String key : props.stringPropertyNames()) {
			if (!key.startsWith(VERSION))
				continue;
			String x = key.substring(VERSION.length()), dir = props.getProperty("swupdater.directory." + x);
			Path versionFile = root.resolve(x + ".version"), files = root.resolve(x);
			if (dir == null || !Files.isRegularFile(versionFile) || !Files.isDirectory(files))
				continue;
			URLConnection conn = versionFile.toUri().toURL().openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			String newVersion;
			try (InputStream in = conn.getInputStream()) {
				newVersion = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			if (compare(newVersion, props.getProperty(key)) <= 0)
				continue;
			Path target = Files.createDirectories(Paths.get(dir));
			Set<String> copied = new HashSet<>();
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(files, Files::isRegularFile)) {
				for (Path p : ds) {
					Files.copy(p, target.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					copied.add(p.getFileName().toString());
				}
			}
			if (Boolean.parseBoolean(props.getProperty("swupdater.directory.clean." + x)))
				toClean.put(target, copied);
			props.setProperty(key, newVersion);
			updates++;
		}
	}

	/**
	 * Compares versions part by part (parts separated by dots, numeric ones as numbers, a missing
	 * one as 0): 1.0.0.261 is newer than 1.0.0.99, and 1.10 than 1.9.
	 */
	private static int compare(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y))
					: x.compareTo(y);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * Removes, from the directory of each component that start updated and whose
	 * swupdater.directory.clean.X is true, the files that its new version did not bring.
	 */
	public void cleanDirectories() throws IOException {
		for (Map.Entry<Path, Set<String>> e : toClean.entrySet())
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(e.getKey(), Files::isRegularFile)) {
				for (Path p : ds)
					if (!e.getValue().contains(p.getFileName().toString()))
						Files.delete(p);
			}
		toClean.clear();
	}

	public int getSuccessfulUpdateCount() {
		return updates;
	}

	public void runMainClass(String mainClass, String[] args) throws Exception {
		Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
	}
}
