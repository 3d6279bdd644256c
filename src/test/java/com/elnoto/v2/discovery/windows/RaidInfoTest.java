package com.elnoto.v2.discovery.windows;

import com.elnoto.platform.TestAgent;
import com.elnoto.v2.discovery.raid.windows.RaidParser;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.CDI;

import org.junit.Test;

/**
 * The started agent with the resource path at stubs/: the parsers whose stand-in reports a controller are the beans
 * (diskpart has no RAID volume here, so WindowsParser is vetoed), and getVolumes() holds what each of them parsed
 * from stubs/raid-layout.txt - for MegaCli two virtual drives on adapter 0, one of them spanned.
 */
public class RaidInfoTest {

	@Test
	public void volumesOfTheInstalledRaidTools() {
		// The agent is started once per JVM and shared by every test that calls this.
		TestAgent.ensureStarted();
		Set<String> keys = new TreeSet<>();
		// Any.Literal selects beans of every qualifier, so no parser is missed.
		for (RaidParser parser : CDI.current().select(RaidParser.class, Any.Literal.INSTANCE)) {
			keys.add(parser.getKey());
		}
		// A TreeSet makes the order stable for the string comparison.
		assertEquals("[HPACUCLI, LSIUTIL, MEGACLI, PERCCLI, RAIDCFG, RSTCLI]", keys.toString());

		Map<String, Volume> byName = new HashMap<>();
		VolumeInfoWindows volumeInfo = TestAgent.bean(VolumeInfoWindows.class);
		// getVolumes() holds the parsed results only after init().
		volumeInfo.init();
		for (Volume volume : volumeInfo.getVolumes()) {
			// Volumes without a name are keyed by their first disk group's name.
			String name = volume.getName() != null ? volume.getName() : volume.getDiskGroups().iterator().next().getName();
			byName.put(name, volume);
		}
		assertEquals(new HashSet<>(Arrays.asList("OS", "VIDEO", "ARCHIVE", "PhysicalDrive0", "unassigned", "DATA",
				"Volume 1", "Volume_0000")), byName.keySet());

		Volume os = byName.get("OS");
		assertEquals("Adapter:0 Target:0", os.getIdentifier());
		assertEquals(299439751168L, (long) os.getSize());
		assertEquals("DISK GROUP: 0 [] [SPAN: 0 [0, 1]]", layout(os.getDiskGroups().iterator().next()));
		Volume video = byName.get("VIDEO");
		assertEquals("Adapter:0 Target:1", video.getIdentifier());
		assertEquals("DISK GROUP: 1 [] [SPAN: 0 [2, 3], SPAN: 1 [4, 5]]", layout(video.getDiskGroups().iterator().next()));
	}

	/**
	 * Renders "name [slots]", with the spans appended only when present. For example, "DISK GROUP:
	 * 0 [] [SPAN: 0 [0, 1]]" is a group holding no disks itself and one span with slots 0 and 1.
	 */
	private static String layout(DiskGroup group) {
		List<String> slots = new ArrayList<>();
		for (Disk disk : group.getDisks()) {
			slots.add(disk.getSlot());
		}
		List<String> spans = new ArrayList<>();
		for (DiskGroup span : group.getDiskGroups()) {
			spans.add(layout(span));
		}
		return group.getName() + " " + slots + (spans.isEmpty() ? "" : " " + spans);
	}
}
