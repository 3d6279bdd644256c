package com.elnoto.v2.discovery.windows;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.WindowsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Disks, controllers and volumes of this Windows host, from WMI and diskpart. Every member
 * returns an empty result off Windows or on failure, never null.
 */
public class WindowsDiskUtil {
	private static final Logger log = Logger.getLogger(WindowsDiskUtil.class.getName());

	private static final String DISK_QUERY = "select DeviceID, Caption, Model, SerialNumber, PNPDeviceID, InterfaceType, Signature, Size, Index, SCSIPort, SCSITargetId from Win32_DiskDrive";
	private static final String CONTROLLER_QUERY = "select Availability, Caption, DeviceID, Manufacturer, DriverName from Win32_SCSIController";
	/** The key value of an association reference, e.g. Win32_DiskDrive.DeviceID="\\\\.\\PHYSICALDRIVE0". */
	private static final Pattern REF_KEY = Pattern.compile("=\"(.*)\"$");

	/** The DeviceID inside a WMI object path, unescaped. */
	private static String refKey(Object ref) {
		if (ref == null) {
			return null;
		}
		Matcher m = REF_KEY.matcher(ref.toString());
		// Greedy up to the last quote. Undoing the escapes turns \\\\.\\PHYSICALDRIVE0 into
		// \\.\PHYSICALDRIVE0, which matches the disk's DeviceID property. Null when the text has
		// no key.
		return m.find() ? m.group(1).replace("\\\\", "\\").replace("\\\"", "\"") : null;
	}

	/** Each Win32_DiskDrive mapped to the drive roots ("C:") of the logical disks on it. */
	public static Multimap<WmiObject, FileRootPath> diskInfoToDriveLetter() {
		Multimap<WmiObject, FileRootPath> result = HashMultimap.create();
		Map<String, WmiObject> disks = new HashMap<>();
		for (WmiObject disk : Wmi.query(DISK_QUERY)) {
			// Keyed by DeviceID so an association's unescaped Antecedent finds the same disk
			// object.
			disks.put(disk.get("DeviceID"), disk);
		}
		Multimap<String, String> partitionToLetters = HashMultimap.create();
		for (WmiObject link : Wmi.query("select * from Win32_LogicalDiskToPartition")) {
			// Antecedent is the partition and Dependent the logical disk, whose DeviceID is the
			// letter, e.g. C:.
			partitionToLetters.put(refKey(link.get("Antecedent")), refKey(link.get("Dependent")));
		}
		for (WmiObject link : Wmi.query("select * from Win32_DiskDriveToDiskPartition")) {
			WmiObject disk = disks.get(refKey(link.get("Antecedent")));
			// Links to disks that DISK_QUERY did not return are skipped.
			if (disk == null) {
				continue;
			}
			for (String letter : partitionToLetters.get(refKey(link.get("Dependent")))) {
				try {
					// A letter that FileRootPath rejects is logged and skipped, so the other
					// letters still map.
					result.put(disk, new FileRootPath(letter, false));
				}
				catch (RuntimeException e) {
					log.error("Drive letter " + letter, e);
				}
			}
		}
		return result;
	}

	/** Each SCSI controller mapped to the disk drives behind it (the same objects as diskInfoToDriveLetter's keys). */
	public static HashMultimap<WmiObject, WmiObject> getControllersToDisks() {
		HashMultimap<WmiObject, WmiObject> result = HashMultimap.create();
		Map<String, WmiObject> controllers = new HashMap<>();
		for (WmiObject controller : getControllersWMI()) {
			controllers.put(controller.get("DeviceID"), controller);
		}
		Map<String, WmiObject> disksByPnp = new HashMap<>();
		for (WmiObject disk : Wmi.query(DISK_QUERY)) {
			if (disk.get("PNPDeviceID") != null) {
				// Both sides are upper-cased so the match ignores case. Disks without a PNP ID
				// cannot be matched.
				disksByPnp.put(((String) disk.get("PNPDeviceID")).toUpperCase(), disk);
			}
		}
		for (WmiObject link : Wmi.query("select * from Win32_SCSIControllerDevice")) {
			WmiObject controller = controllers.get(refKey(link.get("Antecedent")));
			String pnp = refKey(link.get("Dependent"));
			// Only pairs with both ends known are kept. SCSI devices that are not disks have no
			// entry in disksByPnp.
			WmiObject disk = pnp == null ? null : disksByPnp.get(pnp.toUpperCase());
			if (controller != null && disk != null) {
				result.put(controller, disk);
			}
		}
		return result;
	}

	public static Collection<WmiObject> getControllersWMI() {
		return Wmi.query(CONTROLLER_QUERY);
	}

	/** Disk drives whose model or caption contains one of the names, in any case. */
	public static Collection<WmiObject> getFilteredDisksWMI(Collection<String> names) {
		Collection<WmiObject> result = new ArrayList<>();
		for (WmiObject disk : Wmi.query(DISK_QUERY)) {
			String text = ((String) disk.get("Model") + " " + disk.get("Caption")).toLowerCase();
			for (String name : names) {
				// Null and empty names match nothing. A disk is added once even when several names
				// match.
				if (name != null && !name.isEmpty() && text.contains(name.toLowerCase())) {
					result.add(disk);
					break;
				}
			}
		}
		return result;
	}

	/** Disk index to whether diskpart shows it as dynamic ("Dyn" column). */
	public static Map<Integer, Boolean> getIsWindowsDiskDynamic() {
		Map<Integer, Boolean> result = new HashMap<>();
		try {
			for (Map<String, String> row : WindowsUtils.parseDiskpart(runDiskpart("list disk"))) {
				// The ### cell reads e.g. "Disk 0", and its last word is the index. Rows whose
				// last word is not a number are skipped.
				String[] id = row.getOrDefault("###", "").split(" ");
				try {
					// Dyn holds * for a dynamic disk. A blank or missing cell means not dynamic.
					result.put(Integer.valueOf(id[id.length - 1]), "*".equals(row.get("Dyn")));
				}
				catch (NumberFormatException e) {
					// not a disk row
				}
			}
		}
		catch (Exception e) {
			log.error("diskpart list disk", e);
		}
		return result;
	}

	public static String[] getDiskpartListVolumeLines() {
		return runDiskpart("list volume");
	}

	public static Collection<WmiObject> getVolumesWmi() {
		return Wmi.query("select DeviceID, DirtyBitSet, Label, Capacity, FreeSpace from Win32_Volume");
	}

	/** diskpart only reads commands from a script file (/s). */
	private static String[] runDiskpart(String script) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return new String[0];
		}
		File file = null;
		try {
			file = File.createTempFile("diskpart", ".txt");
			// The script ends with exit so diskpart quits after the command.
			Files.write(file.toPath(), (script + "\r\nexit\r\n").getBytes(StandardCharsets.US_ASCII));
			return Executor.execAndGetLines(new String[] {"diskpart", "/s", file.getAbsolutePath()});
		}
		catch (IOException | RuntimeException e) {
			log.error("diskpart " + script, e);
			return new String[0];
		}
		finally {
			if (file != null) {
				// Deleted on every path, including failure.
				file.delete();
			}
		}
	}
}
