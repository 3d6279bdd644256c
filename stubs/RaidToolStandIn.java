/*
 * Stand-in for the vendor RAID command-line tools that the agent's RAID parsers run on Windows:
 * MegaCli.exe, PercCli.exe, HPRaid\hpssacli.exe, HPRaid\hpacucli.exe, LSIUtil.exe, RAIDCFG32.exe and rstcli.exe.
 * Run as  java RaidToolStandIn.java <tool> <the tool's arguments...>  (the .exe scripts beside it do that).
 * It answers the arguments the parsers and their install checks pass, printing in the tool's own text format
 * the controller layout held in raid-layout.txt beside this file (the scripts set standin.dir to this folder).
 * A tool with no controller in the layout answers as it does on a host without one.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaidToolStandIn {

	/** One line of the layout file. */
	static class Rec {
		final String kind;
		final Map<String, String> fields = new LinkedHashMap<>();

		Rec(String kind) {
			this.kind = kind;
		}

		String get(String key) {
			return fields.get(key);
		}

		String get(String key, String def) {
			return fields.getOrDefault(key, def);
		}

		int num(String key, int def) {
			try {
				return Integer.parseInt(fields.get(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	private static final Pattern FIELD = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S+)");
	private static final StringBuilder out = new StringBuilder();
	private static final List<Rec> recs = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: RaidToolStandIn <tool> [arguments]");
			System.exit(2);
		}
		String tool = args[0];
		List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
		load(tool);
		String joined = String.join(" ", rest).toLowerCase(Locale.ROOT);
		int rc = 0;
		switch (tool.toLowerCase(Locale.ROOT)) {
			case "megacli":
			case "perccli":
				rc = megaCli(joined);
				break;
			case "hpssacli":
			case "hpacucli":
				rc = hp(joined, tool.equalsIgnoreCase("hpacucli"));
				break;
			case "lsiutil":
				rc = lsiUtil(rest);
				break;
			case "raidcfg32":
				rc = raidCfg(joined);
				break;
			case "rstcli":
				rc = rstCli(joined);
				break;
			default:
				System.err.println("unknown tool " + tool);
				rc = 2;
		}
		System.out.print(out.toString().replace("\n", System.lineSeparator()));
		System.exit(rc);
	}

	private static void load(String tool) throws IOException {
		Path file = Paths.get(System.getProperty("standin.dir", "stubs"), "raid-layout.txt");
		for (String line : Files.readAllLines(file)) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			String[] head = t.split("\\s+", 3);
			if (head.length < 2 || !head[0].equalsIgnoreCase(tool)) {
				continue;
			}
			Rec r = new Rec(head[1]);
			Matcher m = FIELD.matcher(head.length > 2 ? head[2] : "");
			while (m.find()) {
				r.fields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
			}
			recs.add(r);
		}
	}

	private static void p(String s) {
		out.append(s).append('\n');
	}

	private static List<Rec> all(String kind) {
		List<Rec> list = new ArrayList<>();
		for (Rec r : recs) {
			if (r.kind.equals(kind)) {
				list.add(r);
			}
		}
		return list;
	}

	/** Records of a kind that belong to a controller and, when array is not null, to that array ("" = none). */
	private static List<Rec> of(String kind, String ctrl, String array) {
		List<Rec> list = new ArrayList<>();
		for (Rec r : all(kind)) {
			if (r.get("ctrl", "").equals(ctrl) && (array == null || r.get("array", "").equals(array))) {
				list.add(r);
			}
		}
		return list;
	}

	/** "278.875 GB" in bytes, 1024 to the kilo. */
	private static double bytes(String size) {
		Matcher m = Pattern.compile("([\\d.]+)\\s*([KMGTP]?)B?", Pattern.CASE_INSENSITIVE).matcher(size == null ? "" : size);
		if (!m.find()) {
			return 0;
		}
		int power = "KMGTP".indexOf(m.group(2).toUpperCase(Locale.ROOT)) + 1;
		return Double.parseDouble(m.group(1)) * Math.pow(1024, power);
	}

	private static long mb(String size) {
		return (long) (bytes(size) / (1024 * 1024));
	}

	private static int baseLevel(String raid) {
		switch (raid) {
			case "10":
				return 1;
			case "50":
				return 5;
			case "60":
				return 6;
			default:
				return Integer.parseInt(raid);
		}
	}

	// ---------------------------------------------------------------- MegaCli.exe / PercCli.exe

	private static int megaCli(String args) {
		List<Rec> adapters = all("controller");
		if (args.startsWith("-adpallinfo")) {
			// Each adapter gets only its number, product name and serial number, whereas the real
			// tool's full adapter report also covers firmware, memory and settings.
			p("");
			for (Rec a : adapters) {
				p("Adapter #" + a.get("id"));
				p("");
				p("==============================================================================");
				p("                    Versions");
				p("                ================");
				p("Product Name    : " + a.get("model"));
				p("Serial No       : " + a.get("serial", ""));
				p("");
			}
			if (adapters.isEmpty()) {
				p("Adapter count: 0");
			}
		} else if (args.startsWith("-cfgdsply")) {
			p("");
			for (Rec a : adapters) {
				String ctrl = a.get("id");
				p("==============================================================================");
				p("Adapter: " + ctrl);
				p("Product Name: " + a.get("model"));
				p("Serial No: " + a.get("serial", ""));
				p("==============================================================================");
				List<Rec> groups = of("array", ctrl, null);
				p("Number of DISK GROUPS: " + groups.size());
				p("");
				for (Rec g : groups) {
					megaDiskGroup(ctrl, g);
				}
			}
		} else {
			// Any other argument is answered as invalid with exit code 1, including commands the
			// real tool accepts.
			p("Invalid input at or near token " + args);
			p("");
			p("Exit Code: 0x01");
			return 1;
		}
		p("");
		p("Exit Code: 0x00");
		return 0;
	}

	private static void megaDiskGroup(String ctrl, Rec g) {
		String id = g.get("id");
		int spans = g.num("spans", 1);
		List<Rec> vds = of("volume", ctrl, id);
		List<Rec> disks = of("disk", ctrl, id);
		p("DISK GROUP: " + id);
		p("Number of Spans: " + spans);
		for (int s = 0; s < spans; s++) {
			List<Rec> spanDisks = new ArrayList<>();
			for (Rec d : disks) {
				if (d.num("span", 0) == s) {
					spanDisks.add(d);
				}
			}
			p("SPAN: " + s);
			p(String.format("Span Reference: 0x%02x", Integer.parseInt(id) * 16 + s));
			p("Number of PDs: " + spanDisks.size());
			p("Number of VDs: " + vds.size());
			// Always 0 here, even when the layout marks a disk as spare, whereas the real tool
			// counts the group's dedicated spares.
			p("Number of dedicated Hotspares: 0");
			p("Virtual Drive Information:");
			for (Rec v : vds) {
				// The same text for each span, as the tool repeats a spanned drive under every span.
				p("Virtual Drive: " + v.get("id") + " (Target Id: " + v.get("id") + ")");
				p("Name                :" + v.get("name", ""));
				p("RAID Level          : Primary-" + baseLevel(g.get("raid")) + ", Secondary-0, RAID Level Qualifier-0");
				p("Size                : " + v.get("size"));
				// Fixed at 512, as the hard-disk media type below is fixed; the real tool reports
				// each drive's own sector size and marks solid-state drives as such.
				p("Sector Size         : 512");
				p("State               : " + v.get("state"));
				p("Strip Size          : " + v.get("strip", "64 KB"));
				p("Number Of Drives    : " + spanDisks.size());
				p("Span Depth          : " + spans);
			}
			p("Physical Disk Information:");
			int n = 0;
			for (Rec d : spanDisks) {
				double b = bytes(d.get("size"));
				p("Physical Disk: " + n++);
				p("Enclosure Device ID: " + d.get("enclosure", "32"));
				p("Slot Number: " + d.get("slot"));
				// Derived as slot plus 8, so slot 3 gives Device Id 11; the real controller
				// assigns its own device ids, which need not follow the slot.
				p("Device Id: " + (Integer.parseInt(d.get("slot")) + 8));
				p(String.format(Locale.ROOT, "Raw Size: %.3f GB [0x%x Sectors]", b / Math.pow(1024, 3), (long) (b / 512)));
				p("Firmware state: " + d.get("state"));
				p("SAS Address(0): " + d.get("address", "0x0"));
				p("Inquiry Data: " + d.get("model") + "     " + d.get("serial"));
				p("Media Type: Hard Disk Device");
			}
		}
	}

	// ---------------------------------------------------------------- HPRaid\hpssacli.exe / hpacucli.exe

	private static int hp(String args, boolean old) {
		List<Rec> ctrls = all("controller");
		if (!args.startsWith("controller all show")) {
			p("Error: \"" + args + "\" is not a valid command.");
			return 1;
		}
		p("");
		if (ctrls.isEmpty()) {
			p("Error: No controllers detected.");
			p("");
			return 1;
		}
		boolean detail = args.contains("config detail");
		for (Rec c : ctrls) {
			String ctrl = c.get("id");
			if (!detail) {
				p(c.get("model") + " in Slot " + ctrl + " (Embedded)    (sn: " + c.get("serial", "") + ")");
				continue;
			}
			p(c.get("model") + " in Slot " + ctrl + " (Embedded)");
			p("   Bus Interface: PCI");
			p("   Slot: " + ctrl);
			p("   Serial Number: " + c.get("serial", ""));
			// Controller status, array status and interface type are fixed as OK and SAS whatever
			// the layout holds, while the real tool reports each one's actual state.
			p("   Controller Status: OK");
			p("");
			for (Rec a : of("array", ctrl, null)) {
				String arr = a.get("id");
				p("   Array: " + arr);
				p("      Interface Type: SAS");
				p("      Status: OK");
				p("");
				for (Rec v : of("volume", ctrl, arr)) {
					p("      Logical Drive: " + v.get("id"));
					p("         Size: " + v.get("size"));
					p("         Fault Tolerance: " + ("10".equals(a.get("raid")) ? "RAID 1+0" : "RAID " + a.get("raid")));
					p("         Stripe Size: " + v.get("strip", "256 KB"));
					p("         Status: " + v.get("state"));
					p("         Unique Identifier: " + v.get("uid", ""));
					// The disk number is taken as the logical drive id minus one, so drive 1
					// prints PhysicalDrive0, not the number the operating system gave the disk as
					// the real tool shows.
					String disk = "         Disk Name: \\\\.\\PhysicalDrive" + (Integer.parseInt(v.get("id")) - 1);
					String mount = v.get("mount");
					if (old) {
						p(disk);
						if (mount != null) {
							p("         Mount Points: " + mount);
						}
					} else {
						p(disk + (mount != null ? "   Mount Points: " + mount : "   Mount Points: None"));
					}
					if (v.get("label") != null) {
						p("         Logical Drive Label: " + v.get("label"));
					}
					p("");
				}
				for (Rec d : of("disk", ctrl, arr)) {
					hpDrive(d, "yes".equals(d.get("spare")) ? "Spare Drive" : "Data Drive");
				}
			}
			List<Rec> unassigned = of("disk", ctrl, "");
			if (!unassigned.isEmpty()) {
				p("   unassigned");
				p("");
				for (Rec d : unassigned) {
					hpDrive(d, "Unassigned Drive");
				}
			}
		}
		p("");
		return 0;
	}

	private static void hpDrive(Rec d, String type) {
		String[] enc = d.get("enclosure", "1I:1").split(":");
		p("      physicaldrive " + enc[0] + ":" + enc[1] + ":" + d.get("slot"));
		p("         Port: " + enc[0]);
		p("         Box: " + enc[1]);
		p("         Bay: " + d.get("slot"));
		p("         Status: " + d.get("state"));
		p("         Drive Type: " + type);
		p("         Interface Type: SAS");
		p("         Size: " + d.get("size"));
		p("         Rotational Speed: " + d.get("rpm", "10000"));
		p("         Firmware Revision: " + d.get("firmware", ""));
		p("         Serial Number: " + d.get("serial"));
		p("         Model: " + d.get("model").replaceFirst(" ", "      "));
		p("");
	}

	// ---------------------------------------------------------------- LSIUtil.exe

	private static final String LSI_TABLE = "%-10s %-8s %-16s %-8s %-16s %s";

	private static int lsiUtil(List<String> args) {
		List<Rec> ports = all("controller");
		p("");
		p("LSI Logic MPT Configuration Utility, Version 1.62, January 14, 2009");
		p("");
		p(ports.size() + " MPT Port" + (ports.size() == 1 ? "" : "s") + " found");
		p("");
		if (!ports.isEmpty()) {
			p("     Port Name         Chip Vendor/Type/Rev    MPT Rev  Firmware Rev  IOC");
			for (Rec c : ports) {
				// MPT revision, firmware revision and IOC are fixed text for every port, where the
				// real utility prints each adapter's own values.
				p(String.format("%2s.  %-18s%-24s%5s%14s%6s", c.get("id"), "Scsi Port " + c.get("scsiport", "0"),
						c.get("model"), "105", "011e0000", "0"));
			}
			p("");
		}
		if (args.size() == 1 && args.get(0).equals("0")) {
			return 0;
		}
		if (args.size() != 3 || !args.get(0).startsWith("-p") || !args.get(1).equals("-a")) {
			p("Usage: lsiutil [ -p portNumber ] [ -a menuSequence ] | 0");
			return 1;
		}
		Rec port = null;
		for (Rec c : ports) {
			if (c.get("id").equals(args.get(0).substring(2))) {
				port = c;
			}
		}
		if (port == null) {
			p("Port " + args.get(0).substring(2) + " is not a valid port");
			return 1;
		}
		// Only a menu sequence beginning 21,1,2,0,8,0 is answered; the real utility walks any menu
		// sequence it is given.
		if (!args.get(2).startsWith("21,1,2,0,8,0")) {
			p("Menu sequence " + args.get(2) + " is not supported");
			return 1;
		}
		String ctrl = port.get("id");
		List<Rec> disks = of("disk", ctrl, null);
		List<Rec> volumes = of("volume", ctrl, null);
		// Physical disks get target ids 0..n-1 on bus 0, volumes the ids after them.
		for (int v = 0; v < volumes.size(); v++) {
			Rec vol = volumes.get(v);
			Rec array = null;
			for (Rec a : of("array", ctrl, null)) {
				if (a.get("id").equals(vol.get("array"))) {
					array = a;
				}
			}
			String raid = array == null ? "0" : array.get("raid");
			String type = raid.equals("0") ? "IS (Integrated Striping)"
					: raid.equalsIgnoreCase("1E") ? "IME (Integrated Mirroring Enhanced)" : "IM (Integrated Mirroring)";
			List<Integer> members = new ArrayList<>();
			for (int i = 0; i < disks.size(); i++) {
				if (disks.get(i).get("array", "").equals(vol.get("array"))) {
					members.add(i);
				}
			}
			p("Volume " + vol.get("id") + " is Bus 0 Target " + (disks.size() + v) + ", Type " + type);
			p("  Volume Name:  " + vol.get("name", ""));
			// Without a uid in the layout, the WWID is built from the hash of the volume name, so
			// it stays stable between runs but is not the id a controller assigns.
			p("  Volume WWID:  " + vol.get("uid", String.format("%016x", (long) vol.get("name", "").hashCode() & 0xffffffffL)));
			p("  Volume State:  " + vol.get("state"));
			p("  Volume Size " + mb(vol.get("size")) + " MB, Stripe Size " + vol.get("strip", "64 KB") + ", "
					+ members.size() + " Members");
			for (int k = 0; k < members.size(); k++) {
				String role = raid.equals("1") && members.size() == 2 ? (k == 0 ? "Primary" : "Secondary") : "Member " + k;
				p("  " + role + " is PhysDisk " + members.get(k) + " (Bus 0 Target " + members.get(k) + ")");
			}
			p("");
		}
		for (int i = 0; i < disks.size(); i++) {
			Rec d = disks.get(i);
			p("PhysDisk " + i + " is Bus 0 Target " + i);
			p("  PhysDisk State:  " + d.get("state"));
			p("  PhysDisk Size " + mb(d.get("size")) + " MB, Inquiry Data:  " + d.get("model").replaceFirst(" ", "  ")
					+ "      " + d.get("firmware", ""));
			p("");
		}
		p(" B___T___L  " + String.format(LSI_TABLE, "Type", "Vendor", "Product", "Rev", "SASAddress", "PhyNum"));
		for (int i = 0; i < disks.size(); i++) {
			Rec d = disks.get(i);
			String[] model = d.get("model").split(" ", 2);
			p(String.format("%2d%4d%4d  ", 0, i, 0) + String.format(LSI_TABLE, "Disk", model[0],
					model.length > 1 ? model[1] : "", d.get("firmware", ""), d.get("address", ""), d.get("slot")));
		}
		p("");
		return 0;
	}

	// ---------------------------------------------------------------- RAIDCFG32.exe

	private static int raidCfg(String args) {
		if (!args.equals("/i")) {
			p("Invalid option " + args);
			return 1;
		}
		List<Rec> ctrls = all("controller");
		if (ctrls.isEmpty()) {
			p("No Intel(R) RAID controller found.");
			return 1;
		}
		String ctrl = ctrls.get(0).get("id");
		p("Controller: " + ctrls.get(0).get("model"));
		p("");
		List<Rec> disks = of("disk", ctrl, null);
		List<Rec> arrays = of("array", ctrl, null);
		p("Physical Disk(s) Controlled by RAID:");
		for (Rec d : disks) {
			boolean failed = d.get("state", "").toLowerCase(Locale.ROOT).contains("fail");
			p("Disk: " + d.get("slot") + " " + d.get("model") + " SerialNo: " + d.get("serial"));
			int arrayIndex = indexOf(arrays, d.get("array"));
			p(String.format("  BusId:0x%x", Integer.parseInt(d.get("slot")))
					+ (arrayIndex < 0 ? "" : String.format(" Array:0x%x", arrayIndex)));
			// DETECTED 0x1, USABLE 0x2, FAILED 0x8
			p(String.format("  State:(0x%x)", failed ? 0x9 : 0x3));
			p("\tDETECTED_DISK");
			p(failed ? "\tFAILED_DISK" : "\tUSABLE_DISK");
			p("  Summary: " + (failed ? "Failed" : "Normal"));
			p("---------------------------");
		}
		p("Total Physical Disk(s): " + disks.size());
		p("");
		List<Rec> volumes = of("volume", ctrl, null);
		p("RAID Volume(s):");
		for (int v = 0; v < volumes.size(); v++) {
			Rec vol = volumes.get(v);
			int arrayIndex = indexOf(arrays, vol.get("array"));
			p("Volume " + (v + 1) + " / " + volumes.size() + "  SizeInMB:" + mb(vol.get("size")) + "  RaidLevel: "
					+ (arrayIndex < 0 ? "0" : arrays.get(arrayIndex).get("raid")) + "  StripSize: "
					+ vol.get("strip", "64 KB").replace(" ", "") + "  Array: " + arrayIndex + " ");
			p("SerialNo:" + vol.get("uid", "RaidVol" + v) + " Summary: " + vol.get("state"));
		}
		p("Total Volume(s): " + volumes.size());
		p("");
		p("RAID Array(s):");
		for (int a = 0; a < arrays.size(); a++) {
			long total = 0;
			for (Rec d : of("disk", ctrl, arrays.get(a).get("id"))) {
				total += mb(d.get("size"));
			}
			p("Array " + (a + 1) + " / " + arrays.size() + "  TotalMB:" + total);
		}
		p("Total Array(s): " + arrays.size());
		return 0;
	}

	private static int indexOf(List<Rec> arrays, String id) {
		for (int i = 0; i < arrays.size(); i++) {
			if (arrays.get(i).get("id").equals(id)) {
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- rstcli.exe

	private static int rstCli(String args) {
		List<Rec> ctrls = all("controller");
		if (!args.startsWith("-i")) {
			p("Invalid option: " + args);
			return 1;
		}
		if (ctrls.isEmpty()) {
			p("No supported RAID controller was found.");
			return 1;
		}
		String ctrl = ctrls.get(0).get("id");
		p("--CONTROLLER INFORMATION--");
		p("");
		p("Controller Name:        " + ctrls.get(0).get("model"));
		// Fixed text, where the real tool reports the levels the controller actually supports.
		p("Raid Levels Supported:  0, 1, 5, 10");
		p("");
		if (!args.equals("-i -a")) {
			return 0;
		}
		List<Rec> arrays = of("array", ctrl, null);
		p("--ARRAY INFORMATION--");
		p("");
		for (Rec a : arrays) {
			double total = 0;
			List<Rec> members = of("disk", ctrl, a.get("id"));
			for (Rec d : members) {
				total += bytes(d.get("size"));
			}
			p("Name:              " + a.get("id"));
			p(String.format(Locale.ROOT, "Size:              %.2f GB", total / Math.pow(1024, 3)));
			p("Num Disks:         " + members.size());
			p("");
		}
		for (Rec a : arrays) {
			p("--VOLUMES IN ARRAY: " + a.get("id") + "--");
			p("");
			for (Rec v : of("volume", ctrl, a.get("id"))) {
				p("Name:              " + v.get("name"));
				p("Raid Level:        " + a.get("raid"));
				p("Size:              " + v.get("size"));
				p("State:             " + v.get("state"));
				p("Strip Size:        " + v.get("strip", "64 KB").replace(" ", ""));
				p("");
			}
			p("--DISKS IN ARRAY: " + a.get("id") + "--");
			p("");
			for (Rec d : of("disk", ctrl, a.get("id"))) {
				rstDisk(d);
			}
		}
		List<Rec> free = of("disk", ctrl, "");
		if (!free.isEmpty()) {
			p("--DISK INFORMATION--");
			p("");
			for (Rec d : free) {
				rstDisk(d);
			}
		}
		return 0;
	}

	private static void rstDisk(Rec d) {
		p("ID:                0-" + d.get("slot") + "-0-0");
		p("Type:              Disk");
		// Every disk is reported as SATA whatever the layout holds, unlike the real tool, which
		// gives each disk's actual type.
		p("Disk Type:         SATA disk");
		p("State:             " + d.get("state"));
		p("Size:              " + d.get("size"));
		p("Serial Number:     " + d.get("serial"));
		p("Model:             " + d.get("model"));
		p("");
	}
}
