package com.elnoto.v2.discovery;

import com.cysalio.utils.WmiUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.discovery.windows.WmiObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Reads the Windows event logs through WMI (Win32_NTLogEvent).
 */
@ApplicationScoped
@Default
public class EventInfo {
	private static Logger log = Logger.getLogger(EventInfo.class.getName());

	/**
	 * The errors (and failed audits) that the named log ("System", "Application", "Security")
	 * recorded in the last {@code days} days, as "error" events; empty off Windows.
	 */
	public Collection<Events> events(String logName, int days) {
		List<Events> result = new ArrayList<>();
		if (!SystemUtils.IS_OS_WINDOWS) {
			return result;
		}
		SimpleDateFormat wmiDate = new SimpleDateFormat("yyyyMMddHHmmss");
		wmiDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		String since = wmiDate.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)))
				+ ".000000+000";
		String query = "SELECT SourceName, EventCode, Message, TimeGenerated FROM Win32_NTLogEvent WHERE Logfile = '"
				+ logName.replace("'", "") + "' AND (EventType = 1 OR EventType = 5) AND TimeGenerated >= '" + since + "'";
		try {
			for (WmiObject row : WmiUtils.getQueryResults(query)) {
				String source = row.get("SourceName");
				String code = row.get("EventCode");
				String message = row.get("Message");
				result.add(new Events(logName + ": " + source, code, "error", message, parseWmiDate(row.get("TimeGenerated"))));
			}
		} catch (Exception e) {
			log.error("Could not read the " + logName + " event log", e);
		}
		return result;
	}

	/** "20261212063000.000000-300" (local time, offset in minutes) to a Date; null when unreadable. */
	static Date parseWmiDate(String wmi) {
		if (wmi == null || wmi.length() < 25) {
			return null;
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			long offsetMinutes = Long.parseLong(wmi.substring(21).replace("+", ""));
			return new Date(f.parse(wmi.substring(0, 14)).getTime() - TimeUnit.MINUTES.toMillis(offsetMinutes));
		} catch (ParseException | NumberFormatException e) {
			return null;
		}
	}
}
