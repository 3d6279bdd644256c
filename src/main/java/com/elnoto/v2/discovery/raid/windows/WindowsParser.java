/*
 * Reads the diskpart "list volume" lines from WindowsDiskUtil and keeps only rows whose Type is
 * Mirror, Stripe, RAID-n or Spanned. Each kept row becomes a Volume with one DiskGroup, and both
 * take the volume's drive letter as identifier. matchWithSmartmontools then attaches each disk
 * that has a partition with that letter to the group, and the partition to the volume. The install
 * strategy applies the same row filter and counts the tool as available when at least one row
 * passes.
 */
package com.elnoto.v2.discovery.raid.windows;

import com.google.common.collect.Multimap;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.WindowsUtils;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.discovery.windows.WindowsDiskUtil;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * Windows RAID parser based on diskpart volume types, application scoped; WindowsInstallStrategy
 * decides whether it is available.
 */
@IsInstalled(strategyClass = WindowsParser.WindowsInstallStrategy.class)
@Windows
@Default
@ApplicationScoped
public class WindowsParser extends RaidParser {
	/**
	 * Static so that the static nested install strategy can log through it.
	 */
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(WindowsParser.class.getName());

	@Inject
	private VolumeInfo volumeInfo;

	@Override
	public String getUtilFilePath() {
		// no utility file is used
		return null;
	}

	@Override
	public String getKey() {
		return "WINDOWS";
	}
	
	@Override
	public String[] grabData() {
		return WindowsDiskUtil.getDiskpartListVolumeLines();
	}
	
	@Override
	public Collection<Volume> parseData() {
		Collection<Volume> resultItems = new ArrayList<Volume>();
		
		String[] lines = grabData();
		
		// Only RAID-type rows reach this loop, so "Type" is non-null in the switch below.
		Collection<Map<String, String>> diskpartVolumes = parseDiskpart(lines);
		for (Map<String, String> diskpartVolume: diskpartVolumes) {
			
			Volume volume = new Volume();
			volume.setName(diskpartVolume.get("Label"));
			// "931 GB" splits into the number and the unit; a value without a space leaves the
			// size unset.
			String[] sizeSplit = diskpartVolume.get("Size").split(" ");
			if (sizeSplit.length > 1) {
				try {
					volume.setSize(
							GeneralUtils.convertByteUnit(new BigDecimal(sizeSplit[0]), sizeSplit[1]).longValue());
				} catch (NumberFormatException nfe) {
					// size not numeric; leave it unset
				}
			}
			volume.setStatus(diskpartVolume.get("Status"));
			// used to correlate partitions
			volume.setIdentifier(diskpartVolume.get("Ltr"));
			
			DiskGroup dg = new DiskGroup("WINDOWS_RAID");
			// The group gets the same identifier as the volume, which is the drive letter that
			// matchWithSmartmontools compares against.
			dg.setIdentification(volume.getIdentifier(), volume.getIdentifierVersion());
			dg.setSize(volume.getSize());
			dg.setStatus(volume.getStatus());
			// Raid Type (Stripe, Mirror, RAID-5 etc)
			switch (diskpartVolume.get("Type")) {
				case "Stripe":
					dg.setRaidType("0");
					break;
				case "Mirror":
					dg.setRaidType("1");
					break;
				case "Spanned":
					dg.setRaidType("SPANNED");
					break;
				default:
					Pattern p = Pattern.compile("RAID-(\\d+)");
					Matcher m = p.matcher(diskpartVolume.get("Type"));
					if (m.find() && m.groupCount() > 0) {
						dg.setRaidType(m.group(1));
					}
					break;				
			}
			volume.addDiskGroup(dg);
			
			resultItems.add(volume);
		}
		
		volumes = resultItems;
		return volumes;
	}
	
	/**
	 * @param lines DISKPART raw output
	 * @return filtered parsed lines without rubbish
	 */
	public Collection<Map<String, String>> parseDiskpart(String[] lines) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("WindowsParser.parseDiskpart"); 
		
		Collection<Map<String, String>> results = new ArrayList<>();
		
		// keep only volumes of a RAID type
		Pattern pType = Pattern.compile("Mirror|Stripe|RAID-\\d+|Spanned");
		
		try {
			// An exception from parsing, or from a row with no Type value reaching the matcher, is
			// logged below and returns only the rows kept up to that point.
			List<Map<String, String>> parseResults = WindowsUtils.parseDiskpart(lines);
			for (Map<String, String> result: parseResults) {
				
				String typeValue = result.get("Type");
				Matcher m = pType.matcher(typeValue);
				if (m.find()) {
					results.add(result);
				}
			}
		} catch (Exception e) {
			logger.error("WindowsUtils.parseDiskpart call exceptioned", e);
		}
		
		return results;
	}

	@Override
	public Collection<Disk> matchWithSmartmontools(Collection<Volume> volumeList,
			Multimap<Disk, Partition> diskPartitionMap) {
		// Stays null when diskPartitionMap is null; otherwise the set may be empty.
		Set<Disk> matchedDiskSet = null;
		if (diskPartitionMap != null) {
			matchedDiskSet = new HashSet<>();
			for (Disk disk: diskPartitionMap.keySet()) {
				if (volumeList != null) {
					for (Volume volume: volumeList) {
						if (volume.getDiskGroups() != null) {
							for (DiskGroup diskGroup: volume.getDiskGroups()) {
								Collection<Partition> partitions = diskPartitionMap.get(disk);
								if (partitions != null) {
									for (Partition partition: partitions) {
										String letter = partition.getDriveLetter();
										if (letter != null) {
											// the drive letter ("E:") matches the volume's letter ("E")
											if (letter.equals(diskGroup.getIdentifier() + ":")) {
												volume.addPartition(partition);
												diskGroup.addDisk(disk);
												matchedDiskSet.add(disk);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return matchedDiskSet;
	}

	public static class WindowsInstallStrategy extends InstallStrategy {
		public boolean isInstalled(Strategy strategy, Map<String,String> parameters) {
			// Applies the same filter as parseDiskpart. It returns true if at least one RAID-type
			// row was kept before any exception, which is logged.
			Collection<Map<String, String>> results = new ArrayList<>();
			Pattern pType = Pattern.compile("Mirror|Stripe|RAID-\\d+|Spanned");
			try {
				List<Map<String, String>> parseResults = WindowsUtils.parseDiskpart(WindowsDiskUtil.getDiskpartListVolumeLines());
				for (Map<String, String> result: parseResults) {
					String typeValue = result.get("Type");
					Matcher m = pType.matcher(typeValue);
					if (m.find()) {
						results.add(result);
					}
				}
			} catch (Exception e) {
				log.error("WindowsUtils.parseDiskpart call exceptioned", e);
			}
			
			return !results.isEmpty();
		}
	}
}
