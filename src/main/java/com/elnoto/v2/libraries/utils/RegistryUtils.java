package com.elnoto.v2.libraries.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Installed programs, read from the HKLM Uninstall keys (64- and 32-bit views). Empty off Windows.
 */
public class RegistryUtils {
	private static final Logger log = Logger.getLogger(RegistryUtils.class.getName());

	private static final String[] UNINSTALL_KEYS = {
			"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
			"SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"};

	/** Registry key of each installed program (under HKLM) to its DisplayName. */
	public static Map<String, String> getInstalledProgramNames() {
		// Programs without a DisplayName are left out.
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, Object> entry : getAllRegistryDataForAllInstalledPrograms().entrySet()) {
			// Every value in the map comes from registryGetValues, which returns a Map.
			Object name = ((Map<?, ?>) entry.getValue()).get("DisplayName");
			if (name != null) {
				result.put(entry.getKey(), name.toString());
			}
		}
		return result;
	}

	/** Registry key of each installed program (under HKLM) to all of its values. */
	public static Map<String, Object> getAllRegistryDataForAllInstalledPrograms() {
		Map<String, Object> result = new HashMap<>();
		// Off Windows, no JNA call is made and the map is empty.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return result;
		}
		for (String root : UNINSTALL_KEYS) {
			try {
				if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, root)) {
					continue;
				}
				for (String sub : Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, root)) {
					// The full path is the key, so the same subkey name under both views gives two
					// entries.
					String key = root + "\\" + sub;
					try {
						result.put(key, Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, key));
					}
					catch (RuntimeException e) {
						log.debug("Unreadable key " + key);
					}
				}
			}
			catch (RuntimeException e) {
				log.error("Reading " + root, e);
			}
		}
		return result;
	}
}
