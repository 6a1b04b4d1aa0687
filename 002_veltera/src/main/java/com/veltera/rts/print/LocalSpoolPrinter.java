package com.veltera.rts.print;

import com.veltera.rts.Config;
import com.veltera.rts.OSValidator;

import java.io.IOException;
import java.io.OutputStream;

/** Print files named "-Q printer [options]": the local spooler queue to print to. */
public class LocalSpoolPrinter {

	/** What "-Q" names: the printer and whether it is printed to directly (option "direct"). */
	public static class QPrinterAttrs {
		public String printer;
		public boolean direct;
	}

	/** @param spec the text after "-Q " */
	public static QPrinterAttrs handleDashQPrinter(String spec) {
		QPrinterAttrs attrs = new QPrinterAttrs();
		String[] parts = spec.trim().split("\\s+");
		attrs.printer = parts[0];
		for (int i = 1; i < parts.length; i++)
			if (parts[i].equalsIgnoreCase("direct"))
				attrs.direct = true;
		return attrs;
	}

	/**
	 * Sends the pages of a file that BaseFile.getFullPaths typed as a printer to its standard input:
	 * "-P command" to the command (run by the shell), "-P SPOOLER", "PRINTER?" and the "-p spooler"
	 * that "-Q printer" becomes to the print spooler command, veltera.print.spooler (default "lp"),
	 * followed by "-d printer" when -Q names one (direct or not).
	 */
	public static void print(String path, QPrinterAttrs attrs, byte[] pages) throws IOException {
		String cmd = path.length() > 3 && path.charAt(2) == ' ' ? path.substring(3).trim() : "spooler";
		if (cmd.equalsIgnoreCase("spooler") || cmd.equals("spooler-direct"))
			cmd = Config.getProperty(".print.spooler", "lp") + (attrs != null ? " -d " + attrs.printer : "");
		Process p = new ProcessBuilder(OSValidator.isWindows() ? new String[] {"cmd", "/c", cmd}
				: new String[] {"sh", "-c", cmd}).redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(pages);
		}
		try {
			if (p.waitFor() != 0)
				throw new IOException(cmd + ": exit status " + p.exitValue());
		} catch (InterruptedException e) {
			throw new IOException(cmd + ": " + e);
		}
	}
}
