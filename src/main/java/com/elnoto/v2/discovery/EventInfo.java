package com.elnoto.v2.discovery;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.discovery.windows.Wmi;
import com.elnoto.v2.discovery.windows.WmiObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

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
		// Lower bound: now minus days.
		String since = Wmi.convertToWMITimestamp(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
		String query = "SELECT SourceName, EventCode, Message, TimeGenerated FROM Win32_NTLogEvent WHERE Logfile = '"
				+ logName.replace("'", "") + "' AND (EventType = 1 OR EventType = 5) AND TimeGenerated >= '" + since + "'";
		try {
			for (WmiObject row : Wmi.query(query)) {
				String source = row.get("SourceName");
				String code = row.get("EventCode");
				String message = row.get("Message");
				// The name is log plus source, e.g. "System: Disk". The level is "error" for audit
				// failures too.
				result.add(new Events(logName + ": " + source, code, "error", message, Wmi.convertFromWMITimestamp(row.get("TimeGenerated"))));
			}
		} catch (Exception e) {
			// A failure partway keeps the rows already read.
			log.error("Could not read the " + logName + " event log", e);
		}
		return result;
	}
}
