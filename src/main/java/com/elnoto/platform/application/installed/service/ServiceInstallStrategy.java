/*
 * An install check that looks for Windows services by their registry keys. Every listed service
 * must exist, checked in order and stopping at the first missing one. A service's state does not
 * matter, and off Windows the answer is false.
 */
package com.elnoto.platform.application.installed.service;

import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.Strategy;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Installed when every Windows service that the strategy lists exists on this host (running or
 * not). Windows keeps each service under HKLM\SYSTEM\CurrentControlSet\Services\&lt;name&gt;.
 */
public class ServiceInstallStrategy extends InstallStrategy {
	private static final Logger log = Logger.getLogger(ServiceInstallStrategy.class.getName());

	/**
	 * The trailing backslash lets a service name be appended directly. Example: name "X" gives
	 * SYSTEM\CurrentControlSet\Services\X.
	 */
	static final String SERVICES_KEY = "SYSTEM\\CurrentControlSet\\Services\\";

	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
		if (strategy.services().length == 0) {
			// A strategy that lists no services never counts as installed.
			return false;
		}
		for (Service service : strategy.services()) {
			if (!serviceExists(service.name())) {
				log.debug("Service " + service.name() + " not found for " + parameters.get("beanClass"));
				return false;
			}
		}
		return true;
	}

	protected boolean serviceExists(String name) {
		// On other systems this returns before any JNA call, so no native library is loaded.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return false;
		}
		// Only the key's existence is checked; its values are not read.
		return Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, SERVICES_KEY + name);
	}
}
