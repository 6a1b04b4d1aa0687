/*
 * Formats each log record as one line: time to the millisecond, the level unless INFO, the
 * message, and any thrown exception on a further line.
 */
package com.veltera.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** One line per trace record: time, level (if not INFO) and the message. */
public class VelteraFormatter extends Formatter {
	private static final String EOL = System.lineSeparator();
	/**
	 * A SimpleDateFormat is not thread-safe, so format is synchronized around this shared
	 * instance.
	 */
	private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");

	@Override
	public synchronized String format(LogRecord rec) {
		StringBuilder sb = new StringBuilder(time.format(new Date(rec.getMillis()))).append(' ');
		if (rec.getLevel() != java.util.logging.Level.INFO)
			sb.append(rec.getLevel()).append(": ");
		sb.append(formatMessage(rec)).append(EOL);
		if (rec.getThrown() != null)
			sb.append(rec.getThrown()).append(EOL);
		return sb.toString();
	}
}
