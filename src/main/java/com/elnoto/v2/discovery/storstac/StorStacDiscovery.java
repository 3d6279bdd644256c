package com.elnoto.v2.discovery.storstac;

import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import oshi.software.os.OSProcess;

/**
 * Tells whether this host is a StorStac storage appliance: whether StorStac software runs here.
 */
@ApplicationScoped
@Default
public class StorStacDiscovery {

	/** Adds a "StorStac" state naming the running StorStac program; nothing when there is none. */
	public void discoverAllStorStac(RecordingAgentV2 ra) {
		// Only the first process whose name contains "storstac" (any case) counts, so at most one
		// state is added.
		for (OSProcess proc : new oshi.SystemInfo().getOperatingSystem().getProcesses(0, null)) {
			if (proc.getName() != null && proc.getName().toLowerCase().contains("storstac")) {
				ra.addState(new HostState(null, "StorStac", "SYSTEM", proc.getName(), "Process", "StorStac Appliance",
						ra.getTimeStamp()));
				return;
			}
		}
	}
}
