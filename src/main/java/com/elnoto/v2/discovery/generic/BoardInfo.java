package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.discovery.linux.RunnerUtil;
import com.elnoto.v2.discovery.windows.Wmi;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * The BIOS and main board of the host: Win32_BIOS and Win32_BaseBoard on Windows, the DMI
 * tables elsewhere.
 */
@ApplicationScoped
@Default
public class BoardInfo {
	private static Logger log = Logger.getLogger(BoardInfo.class.getName());

	/**
	 * BIOS and board facts by name, e.g. "BIOS Vendor" -> "SeaBIOS", "Board Product Name" ->
	 * "X11SPL-F"; only those the host gives.
	 */
	public LinkedHashMap<String, String> getBios() {
		// LinkedHashMap keeps the facts in the order the host gives them.
		LinkedHashMap<String, String> bios = new LinkedHashMap<>();
		if (SystemUtils.IS_OS_WINDOWS) {
			// The prefix keeps BIOS and board fields apart, since both tables have Manufacturer
			// and SerialNumber.
			addWmi(bios, "BIOS ", "SELECT Manufacturer, SMBIOSBIOSVersion, ReleaseDate, SerialNumber FROM Win32_BIOS");
			addWmi(bios, "Board ", "SELECT Manufacturer, Product, Version, SerialNumber FROM Win32_BaseBoard");
		} else {
			addDmi(bios, "BIOS ", RunnerUtil.getDmi("bios"));
			addDmi(bios, "Board ", RunnerUtil.getDmi("baseboard"));
		}
		return bios;
	}

	/**
	 * Lines with no colon, or starting with one, are skipped. A repeated key keeps its last value.
	 */
	private static void addDmi(Map<String, String> to, String prefix, String dmi) {
		for (String line : dmi.split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// Only the first colon splits, so a value that contains colons stays whole. Trim
				// also drops a trailing \r.
				to.put(prefix + line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
	}

	private static void addWmi(Map<String, String> to, String prefix, String query) {
		try {
			for (WmiObject row : Wmi.query(query)) {
				for (Map.Entry<String, Object> e : row.entrySet()) {
					if (e.getValue() != null) {
						to.put(prefix + e.getKey(), e.getValue().toString().trim());
					}
				}
			}
		} catch (Exception e) {
			// A failed query is only logged; the map keeps whatever the other query added.
			log.error("Could not query " + query, e);
		}
	}

	/** The BIOS map is plain JSON already; nothing to prepare. */
	public void prepareForJson(RecordingAgentV2 ri) {
	}
}
