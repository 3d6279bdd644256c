package com.elnoto.v2.discovery.generic.windows;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.SystemInfo;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class SystemInfoWindows extends SystemInfo {
	private static final Logger log = Logger.getLogger(SystemInfoWindows.class.getName());

	private static final String SERVER_PARAMETERS = "SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Parameters";

	/** Windows paths are kept as they are (backslashes and case), since processes are grouped by them. */
	@Override
	protected String modifyExeName(String exeName) {
		return exeName;
	}

	/** The computer description set in Windows (the server comment); null when unset or off Windows. */
	@Override
	public String getHostDescription() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		try {
			// Existence is checked first, since reading a missing value raises an error rather
			// than returning null.
			if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, SERVER_PARAMETERS, "srvcomment")) {
				return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, SERVER_PARAMETERS, "srvcomment");
			}
		}
		catch (RuntimeException e) {
			// Errors are logged and then give null, the same result as an unset description.
			log.error("", e);
		}
		return null;
	}
}
