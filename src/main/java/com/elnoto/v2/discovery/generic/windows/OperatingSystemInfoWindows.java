package com.elnoto.v2.discovery.generic.windows;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.OperatingSystemInfo;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import oshi.software.os.OperatingSystem;

@Windows
@Default
@ApplicationScoped
public class OperatingSystemInfoWindows extends OperatingSystemInfo {
	private static final Logger log = Logger.getLogger(OperatingSystemInfoWindows.class.getName());

	/** Manufacturer, family and version, e.g. "Microsoft Windows Server 2019 build 17763". */
	@Override
	public String getOperatingSystemName() {
		OperatingSystem os = new oshi.SystemInfo().getOperatingSystem();
		// The three parts are joined with single spaces; the version text carries the build.
		return os.getManufacturer() + " " + os.getFamily() + " " + os.getVersion();
	}

	/**
	 * True when Windows Update or servicing waits for a restart, or files are queued to be
	 * replaced at the next boot; null off Windows.
	 */
	@Override
	public Boolean getDoesOsNeedRestart() {
		// Null means unknown off Windows, not "no restart needed".
		if (!SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		try {
			// Any one of the three registry markers means a restart is pending. The checks stop at
			// the first that is found.
			return Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE,
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Component Based Servicing\\RebootPending")
					|| Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE,
							"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\WindowsUpdate\\Auto Update\\RebootRequired")
					|| Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE,
							"SYSTEM\\CurrentControlSet\\Control\\Session Manager", "PendingFileRenameOperations");
		}
		catch (RuntimeException e) {
			log.error("", e);
			// A registry error gives null (unknown) rather than false.
			return null;
		}
	}
}
