package com.elnoto.v2.discovery.raid.windows;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Each parser on tool output of its own (src/test/resources/raid), checked through one line per volume:
 * volume{name id size unit status} group{name id raid size status} disk{slot encl size status id serial spare}.
 */
public class RaidParsersTest {

	static String[] output(String name) throws IOException {
		// Splitting on \r?\n gives the same lines from files with CRLF or LF endings.
		return IOUtils.toString(RaidParsersTest.class.getResourceAsStream("/raid/" + name), StandardCharsets.UTF_8)
				.split("\r?\n");
	}

	static Object field(Object o, String name) {
		// Walks up the superclasses because fields such as unitSize or serialNumber may be
		// declared in a parent class.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Describes a deep copy, as the collection stores one (the parse result goes into the record's debug map). */
	@SuppressWarnings("unchecked")
	static String describe(Collection<Volume> volumes) throws IOException {
		// A TreeSet sorts the lines, so the parser's volume order does not matter; two identical
		// volumes would show as one line.
		TreeSet<String> lines = new TreeSet<>();
		try {
			volumes = (Collection<Volume>) GeneralUtils.getDeepClone(volumes);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		for (Volume v : volumes) {
			lines.add("V " + common(v) + field(v, "unitSize") + " " + groups(v.getDiskGroups()));
		}
		return String.join("\n", lines);
	}

	private static String common(Storage s) {
		return s.getName() + "|" + s.getIdentifier() + "|" + s.getSize() + "|" + s.getStatus() + "|";
	}

	private static String groups(Collection<DiskGroup> groups) {
		List<String> out = new ArrayList<>();
		for (DiskGroup g : groups) {
			List<String> disks = new ArrayList<>();
			for (Disk d : g.getDisks()) {
				disks.add(d.getSlot() + "|" + d.getEnclosure() + "|" + d.getSize() + "|" + d.getStatus() + "|"
						+ d.getIdentifier() + "|" + field(d, "serialNumber") + "|" + field(d, "isSpare"));
			}
			out.add("G " + common(g) + field(g, "raidType") + " " + disks + groups(g.getDiskGroups()));
		}
		// A group with no child groups adds nothing after its disk list.
		return out.isEmpty() ? "" : out.toString();
	}

	/** Spans: a RAID 10 group holds one span group per span; the VD text repeated under each span counts once. */
	@Test
	public void megacli() throws IOException {
		String[] lines = output("mega.txt");
		// grabData is overridden so the parser reads the resource instead of running the tool.
		MegacliParser parser = new MegacliParser() {
			@Override
			public String[] grabData() {
				return lines;
			}
		};
		// RAID 10 is a group of RAID type 0 with no disks of its own, holding one RAID 1 span
		// group per span. The failed disk sits in the second span and the volume reads Degraded.
		assertEquals("V OS|Adapter:0 Target:0|299439751168|Optimal|65536 [G DISK GROUP: 0|Adapter:0 DISK GROUP: 0|null|null|0 [][G SPAN: 0|Adapter:0 Span:0x00|null|null|1 [0|32|299999170658|Online, Spun Up|SEAGATE ST9300653SS YS0AS0K1ABCD|null|null, 1|32|299999170658|Online, Spun Up|SEAGATE ST9300653SS YS0AS0K1ABCE|null|null]]]" + "\n"
				+ "V VIDEO|Adapter:0 Target:1|1197368162648|Degraded|262144 [G DISK GROUP: 1|Adapter:0 DISK GROUP: 1|null|null|0 [][G SPAN: 0|Adapter:0 Span:0x10|null|null|1 [2|32|600126116593|Online, Spun Up|SEAGATE ST600MM0006 S0M1AB01|null|null], G SPAN: 1|Adapter:0 Span:0x11|null|null|1 [4|32|600126116593|Failed|SEAGATE ST600MM0006 S0M1AB03|null|null]]]",
				describe(parser.parseData()));
	}

	/** Spare drive in an array, an unassigned drive in a volume of its own, mount points as placeholders, "RAID 1+0" whole. */
	@Test
	public void hp() throws IOException {
		String[] lines = output("hp.txt");
		HpacucliParser parser = new HpacucliParser() {
			@Override
			public String[] grabData() {
				return lines;
			}
		};
		Collection<Volume> volumes = parser.parseData();
		// Slot 4 is the spare (true), and slot 5, in no array, becomes a volume with a null name
		// whose identifier starts with "unassigned ".
		assertEquals("V PhysicalDrive1|600508B1001C0A0B|599899557068|OK|131072 [G Array B|B-PDNLH0BRH123|null|OK|RAID 1+0 [1|1I:1|300000000000|OK|6SE1AAA1|6SE1AAA1|false, 2|1I:1|300000000000|Failed|6SE1AAA2|6SE1AAA2|false, 4|1I:1|300000000000|OK|6SE1AAA4|6SE1AAA4|true]]" + "\n"
				+ "V null|unassigned PDNLH0BRH123|null|null|null [G unassigned|unassigned PDNLH0BRH123|null|null|null [5|2I:1|1000000000000|OK|6SE1AAA5|6SE1AAA5|false]]",
				describe(volumes));
		Volume logical = volumes.stream().filter(v -> "PhysicalDrive1".equals(v.getName())).findFirst().get();
		// The mount point comes back as a partition named "E:".
		assertEquals("E:", logical.getPartitions().iterator().next().getHumanName());
	}

	/**
	 * A hot spare PhysDisk that is no volume's member is passed over; slots come from the SAS table. The
	 * stripe size reads with or without "(unit)"; a state line may also carry size and inquiry data, and
	 * say ONLINE in capitals.
	 */
	@Test
	public void lsi() throws IOException {
		String[] lines = output("lsi.txt");
		LsiutilParser parser = new LsiutilParser() {
			@Override
			public HashMap<Integer, Integer> getPortScsiNumberMap() {
				HashMap<Integer, Integer> ports = new HashMap<>();
				ports.put(1, 3);
				return ports;
			}

			@Override
			public String[] grabDataSpecifics(int portNum) {
				assertEquals(1, portNum);
				return lines;
			}
		};
		Collection<Volume> volumes = parser.parseData();
		assertEquals("V null|4739313000001004|null|null|null [G Volume 1|4739313000001004|18253611008|optimal, enabled|1 [null|3|73407433539|ONLINE|Bus 0 Target 4|null|null]]" + "\n"
				+ "V null|ff66554433221100|null|null|null [G FAST|ff66554433221100|292057776128|optimal, enabled|0 [4|3|146812174336|online|Bus 0 Target 0|null|null, 5|3|146812174336|online|Bus 0 Target 1|null|null]]",
				describe(volumes));
		for (Volume v : volumes) {
			DiskGroup g = v.getDiskGroups().iterator().next();
			Disk d = g.getDisks().iterator().next();
			// Both groups read 65536 as stripe size, with or without a unit in the text.
			assertEquals(g.getName(), 65536L, field(g, "unitSize"));
			assertEquals(g.getName(), "Volume 1".equals(g.getName()) ? "ST973401FSUN72G" : "ST9146802SS", d.getModel());
			// Online is true for "ONLINE" and "online" alike.
			assertEquals(g.getName(), true, d.getOnline());
		}
	}

	/** A failed member disk, and an unassigned disk that belongs to no volume. */
	@Test
	public void raidcfg() throws IOException {
		String[] lines = output("raidcfg.txt");
		RaidCfgParser parser = new RaidCfgParser() {
			@Override
			public String[] grabData() {
				return lines;
			}
		};
		// Disk sizes stay null, the array id is 0, and a failed member leaves the volume and array
		// Degraded.
		assertEquals("V Volume 1|RAIDVOLSER|1000190509056|Degraded|null [G Array 1|0|2000401989632|Degraded|1 [0|0|null|Healthy|Z1D5ABCD|Z1D5ABCD|null, 3|0|null|Failed|Z1D5ABCE|Z1D5ABCE|null]]",
				describe(parser.parseData()));
	}

	@Test
	public void rstcli() throws IOException {
		String[] lines = output("rst.txt");
		RstcliParser parser = new RstcliParser() {
			@Override
			public String[] grabData() {
				return lines;
			}
		};
		// The names double as identifiers, and the array size equals the volume size.
		assertEquals("V Volume_0001|Volume_0001|2000402492948|null|null [G Array_0001|Array_0001|2000402492948|null|0 [null|null|1000201246474|null|WD-WCC4E1234567|WD-WCC4E1234567|null, null|null|1000201246474|null|WD-WCC4E1234568|WD-WCC4E1234568|null]]",
				describe(parser.parseData()));
	}

	/** diskpart's RAID volumes only; the plain partition C is left out; a volume with no letter takes no partition. */
	@Test
	public void windows() throws IOException {
		String[] lines = output("diskpart.txt");
		WindowsParser parser = new WindowsParser() {
			@Override
			public String[] grabData() {
				return lines;
			}
		};
		Collection<Volume> volumes = parser.parseData();
		Disk disk = new Disk();
		disk.setIdentifier("PHYSICALDRIVE1");
		Partition e = new Partition();
		e.addDirectory("E:\\");
		Multimap<Disk, Partition> partitions = HashMultimap.create();
		partitions.put(disk, e);
		// Joins the volume on letter E to the disk whose partition holds E:\, which puts
		// PHYSICALDRIVE1 into DATA's group.
		parser.matchWithSmartmontools(volumes, partitions);
		// Sizes are whole multiples of 1073741824, e.g. 53687091200 = 50 × 1073741824. MIRROR2 has
		// no letter, so its identifier is empty.
		assertEquals("V ARCHIVE|G|1999307276288|Failed Rd|null [G null|G|1999307276288|Failed Rd|5 []]" + "\n"
				+ "V BIG|H|53687091200|Healthy|null [G null|H|53687091200|Healthy|SPANNED []]" + "\n"
				+ "V DATA|E|999653638144|Healthy|null [G null|E|999653638144|Healthy|1 [null|null|null|null|PHYSICALDRIVE1|null|null]]" + "\n"
				+ "V MIRROR2||107374182400|Healthy|null [G null||107374182400|Healthy|1 []]" + "\n"
				+ "V SCRATCH|F|214748364800|Healthy|null [G null|F|214748364800|Healthy|0 []]",
				describe(volumes));
	}
}
