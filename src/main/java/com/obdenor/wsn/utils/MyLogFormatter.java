package com.obdenor.wsn.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats each log record as one line with date and time, level and message.
 *
 */
public class MyLogFormatter extends Formatter {
	
	/**
	 * Formats a log record
	 * @param record	Record to format
	 * @return	the formatted line
	 */
	@Override
	public String format(LogRecord record) {
		// SimpleDateFormat is not thread-safe, so a fresh one per record lets records from several
		// threads format without sharing one.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis()))
				+ " " + record.getLevel() + ": " + formatMessage(record) + System.lineSeparator();
	}
}
