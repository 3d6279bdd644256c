package com.elnoto.v2.discovery.linux;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Linux host facts for the collection: DMI tables as the kernel exposes them under
 * /sys/class/dmi/id, and the version of the installed runner (the agent package).
 */
public class RunnerUtil {
	private static Logger log = Logger.getLogger(RunnerUtil.class.getName());
	private static final String dmiDir = "/sys/class/dmi/id";

	/** DMI type name -> pairs of (file under dmiDir, dmidecode label). */
	private static String[][] fields(String type) {
		// An unknown type has no fields, so getDmi returns "".
		switch (type) {
		case "bios":
			return new String[][] { { "bios_vendor", "Vendor" }, { "bios_version", "Version" },
					{ "bios_date", "Release Date" }, { "bios_release", "BIOS Revision" } };
		case "system":
			return new String[][] { { "sys_vendor", "Manufacturer" }, { "product_name", "Product Name" },
					{ "product_version", "Version" }, { "product_serial", "Serial Number" },
					{ "product_uuid", "UUID" }, { "product_sku", "SKU Number" }, { "product_family", "Family" } };
		case "baseboard":
			return new String[][] { { "board_vendor", "Manufacturer" }, { "board_name", "Product Name" },
					{ "board_version", "Version" }, { "board_serial", "Serial Number" },
					{ "board_asset_tag", "Asset Tag" } };
		default:
			return new String[0][];
		}
	}

	/**
	 * The DMI entries of one type ("bios", "system", "baseboard") in dmidecode's text
	 * form, one "\tLabel: value" line each, e.g. "\tSerial Number: ABC123". Entries the kernel does
	 * not give (or this user may not read) are left out; an empty string when there are none.
	 */
	public static String getDmi(String type) {
		StringBuilder sb = new StringBuilder();
		for (String[] field : fields(type)) {
			// Each value is a separate file, so one unreadable file drops only its own line.
			Path file = Paths.get(dmiDir, field[0]);
			try {
				// The trim removes the newline that the kernel ends each value with.
				String value = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
				sb.append('\t').append(field[1]).append(": ").append(value).append('\n');
			} catch (IOException e) {
				// A missing value is normal, so it is logged only at debug level.
				log.debug("No DMI value " + file);
			}
		}
		return sb.toString();
	}

	/** The version of the installed agent package (its jar manifest); null when run from classes. */
	public static String getInstallVersion() {
		Package pkg = RunnerUtil.class.getPackage();
		// Both the package and its manifest version may be absent; either way the result is null.
		return pkg == null ? null : pkg.getImplementationVersion();
	}
}
