package com.veltera.rts.print;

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
}
