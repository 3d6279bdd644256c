package com.elnoto.v2.discovery.devicemanagement.acms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Programs known not to be an access-control management system, although they may hold
 * connections to door-controller ports (system processes, database servers, the agent itself).
 */
public class UnsupportedAcms {
	/**
	 * Names are lower-case and without folder. Both "java.exe" and "java" are listed, so the
	 * Windows and Unix forms both match.
	 */
	private static final Set<String> TCP_EXE_BLACKLIST = new HashSet<>(Arrays.asList("system", "svchost.exe",
			"services.exe", "lsass.exe", "java.exe", "javaw.exe", "java", "sqlservr.exe", "chrome.exe",
			"firefox.exe", "msedge.exe", "teamviewer.exe", "mstsc.exe", "sshd"));

	/** True for a program (case-insensitive name, with or without folder) that is not an ACMS. */
	public static boolean isTcpExeBlacklisted(String exe) {
		// Null is never blacklisted.
		if (exe == null) {
			return false;
		}
		// Everything up to the last slash or backslash is dropped, e.g. "
		// C:\Windows\System32\svchost.exe" becomes "svchost.exe".
		String name = exe.trim().replaceAll("^.*[\\\\/]", "").toLowerCase();
		return TCP_EXE_BLACKLIST.contains(name);
	}
}
