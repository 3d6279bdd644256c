/*
 * Tests SmartInfoWindows on fixed inputs, so no tool has to be present. The private parseSmartctl
 * is reached by reflection and fed output split into lines; it fills a Disk, and Gson exposes the
 * fields that have no getters. The tests also cover turning a drive-to-partition multimap into
 * disks and calling runSmartctl when no executable is found.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class SmartInfoWindowsTest {
	private final SmartInfoWindows siw = new SmartInfoWindows();

	/**
	 * The type is preset to PHYSICAL so each test can see whether parsing changes it.
	 */
	private Disk parse(String output) throws Exception {
		Method m = SmartInfoWindows.class.getDeclaredMethod("parseSmartctl", Disk.class, String[].class);
		m.setAccessible(true);
		Disk disk = new Disk();
		disk.setType("PHYSICAL");
		// The cast hands the whole array over as one argument instead of spreading it as varargs.
		m.invoke(siw, disk, (Object) output.split("\n"));
		return disk;
	}

	/** ATA output: info block up to the blank line, error count and the attribute table. */
	@Test
	public void parsesAtaDisk() throws Exception {
		// Worked values: "1,000,204,886,016 bytes" gives size 1000204886016 with the commas
		// dropped, "7200 rpm" gives 7200, and "512 bytes logical/physical" gives a logical sector
		// size of 512.
		Disk disk = parse("smartctl 7.2 2020-12-30 r5155 [x86_64-w64-mingw32-w10-20H2] (sf-7.2-1)\n\n"
				+ "=== START OF INFORMATION SECTION ===\n"
				+ "Model Family:     Seagate Barracuda 7200.14 (AF)\n"
				+ "Device Model:     ST1000DM003-1CH162\n"
				+ "Serial Number:    Z1D5ABCD\n"
				+ "LU WWN Device Id: 5 000c50 0a1b2c3d4\n"
				+ "Firmware Version: CC47\n"
				+ "User Capacity:    1,000,204,886,016 bytes [1.00 TB]\n"
				+ "Sector Size:      512 bytes logical/physical\n"
				+ "Rotation Rate:    7200 rpm\n\n"
				+ "=== START OF READ SMART DATA SECTION ===\n"
				+ "Vendor Specific SMART Attributes with Thresholds:\n"
				+ "ID# ATTRIBUTE_NAME          FLAG     VALUE WORST THRESH TYPE      UPDATED  WHEN_FAILED RAW_VALUE\n"
				+ "  1 Raw_Read_Error_Rate     0x000f   117   099   006    Pre-fail  Always       -       157328936\n"
				+ "194 Temperature_Celsius     0x0022   038   045   000    Old_age   Always       -       38 (0 18 0 0 0)\n\n"
				+ "ATA Error Count: 3 (device log contains only the most recent five errors)\n");
		assertEquals("Z1D5ABCD", disk.getIdentifier());
		assertEquals("ST1000DM003-1CH162", disk.getModel());
		// The LU WWN line becomes the address with its inner spaces kept.
		assertEquals("5 000c50 0a1b2c3d4", disk.getAddress());
		assertEquals("PHYSICAL", disk.getType());
		JsonObject json = new Gson().toJsonTree(disk).getAsJsonObject();
		assertEquals(1000204886016L, json.get("size").getAsLong());
		assertEquals(7200, json.get("rpm").getAsInt());
		assertEquals(512, json.get("sectorSizeLogical").getAsInt());
		JsonObject smart = json.getAsJsonObject("smart");
		// The error count is the first number after "ATA Error Count:", which is 3 here.
		assertEquals(3, smart.get("ataErrorCount").getAsLong());
		JsonObject attrs = smart.getAsJsonObject("attributeValues");
		// Attributes are keyed by their ID column; for row 194, VALUE 038 reads as 38, WORST 045
		// as 45, and raw "38 (0 18 0 0 0)" keeps only its first number, 38.
		assertEquals(2, attrs.size());
		assertEquals(157328936L, attrs.getAsJsonObject("1").get("raw").getAsLong());
		assertEquals(38, attrs.getAsJsonObject("194").get("value").getAsLong());
		assertEquals(45, attrs.getAsJsonObject("194").get("worst").getAsLong());
		assertEquals(38, attrs.getAsJsonObject("194").get("raw").getAsLong());
	}

	/** A SCSI logical unit with a unit id, device type disk and no transport protocol is a RAID volume. */
	@Test
	public void marksScsiLogicalUnitAsRaid() throws Exception {
		String info = "=== START OF INFORMATION SECTION ===\n"
				+ "Vendor:               DELL\n"
				+ "Product:              PERC H730P Mini\n"
				+ "Revision:             4.30\n"
				+ "Logical block size:   512 bytes\n"
				+ "Logical Unit id:      0x61866da0abcdef0020c3a1b20d0e1f2a\n"
				+ "Serial number:        002a1f0e0db2a1c3205e0c3a0aa08661\n"
				+ "Device type:          disk\n";
		// The output ends on a blank line with no transport protocol line; this case sets the type
		// LOGICAL_RAID and produces no smart data.
		Disk raid = parse(info + "\n");
		assertEquals("LOGICAL_RAID", raid.getType());
		assertEquals("DELL", raid.getManufacturer());
		assertEquals("PERC H730P Mini", raid.getModel());
		assertEquals("0x61866da0abcdef0020c3a1b20d0e1f2a", raid.getAddress());
		assertEquals("002a1f0e0db2a1c3205e0c3a0aa08661", raid.getIdentifier());
		assertNull(new Gson().toJsonTree(raid).getAsJsonObject().get("smart"));
		// The same block with a transport protocol line keeps the type PHYSICAL.
		assertEquals("PHYSICAL", parse(info + "Transport protocol:   SAS (SPL-3)\n\n").getType());
	}

	/** Every drive of the partition map comes back as a disk with its partitions, named "physicaldriveN" or not. */
	@Test
	public void keepsEveryDriveWithItsPartitions() {
		Multimap<String, Partition> drives = HashMultimap.create();
		Partition c = new Partition();
		c.addDirectory("C:\\");
		Partition e = new Partition();
		e.addDirectory("E:\\");
		// One key follows the physical drive naming and one does not; both must still come back as
		// disks.
		drives.put("\\\\.\\PHYSICALDRIVE0", c);
		drives.put("\\\\.\\StorageSpace1", e);
		Multimap<Disk, Partition> disks = siw.physicalDriveToDiskWithPartitions(drives);
		assertEquals(2, disks.keySet().size());
		assertTrue(disks.containsValue(c));
		assertTrue(disks.containsValue(e));
	}

	/** Without a smartctl executable the disk comes back unchanged; null input gives null. */
	@Test
	public void runSmartctlWithoutToolLeavesDisk() {
		Disk disk = new Disk();
		// The same Disk object is returned and its identifier stays unset; a null disk gives null.
		assertSame(disk, siw.runSmartctl(disk, "pd0"));
		assertNull(disk.getIdentifier());
		assertNull(siw.runSmartctl(null, "pd0"));
	}
}
