package com.elnoto.v2.discovery.windows;

import com.cysalio.utils.WmiUtils;

import java.lang.management.ManagementFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * WMI queries, date conversion and process age.
 */
public class Wmi {
	private static final Logger log = Logger.getLogger(Wmi.class.getName());

	/** The rows of a WMI query; none off Windows. */
	public static Collection<WmiObject> query(String wql) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return new ArrayList<>();
		}
		try {
			return WmiUtils.getQueryResults(wql);
		}
		catch (WmiUtils.NotWindowsException e) {
			// Handled like the off-Windows case: logged, no rows.
			log.error("", e);
			return new ArrayList<>();
		}
	}

	/** CIM datetime: yyyyMMddHHmmss.ffffff followed by the UTC offset in minutes, e.g. -480. */
	private static final Pattern CIM_DATETIME = Pattern.compile("^(\\d{14})\\.(\\d{6})([+-])(\\d{3})");

	public static String convertToWMITimestamp(Date date) {
		TimeZone tz = TimeZone.getDefault();
		// The offset in force at that instant, so daylight saving follows the date itself;
		// -28800000 ms gives -480.
		int offsetMinutes = tz.getOffset(date.getTime()) / 60000;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(tz);
		// Only milliseconds are known: 123 ms becomes 123000 microseconds.
		long micros = (date.getTime() % 1000) * 1000;
		return format.format(date) + String.format(".%06d%s%03d", micros, offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes));
	}

	/** The date of a CIM datetime; null when the text is not one. */
	public static Date convertFromWMITimestamp(String timestamp) {
		if (timestamp == null) {
			return null;
		}
		Matcher m = CIM_DATETIME.matcher(timestamp.trim());
		// The pattern is anchored at the start only, so any text after the offset is ignored.
		if (!m.find()) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The digits are read as UTC, and the offset is removed below. The six fraction digits
			// are microseconds, so /1000 keeps milliseconds.
			long local = format.parse(m.group(1)).getTime() + Long.parseLong(m.group(2)) / 1000;
			long offsetMs = Long.parseLong(m.group(4)) * 60000L * (m.group(3).equals("-") ? -1 : 1);
			// UTC is local minus offset: -480 gives offsetMs -28800000, which adds 8 hours.
			return new Date(local - offsetMs);
		}
		catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Seconds since this process started, from its Win32_Process creation date; the JVM's uptime
	 * when WMI gives none.
	 */
	public static long getRASecondsAlive() {
		for (WmiObject row : query("select CreationDate from Win32_Process where ProcessId = " + ProcessHandle.current().pid())) {
			Date created = convertFromWMITimestamp(row.get("CreationDate"));
			if (created != null) {
				return (System.currentTimeMillis() - created.getTime()) / 1000;
			}
		}
		// Used off Windows and when the creation date is missing or unreadable.
		return ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
	}
}
