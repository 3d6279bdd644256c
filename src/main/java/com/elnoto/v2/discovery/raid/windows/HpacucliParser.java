/*
 * Discovers RAID volumes on Windows by running a controller command-line utility with "controller
 * all show config detail" and turning its text output into Volume, DiskGroup, Disk and Partition
 * objects. grabData runs the command. parseData walks the lines once as a state machine, where
 * nested flags (controller, array, logical drive, physical drive) decide which object each
 * attribute line updates. matchWithSmartmontools then swaps the parsed drive-letter partitions for
 * partitions found elsewhere. The nested HpacliInstallStrategy checks whether the tool answers
 * and, if only the older executable does, sets the shared static useOldUtility flag, which later
 * picks both the executable path and the disk-name pattern, so that check has to run before
 * grabData or parseData for the older tool to be used.
 */
package com.elnoto.v2.discovery.raid.windows;

import com.google.common.collect.Multimap;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.WindowsUtils;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.libraries.jsonobjects.ScsiManager;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Parsing state stays local to parseData; the only state shared across calls and with the nested
 * install strategy is the static useOldUtility flag.
 */
@IsInstalled(
		strategyClass = HpacucliParser.HpacliInstallStrategy.class)
@Windows
@Default
@ApplicationScoped
public class HpacucliParser extends RaidParser {

	// logging
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(HpacucliParser.class.getName());
	
	/**
	 * Matches an unindented header such as "Controller X in Slot 3": group 1 is the text before "
	 * in Slot" and group 2 is the slot number; the leading \w keeps indented lines out.
	 */
	private static final String PATTERN_CONTROLLER_LINE = "^(\\w.+) in Slot (\\d+)";
	/**
	 * ^\s* allows indentation but nothing else before "Serial", so "Cache Serial Number" lines are
	 * not taken; group 1 stops at the first whitespace.
	 */
	private static final String PATTERN_SERIAL_NUMBER = "^\\s*Serial Number: ([^\\s]+)";
	private static final String PATTERN_CACHE_SERIAL_NUMBER = "Cache Serial Number: +(.+)";
	private static final String PATTERN_CONTROLLER_STATUS = "Controller Status: +(.+)";
	private static final String PATTERN_FIRMWARE_VERSION = "Firmware Version: +(.+)";
	private static final String PATTERN_CACHE_SIZE = "Total Cache Size: (\\d+(?:\\.\\d+)?) ?(\\w{2})";
	
	/**
	 * Found anywhere in a line: "Array: A" gives group 1 "A".
	 */
	private static final String PATTERN_ARRAY_LINE = "Array: +(.+)";
	/**
	 * Any line containing this word, in any position, opens an unassigned pseudo-array.
	 */
	private static final String PATTERN_ARRAY_UNASSIGNED_LINE = "unassigned";
	/**
	 * The two leading spaces mean "Controller Status: OK", with only one space before "Status",
	 * never matches here.
	 */
	private static final String PATTERN_STATUS = "  Status: +(.+)";

	private static final String PATTERN_LOGICAL_DRIVE_LINE = "Logical Drive: +(.+)";
	/**
	 * The two leading spaces keep "Stripe Size:" and "Total Cache Size:" lines out, since each has
	 * a single space before "Size". "  Size: 279.4 GB" gives "279.4" and "GB"; the unit must be
	 * exactly two word characters.
	 */
	private static final String PATTERN_SIZE = "  Size: +(\\d+(?:\\.\\d+)?) ?(\\w{2})";
	private static final String PATTERN_RAID_LEVEL = "Fault Tolerance: +(.+)";
	private static final String PATTERN_STRIPE_SIZE = "Stripe Size: +(\\d+(?:\\.\\d+)?) ?(\\w{2})";
	private static final String PATTERN_UNIQUE_IDENTIFIER = "Unique Identifier: +(.+)";
	/**
	 * The character class skips any run of backslashes and dots, the lazy group 1 ends at the
	 * first space, and a space plus more text must follow: "Disk Name: \\.\PhysicalDrive1 x" gives
	 * "PhysicalDrive1".
	 */
	private static final String PATTERN_DISK_NAME = "Disk Name: +[\\\\.]*(.+?) (.+)";
	/**
	 * Older form: group 1 is everything after the skipped prefix up to the end of the line.
	 */
	private static final String PATTERN_DISK_NAME_OLD = "Disk Name: +[\\\\.]*(.+)";
	private static final String PATTERN_LOGICAL_DRIVE_LABEL = "Logical Drive Label: +(.+)";
	private static final String PATTERN_MOUNT_POINTS= "Mount Points: +(.+)";
	/**
	 * "C:\ 100.5 GB" gives "C:", "100.5" and "GB"; the number needs a fractional part for the
	 * match to succeed.
	 */
	private static final String PATTERN_MOUNT_POINT_LETTER_INFO = "([A-Z]:)[\\\\\\s]+(\\d+(?:\\.\\d+)) ?(\\w+)";

	private static final String PATTERN_FIRMWARE_REVISION = "Firmware Revision: +(.+)";
	/**
	 * Matches only when the drive id ends the line (trailing whitespace allowed), as in
	 * "physicaldrive 1I:1:1"; a line with more text after the id does not open a disk.
	 */
	private static final String PATTERN_PHYSICAL_DRIVE_LINE = "physicaldrive (\\w+):(\\w+):(\\w+)\\s*$";
	private static final String PATTERN_RPM = "Rotational Speed: +(\\d+)";
	private static final String PATTERN_MODEL = "Model: +(.+)";
	private static final String PATTERN_DISK_PORT = "  Port: +(.+)";
	private static final String PATTERN_DISK_BOX = "  Box: +(.+)";
	private static final String PATTERN_DISK_BAY = "  Bay: +(.+)";
	private static final String PATTERN_DRIVE_TYPE = "Drive Type: +(.+)";
	private static final String PATTERN_PROBLEM_DETECTED = "^.+ PROBLEM DETECTED: ";

	/**
	 * Static, so it is shared by every instance and by the install strategy; only
	 * HpacliInstallStrategy.isInstalled sets it, always to true, and it decides both the
	 * executable path and the disk-name pattern.
	 */
	private static boolean useOldUtility = false;
	
	@Override
	public String[] grabData() {
		
		// On Windows XP no command runs; the single empty line makes parseData loop once and
		// return an empty list.
		if (SystemUtils.IS_OS_WINDOWS_XP) {
			return new String[] {""};
		}
		
		String[] command = 
			new String[] { getUtilFilePath(), "controller", "all", "show", "config", "detail" };
		
		log.info(GsonUtils.getPrettyBasicGson().toJson(command));
		
		return Executor.execAndGetLines(command);
	}

	/**
	 * Parser states, recomputed at the top of every line from the four section flags.
	 */
	private static final int FOR_NONE		= 0;
	private static final int FOR_CONTROLLER = 1;
	private static final int FOR_ARRAY 		= 2;
	private static final int FOR_LOGICAL 	= 3;
	private static final int FOR_PHYSICAL 	= 4;
	
	/**
	 * Every header check (controller, array, unassigned, logical drive, physical drive) runs on
	 * every line whatever the state, while attribute lines only take effect in the state computed
	 * before that line's header checks.
	 */
	@Override
	public Collection<Volume> parseData() {
		
		Logger logger = Logger.getLogger("HpacucliParser.parseData");
		logger.info("In parseData");
		
		Collection<Volume> result = new ArrayList<Volume>();
		
		String[] output = grabData();
		StringBuilder debugOutput = new StringBuilder();
		
		// Flags nest as controller, then array, then logical or physical; logical and physical are
		// never both true because each header clears the other.
		boolean isInController = false;
		boolean isInArray = false;
		boolean isInLogical = false;
		boolean isInPhysical = false;
		boolean isInProblem = false;
		
		// Objects that attribute lines write into; each stays null until its header has been seen.
		Volume curVolume = null;
		DiskGroup curDiskGroup = null;
		@SuppressWarnings("unused")
		ScsiManager curController = null;
		Disk curDisk = null;
		// Set from a Serial Number line in controller state and appended to array and unassigned
		// identifiers; if no such line came first, Java string concatenation yields identifiers
		// like "A-null".
		String curControllerSerial = null;
		
		int state = FOR_NONE;
		
		Pattern patternController = Pattern.compile(PATTERN_CONTROLLER_LINE);
		Pattern patternSerialNumber = Pattern.compile(PATTERN_SERIAL_NUMBER);
		Pattern patternCacheSerialNumber = Pattern.compile(PATTERN_CACHE_SERIAL_NUMBER);
		Pattern patternControllerStatus = Pattern.compile(PATTERN_CONTROLLER_STATUS);
		Pattern patternFirmwareVersion = Pattern.compile(PATTERN_FIRMWARE_VERSION);
		Pattern patternControllerCacheSize = Pattern.compile(PATTERN_CACHE_SIZE);
		
		Pattern patternArray = Pattern.compile(PATTERN_ARRAY_LINE);
		Pattern patternUnassigned = Pattern.compile(PATTERN_ARRAY_UNASSIGNED_LINE);
		Pattern patternStatus = Pattern.compile(PATTERN_STATUS);

		Pattern patternLogicalDrive = Pattern.compile(PATTERN_LOGICAL_DRIVE_LINE);
		Pattern patternSize = Pattern.compile(PATTERN_SIZE);
		Pattern patternRAIDLevel = Pattern.compile(PATTERN_RAID_LEVEL);
		Pattern patternStripeSize = Pattern.compile(PATTERN_STRIPE_SIZE);
		Pattern patternUniqueId = Pattern.compile(PATTERN_UNIQUE_IDENTIFIER);
		Pattern patternLogicalLabel = Pattern.compile(PATTERN_LOGICAL_DRIVE_LABEL);
		Pattern patternMountPoints = Pattern.compile(PATTERN_MOUNT_POINTS);
		Pattern patternMountPointInfo = Pattern.compile(PATTERN_MOUNT_POINT_LETTER_INFO);
		
		Pattern patternFirmwareRevision = Pattern.compile(PATTERN_FIRMWARE_REVISION);
		Pattern patternPhysicalDrive = Pattern.compile(PATTERN_PHYSICAL_DRIVE_LINE);
		Pattern patternRPM = Pattern.compile(PATTERN_RPM);
		Pattern patternModel = Pattern.compile(PATTERN_MODEL);
		Pattern patternDiskPort = Pattern.compile(PATTERN_DISK_PORT); 
		Pattern patternDiskBox = Pattern.compile(PATTERN_DISK_BOX); 
		Pattern patternDiskBay = Pattern.compile(PATTERN_DISK_BAY); 
		Pattern patternDriveType = Pattern.compile(PATTERN_DRIVE_TYPE);
		
		// Chosen once per call from the static flag.
		Pattern patternDiskName;
		if (useOldUtility)
			patternDiskName = Pattern.compile(PATTERN_DISK_NAME_OLD);
		else
			patternDiskName = Pattern.compile(PATTERN_DISK_NAME);
		
		for (String line : output) {
			
			debugOutput.append(line);
			debugOutput.append("\\n");
			
			// An exception on one line, for example when an attribute arrives before its object
			// exists, is logged and the remaining checks for that line are skipped; parsing
			// continues with the next line.
			try {
			
				// The state is fixed before this line's header checks, so a header line is read in
				// the previous state and its section begins on the next line: after "Logical
				// Drive: 1" sets isInLogical, the following "Size:" line is read as FOR_LOGICAL.
				if (isInController && !isInArray && !isInLogical && !isInPhysical) {
					state = FOR_CONTROLLER;
				} else if (isInController && isInArray && !isInLogical && !isInPhysical) {
					state = FOR_ARRAY;
				} else if (isInController && isInArray && isInLogical && !isInPhysical) {
					state = FOR_LOGICAL;
				} else if (isInController && isInArray && !isInLogical && isInPhysical) {
					state = FOR_PHYSICAL;
				} else {
					state = FOR_NONE;
				}
				
				// controller line
				Matcher m = patternController.matcher(line);
				// Resetting the inner flags lets a second controller start clean;
				// curControllerSerial keeps the previous value until this controller's own serial
				// line replaces it.
				if (m.find() && m.groupCount() > 1) {
					
					isInController = true;
					isInArray = false;
					isInLogical = false;
					isInPhysical = false;

				}
				
				// serial number
				m = patternSerialNumber.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					String serial = FormatUtils.attemptTrim(m.group(1));
					
					// In controller state this is the controller serial; in physical state it
					// becomes both the disk serial and its identifier; other states ignore it.
					switch (state) {
					case FOR_CONTROLLER:
						curControllerSerial = serial;
						break;
					case FOR_PHYSICAL:
						curDisk.setSerialNumber(serial);
						curDisk.setIdentifier(serial);
						
						break;
					}
				}
				
				// cache serial number
				m = patternCacheSerialNumber.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_CONTROLLER:
						break;
					}
				}
				
				// controller status
				m = patternControllerStatus.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_CONTROLLER:
						break;
					}
				}
				
				// firmware version
				m = patternFirmwareVersion.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_CONTROLLER:
						break;
					}
				}
				
				// controller cache size
				m = patternControllerCacheSize.matcher(line);
				if (m.find() && m.groupCount() > 1) {
					switch (state) {
					case FOR_CONTROLLER:
						break;
					}
				}
				
				// array
				m = patternArray.matcher(line);
				// Each array gets a new DiskGroup that the following logical and physical drives
				// attach to, until the next array or unassigned line. With serial "X1", "Array: A"
				// gives name "Array A" and identifier "A-X1".
				if (m.find() && m.groupCount() > 0) {
					
					isInArray = true;
					isInLogical = false;
					isInPhysical = false;
					
					curDiskGroup = new DiskGroup("HP_RAID");
					curDiskGroup.setName("Array " + m.group(1));
					curDiskGroup.setIdentifier(m.group(1) + "-" + curControllerSerial);
					
				}
				
				m = patternUnassigned.matcher(line);
				// Unlike an array, a Volume is created and added to the result at once, so the
				// physical drives that follow attach to its disk group; both identifiers read
				// "unassigned X1" for serial "X1".
				if (m.find()) {
					
					isInArray = true;
					isInLogical = false;
					isInPhysical = false;
					
					curVolume = new Volume();
					curDiskGroup = new DiskGroup("HP_RAID");
					curVolume.setIdentifier("unassigned " + curControllerSerial);
					curDiskGroup.setIdentifier("unassigned " + curControllerSerial);

					curDiskGroup.setName("unassigned");
					curVolume.addDiskGroup(curDiskGroup);
					
					result.add(curVolume);
					
				}
				
				// status
				m = patternStatus.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					String status = FormatUtils.attemptTrim(m.group(1));
					
					// In logical state the status goes to the volume and to the shared disk group,
					// so the last logical drive of an array decides the group status.
					switch(state) {
					case FOR_LOGICAL:
						curDiskGroup.setStatus(status);
						curVolume.setStatus(status);
						break;
					case FOR_PHYSICAL:
						curDisk.setStatus(status);
						break;
					}
				}
				
				// logical drive
				m = patternLogicalDrive.matcher(line);
				// Each logical drive becomes its own Volume that shares the current array's
				// DiskGroup object, and it is added to the result immediately so later attribute
				// lines update it in place.
				if (m.find() && m.groupCount() > 0) {
					
					isInLogical = true;
					isInPhysical = false;
					
					curVolume = new Volume();
					curVolume.setName("Logical Drive " + m.group(1));
					
					curVolume.addDiskGroup(curDiskGroup);
					
					result.add(curVolume);
				}
				
				// size
				m = patternSize.matcher(line);
				// Logical sizes go through convertByteUnit and physical sizes through
				// convertByteUnitKilo1000; longValue then drops any fractional part of the
				// BigDecimal.
				if (m.find() && m.groupCount() > 1) {
					
		        	switch (state) {
		        	case FOR_LOGICAL:
						Long size = GeneralUtils.convertByteUnit(
								new BigDecimal(m.group(1)), m.group(2)).longValue();
						curVolume.setSize(size);
						break;
		        	case FOR_PHYSICAL:
		        		size = GeneralUtils.convertByteUnitKilo1000(
		        				new BigDecimal(m.group(1)), m.group(2)).longValue();
		        		curDisk.setSize(size);
		        		break;
		        	}
				}
				
				// raid level
				m = patternRAIDLevel.matcher(line);
				if (m.find() && m.groupCount() > 0) {

		        	switch (state) {
		        	case FOR_LOGICAL:
						curDiskGroup.setRaidType(parseRaidType(m.group(1)));
						break;
		        	}
				}
				
				// stripe size
				m = patternStripeSize.matcher(line);
				if (m.find() && m.groupCount() > 1) {

		        	switch (state) {
		        	case FOR_LOGICAL:
		        		curVolume.setUnitSize(GeneralUtils.convertByteUnit(
		        				new BigDecimal(m.group(1)), m.group(2)).longValue());
		        		break;
		        	}
				}
				
				// unique id
				m = patternUniqueId.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					
					switch (state) {
					case FOR_LOGICAL:
						String id = FormatUtils.attemptTrim(m.group(1));
						curVolume.setIdentifier(id);
						break;
					}
				}

				// disk name
				m = patternDiskName.matcher(line);
				// In logical state this replaces the "Logical Drive N" name given at the header.
				if (m.find() && m.groupCount() > 0) {
					
					switch (state) {
					case FOR_LOGICAL:
						
						curVolume.setName(FormatUtils.attemptTrim(m.group(1)));
						
						break;
					}
				}
				
				// logical label -- put into volume description
				m = patternLogicalLabel.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_LOGICAL:
						
						String label = FormatUtils.attemptTrim(m.group(1));
						
						curVolume.setDescription(label);
						
						break;
					}
				}
				
				// mount points
				m = patternMountPoints.matcher(line);
				// Not gated by state, so it applies to whatever curVolume is current. "C:\ 100.5
				// GB, D:\ 200.5 GB" splits on ", " into two Partitions named "C:" and "D:", each
				// identified with index 0.
				if (m.find() && m.groupCount() > 0) {
					String[] mountPointSplit = m.group(1).split(", ");
					for (String point : mountPointSplit) {
						// Reusing m here is harmless because every later check reassigns it.
						m = patternMountPointInfo.matcher(point);
						if (m.find() && m.groupCount() > 2) {
							String letter = FormatUtils.attemptTrim(m.group(1));
							
							Partition part = new Partition();
							part.setHumanName(letter);
							
							part.setIdentification(letter, 0);
							
							curVolume.addPartition(part);
						}
					}	
				}
				
				// firmware revision
				m =  patternFirmwareRevision.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_PHYSICAL:
						
						curDisk.setFirmware(FormatUtils.attemptTrim(m.group(1)));
						
						break;
					}
				}
				
				// physical drive
				m = patternPhysicalDrive.matcher(line);
				// Closes any logical section and attaches a new Disk to the current disk group at
				// once; the attribute lines that follow fill it in.
				if (m.find() && m.groupCount() > 2) {
					
					isInLogical = false;
					isInPhysical = true;
					
					curDisk = new Disk();
					curDisk.setType("PHYSICAL");

					curDiskGroup.addDisk(curDisk);
				}
				
				// rpm
				m = patternRPM.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_PHYSICAL:
						
						curDisk.setRpm(FormatUtils.parseInteger(m.group(1)));
						
						break;
					}
				}
				
				// model
				m = patternModel.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_PHYSICAL:
						
						String model = m.group(1);
						// Collapses runs of whitespace inside the model text into single spaces.
						model = model.replaceAll("\\s+", " ");
						curDisk.setModel(FormatUtils.attemptTrim(model));
						
						break;
					}
				}
				
				// disk port
				m = patternDiskPort.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_PHYSICAL:
						
						// Port is prepended and Box appended, so the enclosure reads "port:box"
						// whichever comes first: Port "1I" and Box "1" give "1I:1".
						String enclosure = curDisk.getEnclosure();
						if (enclosure != null)
							enclosure = FormatUtils.attemptTrim(m.group(1)) + ":" + enclosure;
						else
							enclosure = FormatUtils.attemptTrim(m.group(1));
						
						curDisk.setEnclosure(enclosure);
						
						break;
					}
				}
				
				// disk box
				m = patternDiskBox.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_PHYSICAL:
						
						String enclosure = curDisk.getEnclosure();
						if (enclosure != null)
							enclosure = enclosure + ":" + FormatUtils.attemptTrim(m.group(1));
						else
							enclosure = FormatUtils.attemptTrim(m.group(1));
						
						curDisk.setEnclosure(enclosure);
						
						break;
					}
				}
				
				// disk bay
				m = patternDiskBay.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_PHYSICAL:
						
						curDisk.setSlot(FormatUtils.attemptTrim(m.group(1)));
						
						break;
					}
				}
				
				// drive type
				m = patternDriveType.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					switch (state) {
					case FOR_PHYSICAL:
						
						// Any drive type text containing "Spare" marks the disk as a spare; every
						// other value clears the mark.
						if (m.group(1).contains("Spare")) {
							curDisk.setIsSpare(true);
						} else {
							curDisk.setIsSpare(false);
						}
						
						break;
					}
				}

				// new line (change state)
				if (line.trim().isEmpty()) {
					// A blank line closes the section named by this line's state, so the next line
					// returns to array state; blank lines in other states change nothing.
					switch (state) {
					case FOR_LOGICAL:
						isInLogical = false;
						break;
					case FOR_PHYSICAL:
						isInPhysical = false;
						break;
					}
				}
				
			} catch (Exception e) {
				logger.error("Parsing RAID utility output", e);
			}
		}
		
		logger.info(debugOutput.toString());
		logger.info("Volumes: "+GsonUtils.getPrettyBasicGson().toJson(result));
		logger.debug(GsonUtils.getPrettyBasicGson().toJson(result));
		
		// Kept in the volumes field as well as returned.
		volumes = result;
		
		return result;
	}

	/**
	 * Each parsed partition's drive letter, such as "C:", is looked for in the slash-terminated
	 * directory strings of every partition in diskPartitionMap; on a hit the parsed partition is
	 * replaced by the mapped one and that disk is recorded. Null volumes and partitions are
	 * skipped, and a null map gives an empty set.
	 */
	@Override
	public Collection<Disk> matchWithSmartmontools(
			Collection<Volume> volumeList,
			Multimap<Disk, Partition> diskPartitionMap) {
		
		Set<Disk> matchedDiskSet = new HashSet<Disk>();
		
		for (Volume vol : volumeList) {
			if (vol == null) continue;
			
			for (Partition part : vol.getPartitions()) {
				if (part == null ||
						diskPartitionMap == null)
					continue;
				
				for (Disk disk : diskPartitionMap.keySet()) {
					for (Partition p : diskPartitionMap.get(disk)) {
						
						String partitionName = part.getHumanName();
						for (FileRootPath root : p.getDirectories()) {
							if (root.getAsStringWithSlash().contains(partitionName)) {
								vol.removeComponent(part);
								vol.addPartition(p);
								matchedDiskSet.add(disk);
							}
						}
					}
				}
			}
		}

		return matchedDiskSet;
	}

	@Override
	public String getUtilFilePath() {
		// The flag set by the install check decides which executable runs.
		if (useOldUtility)
			return getExeFile("HPRaid\\hpacucli.exe").getAbsolutePath();
		else
			return getExeFile("HPRaid\\hpssacli.exe").getAbsolutePath();
	}
	
	/**
	 * Decides whether the utility answers, trying the newer executable first and falling back to
	 * the older one.
	 */
	public static class HpacliInstallStrategy extends InstallStrategy {

		@Override
		public boolean isInstalled(Strategy strategy,
				Map<String, String> parameters) {
			
			String utilPath = getFilePath();
			
			File file = new File(utilPath);
			// A missing newer executable returns false without trying the older one.
			if (!file.exists()) {
				log.error("File "+utilPath+" does not exist");
 				return false;
			}
			
			String[] command = 
				new String[] { getFilePath(), "controller", "all", "show" };
			
			String[] lines = Executor.execAndGetLines(command);
			StringBuilder output = new StringBuilder();
			for (String line : lines) {
				output.append(line);
				output.append("\n");
				
				line = line.toLowerCase();
				
				// After lowercasing, any line containing "slot" or "sn:" counts as a detected
				// controller.
				if (line.contains("slot") ||
						line.contains("sn:")) {
					log.info("Using new utility");
					return true; 
				}
			}
			
			log.info("Old Utility? "+useOldUtility+": "+output.toString());
			// The flag is set before the path is resolved again, so getFilePath now returns the
			// older executable; it stays true even if that one also fails.
			useOldUtility = true;
			command[0] = getFilePath();
			
			lines = Executor.execAndGetLines(command);
			output = new StringBuilder();
			for (String line : lines) {
				output.append(line);
				output.append("\n");
				
				line = line.toLowerCase();
				
				if (line.contains("slot") ||
						line.contains("sn:")) {
					log.info("Using old utility");
					return true; 
				}
			}
			
			log.info("Old Utility? "+useOldUtility+": "+output.toString());
			return false;
		}
		
		/**
		 * Resolves through WindowsUtils.getPath, while the outer class resolves through
		 * getExeFile.
		 */
		private static String getFilePath() {
			if (useOldUtility)
				return WindowsUtils.getPath("HPRaid\\hpacucli.exe").getAbsolutePath();
			else
				return WindowsUtils.getPath("HPRaid\\hpssacli.exe").getAbsolutePath();
		}
		
	}

	@Override
	public String getKey() {
		return "HPACUCLI";
	}
	
	/**
	 * "RAID 5" becomes "5"; any text outside the listed cases, such as "RAID 1+0", is returned
	 * trimmed and otherwise unchanged.
	 */
	private String parseRaidType(String input) {
		String type = null;
		switch (input.trim()) {
		case "RAID 0":
			type = "0";
			break;
		case "RAID 1":
			type = "1";
			break;
		case "RAID 3":
			type = "3";
			break;
		case "RAID 5":
			type = "5";
			break;
		case "RAID 6":
			type = "6";
			break;
		case "RAID 10":
			type = "10";
			break;
		case "RAID 50":
			type = "50";
			break;
		case "RAID 60":
			type = "60";
			break;
		default:
			type = input.trim();
			break;
		}
		return type;
	}
}
