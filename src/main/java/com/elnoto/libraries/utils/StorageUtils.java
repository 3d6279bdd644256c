package com.elnoto.libraries.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

/**
 * Volume ids (\\?\Volume{GUID}\) and their mount points, read from mountvol. Empty off Windows.
 */
public class StorageUtils {

	/** Mount point, lower case with a trailing backslash ("c:\", "c:\mnt\x\"), to volume id. */
	public static Map<String, String> getMountPointsMap() {
		Map<String, String> result = new HashMap<>();
		Multimap<String, String> volumes = getVolumeIdToMountPointsMap();
		for (Map.Entry<String, String> entry : volumes.entries()) {
			// Lower-cased to match the key built in getVolumeId.
			result.put(entry.getValue().toLowerCase(), entry.getKey());
		}
		return result;
	}

	/** Volume id to its mount points as mountvol prints them. */
	public static Multimap<String, String> getVolumeIdToMountPointsMap() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return HashMultimap.create();
		}
		return parseMountvol(Executor.execAndGetLines(new String[] {"mountvol"}));
	}

	/** Every mount point of the volume that holds the given drive letter or mount point. */
	public static Collection<String> getSiblingMountPoints(String mountPoint) {
		String volumeId = getVolumeId(mountPoint);
		if (volumeId == null) {
			return new ArrayList<>();
		}
		// The result includes the given mount point itself.
		return new ArrayList<>(getVolumeIdToMountPointsMap().get(volumeId));
	}

	/** The volume id of a drive letter ("C:") or mount point ("c:\mnt\x"), or null. */
	public static String getVolumeId(String mountPoint) {
		if (mountPoint == null || !SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		String key = mountPoint.trim().toLowerCase();
		// "C:" becomes "c:\", the form the map's keys have.
		if (!key.endsWith("\\")) {
			key = key + "\\";
		}
		return getMountPointsMap().get(key);
	}

	/**
	 * mountvol lists each volume id on its own line, followed by its indented mount points or a
	 * "*** NO MOUNT POINTS ***" style note.
	 */
	static Multimap<String, String> parseMountvol(String[] lines) {
		Multimap<String, String> result = HashMultimap.create();
		String volumeId = null;
		for (String line : lines) {
			String trimmed = line.trim();
			// A volume id line starts a new group.
			if (trimmed.startsWith("\\\\?\\Volume")) {
				volumeId = trimmed;
			}
			else if (trimmed.isEmpty()) {
				// A blank line ends the group, so text after the list is not taken as a mount
				// point.
				volumeId = null;
			}
			else if (volumeId != null && !trimmed.startsWith("***")) {
				result.put(volumeId, trimmed);
			}
		}
		return result;
	}
}
