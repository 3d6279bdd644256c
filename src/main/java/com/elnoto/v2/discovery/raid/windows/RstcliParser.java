/*
 * Runs rstcli.exe with "-I -a", walks its "--HEADER: name--" sectioned text output and builds disk
 * groups, volumes and disks from it, then links them to disks from smartInfo and to partitions
 * through WMI drive-letter data. parseData calls grabData itself, keeps the section state in local
 * variables, and stores its result in the inherited volumes field. matchWithSmartmontools takes
 * that volume list and changes its disk groups and volumes in place. The nested install strategy
 * reports the tool as present when its output contains a controller section header.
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
import com.elnoto.v2.discovery.generic.SmartInfo;
import com.elnoto.v2.discovery.windows.WindowsDiskUtil;
import com.elnoto.v2.discovery.windows.WmiObject;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Windows RAID parser, application scoped; RstcliInstallStrategy decides whether it is available.
 */
@IsInstalled(strategyClass = RstcliParser.RstcliInstallStrategy.class)
@Windows
@Default
@ApplicationScoped
public class RstcliParser extends RaidParser {
	/**
	 * Used only by grabData, to dump the raw utility output.
	 */
	private static Logger log = Logger.getLogger(RstcliParser.class.getName());

	/**
	 * Supplies the disks that matchWithSmartmontools looks up by identifier.
	 */
	@Inject
	private SmartInfo smartInfo;

	@Override
	public String getUtilFilePath() {
		// The path comes from the inherited getExeFile; grabData checks that the file exists
		// before running it.
		return getExeFile("rstcli.exe").getAbsolutePath();
	}

	@Override
	public String getKey() {
		return "RSTCLI";
	}
	
	@Override
	public String[] grabData() {
		// On Windows XP a single empty line is returned, which holds no section header, so
		// parseData builds no volumes.
		if (SystemUtils.IS_OS_WINDOWS_XP) {
			return new String[] {""};
		}
		String[] command = new String[] { 
				getUtilFilePath(), "-I", "-a" };
		
		// first, does command exist
		File file = new File(command[0]);
		
		// When the executable is missing, the tool is not run and this message becomes the only
		// output line, which parseData reads like any other line.
		if (!file.exists()) {
			return new String[] { "Non-existant file: "+command[0] };
		}

		String[] data = Executor.execAndGetLines(command);
		// The lines are logged as a pretty-printed JSON array.
		log.info(GsonUtils.getPrettyBasicGson().toJson(data));
		return data;
	}
	
	@Override
	public Collection<Volume> parseData() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("RstcliParser.parseData");
		logger.info("In parseData");
		String[] lines = grabData();
		
		// Name of array maps to DiskGroup
		HashMap<String, DiskGroup> diskGroupMap = new HashMap<String, DiskGroup>();
		// Name of owning volume maps to Volume
		HashMap<String, Volume> volumeMap = new HashMap<String, Volume>();
		// Disk id maps to Disk
		HashMap<String, Disk> diskMap = new HashMap<String, Disk>();
		
		DiskGroup curDiskGroup = null;
		Volume curVolume = null;
		Disk curDisk = null;

		// Each section header sets these three flags, so the field patterns below are applied only
		// for the most recent section kind.
		boolean inArrayInfo = false;
		boolean inVolumeInfo = false;
		boolean inDiskInfo = false;
		// Taken from the text after the colon in the most recent header; volume and disk sections
		// are parsed only while it is non-empty.
		String curArrayName = null;
		
		// For "--VOLUMES IN ARRAY: ArrayA--", group 1 is "VOLUMES IN ARRAY" and group 2 is
		// "ArrayA"; for "--CONTROLLER INFORMATION--", group 2 is null because the colon part is
		// optional.
		Pattern sectionHeaderPattern = Pattern.compile("--(.+?)(?::\\s*(.*?))?\\s*--");
		Pattern nameFieldPattern = Pattern.compile("Name:\\s+(.+)");
		Pattern diskIdFieldPattern = Pattern.compile("ID:\\s+(.+)\\s*");
		// Anchored at the line start, so "Size: 931.5 GB" yields "931.5" and "GB", but an indented
		// size line does not match; the unit must be 2 or 3 letters.
		Pattern sizeFieldPattern = Pattern.compile("^Size:\\s+([\\d]+(?:[\\.][\\d]+)?)\\s+([a-zA-Z]{2,3})");
		Pattern raidFieldPattern = Pattern.compile("Raid Level:\\s+(.+)\\s*", Pattern.CASE_INSENSITIVE);
		Pattern serialNumFieldPattern = Pattern.compile("Serial Number:\\s*(.+)");
		Pattern modelFieldPattern = Pattern.compile("Model:\\s*(.+)");
		
		for (String line: lines) {
			logger.info("Utility output line:::"+line);
			
			Matcher sectionHeaderMatcher = sectionHeaderPattern.matcher(line);
			if (sectionHeaderMatcher.find()) {
				String header = sectionHeaderMatcher.group(1);
				
				curArrayName = FormatUtils.attemptTrim(sectionHeaderMatcher.group(2));
				// Each header ends the previous section's objects so that later field lines cannot
				// attach to a disk or volume from another section.
				curDiskGroup = null;
				curVolume = null;
				curDisk = null;
				
				// ARRAY INFORMATION: name
				inArrayInfo = header.contains("ARRAY INFORMATION");
				inVolumeInfo = header.contains("VOLUMES IN ARRAY");
				inDiskInfo = header.contains("DISKS IN ARRAY");
				
				// Reattaches volume and disk sections to the group created in the ARRAY
				// INFORMATION section with the same name; for an unknown name this is null, so
				// raid levels and disks are skipped there.
				curDiskGroup = diskGroupMap.get(curArrayName);
			}
			
			// Array information fields
			if (inArrayInfo) {
				Matcher nameFieldMatcher = nameFieldPattern.matcher(line);
				if (nameFieldMatcher.find()) {
					// The array name is the key that later headers look up; a repeated name
					// replaces the earlier group in the map.
					String name = FormatUtils.attemptTrim(nameFieldMatcher.group(1));
					curDiskGroup = new DiskGroup("INTEL_RAID");
					diskGroupMap.put(name, curDiskGroup);
					
					curDiskGroup.setName(name);
					// use this to locate the logical volume item later
					curDiskGroup.setIdentifier(name);
				}
				
				Matcher sizeFieldMatcher = sizeFieldPattern.matcher(line);
				if (curDiskGroup != null && sizeFieldMatcher.find()) {
					String sizeNum = FormatUtils.attemptTrim(sizeFieldMatcher.group(1));
					String sizeUnit = FormatUtils.attemptTrim(sizeFieldMatcher.group(2));
					// longValue truncates whatever fraction remains after unit conversion.
					curDiskGroup.setSize(
							GeneralUtils.convertByteUnit(new BigDecimal(sizeNum), sizeUnit).longValue());
				}
			}
			
			// Volume information fields
			if (inVolumeInfo && curArrayName != null && !curArrayName.isEmpty()) {
				Matcher nameFieldMatcher = nameFieldPattern.matcher(line);
				if (nameFieldMatcher.find()) {
					String name = FormatUtils.attemptTrim(nameFieldMatcher.group(1));
					curVolume = new Volume();
					// Keyed by volume name, so a duplicate name leaves only the last volume in the
					// result.
					volumeMap.put(name, curVolume);
					
					curVolume.setName(name);
					curVolume.setIdentifier(name);
					curVolume.addDiskGroup(curDiskGroup);
				}
				
				Matcher raidFieldMatcher = raidFieldPattern.matcher(line);
				// The raid level is stored on the array's disk group, so several volumes in one
				// array overwrite it and the last one wins.
				if (curDiskGroup != null && raidFieldMatcher.find()) {
					curDiskGroup.setRaidType(FormatUtils.attemptTrim(raidFieldMatcher.group(1)));
				}
				
				Matcher sizeFieldMatcher = sizeFieldPattern.matcher(line);
				if (curVolume != null && sizeFieldMatcher.find()) {
					String sizeNum = FormatUtils.attemptTrim(sizeFieldMatcher.group(1));
					String sizeUnit = FormatUtils.attemptTrim(sizeFieldMatcher.group(2));
					curVolume.setSize(
							GeneralUtils.convertByteUnit(new BigDecimal(sizeNum), sizeUnit).longValue());
				}
			}
			
			// Disk information fields
			if (inDiskInfo && curArrayName != null && !curArrayName.isEmpty()) {
				Matcher diskIdFieldMatcher = diskIdFieldPattern.matcher(line);
				// Each ID line starts a new disk in the current group; the serial, model and size
				// lines that follow fill it in until the next ID or header.
				if (curDiskGroup != null && diskIdFieldMatcher.find()) {
					String name = FormatUtils.attemptTrim(diskIdFieldMatcher.group(1));
					curDisk = new Disk();
					diskMap.put(name, curDisk);
					
					curDisk.setName(name);
					curDiskGroup.addDisk(curDisk);
				}
				
				Matcher serialNumFieldMatcher = serialNumFieldPattern.matcher(line);
				if (curDisk != null && serialNumFieldMatcher.find()) {
					String serial = FormatUtils.attemptTrim(serialNumFieldMatcher.group(1));
					// The serial doubles as identifier because matchWithSmartmontools finds the
					// smartInfo disk with an equal identifier.
					curDisk.setIdentifier(serial);
					curDisk.setSerialNumber(serial);
				}
				
				Matcher modelFieldMatcher = modelFieldPattern.matcher(line);
				if (curDisk != null && modelFieldMatcher.find()) {
					String model = FormatUtils.attemptTrim(modelFieldMatcher.group(1));
					curDisk.setModel(model);
				}
				
				Matcher sizeFieldMatcher = sizeFieldPattern.matcher(line);
				if (curDisk != null && sizeFieldMatcher.find()) {
					String sizeNum = FormatUtils.attemptTrim(sizeFieldMatcher.group(1));
					String sizeUnit = FormatUtils.attemptTrim(sizeFieldMatcher.group(2));
					curDisk.setSize(
							GeneralUtils.convertByteUnit(new BigDecimal(sizeNum), sizeUnit).longValue());
				}
			}
		}
		
		// Groups and disks are returned only through the volumes that reference them.
		volumes = new ArrayList<Volume>(volumeMap.values());
		return volumes;
	}

	@Override
	public Collection<Disk> matchWithSmartmontools(Collection<Volume> volumeList,
			Multimap<Disk, Partition> diskPartitionMap) {
		
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("RstcliParser.matchWithSmartmontools");
		
		// build disk id map

		HashMap<String, Disk> identifierDiskMap = new HashMap<String, Disk>();
		// If two smartInfo disks share an identifier, the later one replaces the earlier.
		for (Disk d: smartInfo.getSmartAllDisks()) {
			identifierDiskMap.put(d.getIdentifier(), d);
		}
		
		Set<Disk> matchedDiskSet = new HashSet<>();
		
		if (volumeList != null) {
			// Match with all volumes and volume.DiskGroups
			for (Volume volume: volumeList) {
				logger.info("In volume: "+volume.toString());
				
				if (volume.getDiskGroups() != null) {
					for (DiskGroup diskGroup: volume.getDiskGroups()) {
						// the parser gave us disks in the diskgroup
						if (diskGroup.getDisks() != null) {
							// The group's disk list is rebuilt so that each parsed disk with a
							// smartInfo counterpart is replaced by that counterpart, which takes
							// the parsed enclosure, slot and status.
							Collection<Disk> newDisks = new ArrayList<>();
							for (Disk d: diskGroup.getDisks()) {
								// replace with the smartmontools disk of the same identifier, if any
								Disk existingMatch = identifierDiskMap.get(d.getIdentifier());
								if (existingMatch != null) {
									// so, set the values
									existingMatch.setEnclosure(d.getEnclosure());
									existingMatch.setSlot(d.getSlot());
									existingMatch.setStatus(d.getStatus());
									newDisks.add(existingMatch);									
								} else {
									newDisks.add(d);									
								}
							}
							diskGroup.setDisks(newDisks);
						}
						
						//*** Partition
						
						Multimap<WmiObject, FileRootPath> diskInfoToLetters = WindowsDiskUtil.diskInfoToDriveLetter();
						if (diskPartitionMap != null) {
							logger.info("diskPartitionMap size: "+diskPartitionMap.size());
							
							for (Disk disk: diskPartitionMap.keySet()) {
								logger.info("In disk: "+disk);
								
								for (WmiObject diskDrive: diskInfoToLetters.keySet()) {
									logger.info("In WMI disk: "+diskDrive.get("SerialNumber"));
									// the WMI disk serial number must match the volume identifier,
									// and a partition must match too

									if (diskDrive.get("SerialNumber") != null && 
											diskDrive.get("SerialNumber").equals(volume.getIdentifier())) {
										logger.info("Matched with volume");
										
										// we have a matching volume/diskGroup
										if (diskDrive.get("Index") != null) {
											try {
												// A non-numeric Index throws NumberFormatException,
												// which is caught below and leaves the volume's
												// dynamic flag unset.
												Integer indexValue = Integer.valueOf(
														(String) diskDrive.get("Index"));
												
												volume.setIsDynamic(
														WindowsDiskUtil.getIsWindowsDiskDynamic().get(indexValue));
											} catch (NumberFormatException nfe) {
												// index not numeric; dynamic flag stays unset
											}
										}
										HashSet<FileRootPath> letters = new HashSet<FileRootPath>(
												diskInfoToLetters.get(diskDrive));
										logger.info("Has drive letters: "+letters);
										
										// verify by partition, since several WMI disks may match the volume id
										for (Partition p: diskPartitionMap.get(disk)) {
											logger.info("In partition: "+p.toString()+" with "+p.getDirectoriesAsString());
											
											// If there is some overlap with directories from
											// smartmontools and WMI
											if (CollectionUtils.containsAny(letters, p.getDirectories())) {
												logger.info("Partition matched");
												volume.setPartitions(diskPartitionMap.get(disk));
												matchedDiskSet.add(disk);
												
												// first match wins
												break;
											}
										}
									} else {
										logger.info("Not matched with volume");
									}
									
									// stop at the first WMI disk that matched this disk
									if (matchedDiskSet.contains(disk)) {
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Holds only disks from diskPartitionMap that matched through a partition; it is empty
		// when none matched or either argument was null.
		return matchedDiskSet;
	}
	
	public static class RstcliInstallStrategy extends InstallStrategy {
		/**
		 * Runs the tool with "-I" only and returns true as soon as any output line contains the
		 * controller header. The path comes from WindowsUtils.getPath, not from getExeFile.
		 */
		public boolean isInstalled(Strategy strategy, Map<String,String> parameters) {
			 String[] command = new String[] { 
					 WindowsUtils.getPath("rstcli.exe").getAbsolutePath(), "-I" };
			 String[] lines = Executor.execAndGetLines(command);
			 for (String line: lines) {
				 if (line.contains("--CONTROLLER INFORMATION--")) {
					 return true;
				 }
			 }
			 return false;
		}
	}

}
