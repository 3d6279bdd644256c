package com.elnoto.v2.libraries.utils;

import com.elnoto.v2.discovery.windows.Wmi;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

import org.apache.log4j.Logger;

/**
 * The Windows services of this host, read through WMI (Win32_Service) and kept until the next
 * refresh. Off Windows there are none.
 */
@ApplicationScoped
public class ServiceService {
	private static final Logger log = Logger.getLogger(ServiceService.class.getName());

	private static final String QUERY = "select Name, DisplayName, State, ProcessId from Win32_Service";

	/** lower-case service name -> its WMI row */
	private volatile Map<String, WmiObject> services;

	/** Reads the services again. */
	public void constructOrRefresh() {
		// A new map is filled and then swapped in at the end, so readers never see it half-filled.
		Map<String, WmiObject> found = new HashMap<>();
		try {
			for (WmiObject row : Wmi.query(QUERY)) {
				String name = row.get("name");
				if (name != null) {
					// Keys are lower case so that lookups ignore case, as Windows service names
					// do.
					found.put(name.toLowerCase(), row);
				}
			}
		} catch (Exception e) {
			log.error("Could not read the Windows services", e);
		}
		// On a failed query, the rows read so far are installed. Services is then no longer null,
		// so getService does not read again on its own.
		services = found;
	}

	/**
	 * @param name service (key) name, in any case
	 * @return a new item for the service as last read (read first if never read), or null when the
	 *         host has no such service. Its state is upper case, e.g. "RUNNING", "STOPPED".
	 */
	public WindowsServiceItem getService(String name) {
		if (services == null) {
			// Two threads may both read on the first call; each installs a complete map and the
			// last one wins.
			constructOrRefresh();
		}
		WmiObject row = name == null ? null : services.get(name.toLowerCase());
		if (row == null) {
			return null;
		}
		WindowsServiceItem item = new WindowsServiceItem();
		String serviceName = row.get("name");
		String state = row.get("state");
		item.setIdentification(serviceName, 1);
		item.setServiceName(serviceName);
		item.setDisplayName(row.get("displayname"));
		item.setServiceState(state == null ? null : state.toUpperCase());
		// Only "RUNNING" counts as online; every other state, including STOPPED, is offline.
		item.setOnline("RUNNING".equals(item.getServiceState()));
		try {
			String pid = row.get("processid");
			item.setPid(pid == null ? null : Long.valueOf(pid.trim()));
		} catch (NumberFormatException e) {
			log.debug("Unreadable process id of service " + serviceName);
		}
		return item;
	}
}
