package com.elnoto.v2.discovery.vms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Programs known not to be a video management system, although they may hold camera stream
 * connections (browsers, media players, remote desktop tools, system processes, the agent itself).
 */
public class UnsupportedVms {
	/**
	 * Entries are lower case, because lookups are lower-cased.
	 */
	private static final Set<String> TCP_EXE_BLACKLIST = new HashSet<>(Arrays.asList("system", "svchost.exe",
			"services.exe", "lsass.exe", "java.exe", "javaw.exe", "java", "chrome.exe", "chrome", "firefox.exe",
			"firefox", "msedge.exe", "iexplore.exe", "vlc.exe", "vlc", "ffmpeg.exe", "ffmpeg", "teamviewer.exe",
			"anydesk.exe", "mstsc.exe", "onedrive.exe", "sshd", "systemd-resolved"));

	/** True for a program (case-insensitive name, with or without folder) that is not a VMS. */
	public static boolean isTcpExeBlacklisted(String exe) {
		if (exe == null) {
			return false;
		}
		// The folder is stripped at either separator: "C:\Tools\VLC\vlc.exe" becomes "vlc.exe". A
		// null name is never listed.
		String name = exe.trim().replaceAll("^.*[\\\\/]", "").toLowerCase();
		return TCP_EXE_BLACKLIST.contains(name);
	}
}
