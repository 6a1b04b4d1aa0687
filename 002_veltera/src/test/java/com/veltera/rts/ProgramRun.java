/*
 * Launches Factory's main in a child JVM with this JVM's java binary and class path, and keeps the
 * exit code, stdout and stderr for assertions. Stdin, stdout and stderr go through files in a new
 * temporary directory, so the child never waits on a pipe. Tests use it for programs whose STOP
 * RUN would otherwise end the test JVM.
 */
package com.veltera.rts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs "java [props] com.veltera.rts.Factory PROG args" in a JVM of its own (STOP RUN exits). */
class ProgramRun {
	/**
	 * Exit code of the child, and the full stdout and stderr text decoded as UTF-8.
	 */
	final int exit;
	final String out, err;

	private ProgramRun(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	/** confDir (may be null) goes first on the class path: it holds a veltera.properties. */
	static ProgramRun run(Path confDir, String stdin, List<String> sysProps, String... progAndArgs)
			throws IOException, InterruptedException {
		String cp = System.getProperty("java.class.path");
		if (confDir != null)
			cp = confDir + File.pathSeparator + cp;
		List<String> cmd = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
		// System properties go before the main class, so the JVM takes them as its own options
		// rather than as program arguments.
		cmd.addAll(sysProps);
		cmd.add("com.veltera.rts.Factory");
		cmd.addAll(Arrays.asList(progAndArgs));
		Path dir = Files.createTempDirectory("tdrun");
		Path in = Files.writeString(dir.resolve("in"), stdin), out = dir.resolve("out"), err = dir.resolve("err");
		Process p = new ProcessBuilder(cmd).redirectInput(in.toFile()).redirectOutput(out.toFile())
				.redirectError(err.toFile()).start();
		// After 60 seconds the child is killed and the command is reported in an
		// IllegalStateException.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("timeout: " + cmd);
		}
		return new ProgramRun(p.exitValue(), Files.readString(out, StandardCharsets.UTF_8),
				Files.readString(err, StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return "exit " + exit + "\nout:\n" + out + "\nerr:\n" + err;
	}
}
