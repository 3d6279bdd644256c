package com.cysalio.utils;

import com.elnoto.v2.discovery.windows.Wmi;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

/**
 * OpenHardwareMonitor (a Windows program) publishes the hardware sensors that the agent reads
 * through WMI; this tells whether it is running.
 */
@ApplicationScoped
@Default
public class OpenHardwareMonitorService {
	private static Logger log = Logger.getLogger(OpenHardwareMonitorService.class.getName());

	/** True when an OpenHardwareMonitor.exe process runs; always false off Windows. */
	public boolean detectOhmRunning() {
		try {
			// Any failure of the WMI query, including off Windows, counts as not running.
			return !Wmi.query("SELECT ProcessId FROM Win32_Process WHERE Name = 'OpenHardwareMonitor.exe'").isEmpty();
		} catch (Exception e) {
			log.error("Could not look for OpenHardwareMonitor", e);
			return false;
		}
	}
}
