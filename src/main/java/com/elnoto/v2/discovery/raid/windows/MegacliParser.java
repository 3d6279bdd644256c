/*
 * Discovers MegaRAID volumes on Windows by running MegaCli's configuration display, cutting its
 * output into per-adapter disk-group blocks and turning each virtual drive under a group into a
 * Volume that carries the group's disk layout and RAID levels. parseData drives this: grabData
 * supplies lines, deriveStructure builds the block tree, and getVirtualDrives flattens it.
 * matchWithSmartmontools then ties those volumes to WMI disks and partitions. adapterNames is
 * shared state: parsing adds product names to it and the WMI disk filter reads it, so parsing
 * before matching widens the filter.
 */
package com.elnoto.v2.discovery.raid.windows;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.WindowsUtils;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.discovery.raid.windows.megaraid.InfoBlock;
import com.elnoto.v2.discovery.raid.windows.megaraid.MegaDiskGroup;
import com.elnoto.v2.discovery.raid.windows.megaraid.MegaVirtualDrive;
import com.elnoto.v2.discovery.windows.WindowsDiskUtil;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

@IsInstalled(strategyClass = MegacliParser.MegacliInstallStrategy.class)
@Windows @Default @ApplicationScoped
public class MegacliParser extends RaidParser {
	private static Logger log = Logger.getLogger(MegacliParser.class.getName());

	/**
	 * Starts with one entry from the constructor and gains every product name deriveStructure
	 * reads. As a set it keeps each name once, and nothing here removes names during the bean's
	 * life.
	 */
	protected Collection<String> adapterNames = new HashSet<>();

	@Inject
	private VolumeInfo volumeInfo;

	public MegacliParser() {
		adapterNames.add("megaraid");
	}

	@Override public String getUtilFilePath() {
		return getExeFile("MegaCli.exe").getAbsolutePath();
	}

	@Override public String getKey() {
		return "MEGACLI";
	}

	/**
	 * With the executable absent, returns a one-line message instead of tool output. That line
	 * yields no numeric adapter header, so parseData builds no volumes from it.
	 */
	@Override public String[] grabData() {
		String[] command = new String[] { getUtilFilePath(), "-CfgDsply", "-aALL" };
		File file = new File(command[0]);
		if (!file.exists()) {
			return new String[] { "Non-existant file: " + command[0] };
		}

		String[] data = Executor.execAndGetLines(command);
		log.info(GsonUtils.getPrettyBasicGson().toJson(data));
		return data;
	}

	/**
	 * Each virtual drive found at any depth under a disk group yields its Volume with that group's
	 * DiskGroup attached. The group's raid type comes from the drive's secondary RAID, and each
	 * span's comes from its primary RAID. Volumes are gathered in a set, so equal ones are kept
	 * once.
	 */
	@Override public Collection<Volume> parseData() {
		Set<Volume> resultItems = new HashSet<Volume>();
		String[] lines = grabData();
		HashMap<Integer, Collection<InfoBlock>> adapters = deriveStructure(lines);

		for (Integer adapterNum : adapters.keySet()) {
			Collection<InfoBlock> structure = adapters.get(adapterNum);
			for (InfoBlock block : structure) {
				if (block instanceof MegaDiskGroup) {
					Set<MegaVirtualDrive> virtDrives = getVirtualDrives(block.getChildren());

					for (MegaVirtualDrive virtDrive : virtDrives) {
						Volume vol = virtDrive.getVolume();
						DiskGroup dg = ((MegaDiskGroup) block).getDiskGroup();
						dg.setRaidType(virtDrive.getSecondaryRAID());

						if (dg.getDiskGroups() != null) {
							for (DiskGroup span : dg.getDiskGroups()) {
								span.setRaidType(virtDrive.getPrimaryRAID());
							}
						}
						vol.addDiskGroup(dg);
						resultItems.add(vol);
					}
				}
			}
		}
		// Also kept in the inherited volumes field, replacing the previous parse.
		volumes = resultItems;
		return resultItems;
	}

	/**
	 * Recurses into every block's children, including those of a virtual drive; a null or empty
	 * collection returns an empty set and ends that branch.
	 */
	protected Set<MegaVirtualDrive> getVirtualDrives(Collection<InfoBlock> blocks) {
		HashSet<MegaVirtualDrive> set = new HashSet<MegaVirtualDrive>();
		if (blocks != null && blocks.size() > 0) {
			for (InfoBlock block : blocks) {
				if (block instanceof MegaVirtualDrive) {
					set.add((MegaVirtualDrive)block);
				}

				set.addAll(getVirtualDrives(block.getChildren()));
			}
		}
		return set;
	}

	/**
	 * A numeric "Adapter:" line, e.g. "Adapter: 0" giving 0, becomes the current adapter and gets
	 * a new list, replacing any list from an earlier header with that number. A non-numeric one
	 * keeps the previous adapter. Disk groups seen before any valid header are skipped.
	 */
	protected HashMap<Integer, Collection<InfoBlock>> deriveStructure(String[] lines) {
		HashMap<Integer, Collection<InfoBlock>> resultItems = new HashMap<Integer, Collection<InfoBlock>>();
		Integer adapterNum = null;

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			if (line.contains("Adapter:")) {
				try {
					adapterNum = new Integer(line.replace("Adapter:", "").trim());
					resultItems.put(adapterNum, new ArrayList<InfoBlock>());
				} catch (NumberFormatException e) {
					// we'll ignore it
				}
			}

			if (line.contains("Product Name:")) {
				adapterNames.add(line.replace("Product Name:", "").trim());
			}

			// The group parses its own lines and returns an index to resume from; after i++, the
			// lines up to that index are not rechecked for headers.
			if (adapterNum != null && line.contains("DISK GROUP:")) {
				MegaDiskGroup group = new MegaDiskGroup(adapterNum);
				i = group.parse(lines, i);
				resultItems.get(adapterNum).add(group);
			}

			// Stops at the exit-code trailer; later lines are ignored.
			if (line.contains("Exit Code:")) {
				break;
			}
		}
		return resultItems;
	}

	/**
	 * Returns the smartmontools disks whose drive letters match a volume's WMI disk, setting each
	 * matched volume's partitions and dynamic flag on the way. A volume is left unchanged if its
	 * adapter pairs with no SCSI port, or if no disk on that port has its target id.
	 */
	@Override public Collection<Disk> matchWithSmartmontools(
			Collection<Volume> volumeList, Multimap<Disk, Partition> diskPartitionMap) {

		Set<Disk> matchedDiskSet = new HashSet<>();

		TreeSet<Integer> scsiPortSet = new TreeSet<Integer>();
		TreeSet<Integer> adapterIdSet = new TreeSet<Integer>();
		HashMap<Integer, Integer> adapterIdToSCSIPort = new HashMap<Integer, Integer>();
		HashMap<Volume, Integer> volumeToAdapterId = new HashMap<Volume, Integer>();
		Multimap<Integer, WmiObject> scsiPortToDiskDrive = HashMultimap.create();

		Collection<WmiObject> disks = WindowsDiskUtil.getFilteredDisksWMI(adapterNames);

		for (WmiObject disk : disks) {
			if (disk.get("SCSIPort") != null) {
				try {
					Integer id = new Integer(disk.get("SCSIPort").toString());
					scsiPortSet.add(id);
					scsiPortToDiskDrive.put(id, disk);
				} catch (NumberFormatException | NullPointerException e) { }
			}
		}
		for (Volume vol : volumeList) {
			if (vol.getAdapterId() != null) {
				try {
					Integer id = new Integer(vol.getAdapterId());
					adapterIdSet.add(id);
					volumeToAdapterId.put(vol, id);
				} catch (NumberFormatException e) { }
			}
		}

		// Pairs the i-th smallest adapter id with the i-th smallest SCSI port: adapters {0, 1} and
		// ports {2, 5} give 0→2 and 1→5, while adapters {0, 1} with port {2} alone leave adapter 1
		// unpaired.
		Iterator<Integer> adapterIterator = adapterIdSet.iterator();
		Iterator<Integer> scsiPortIterator = scsiPortSet.iterator();
		while (adapterIterator.hasNext() && scsiPortIterator.hasNext()) {
			adapterIdToSCSIPort.put(adapterIterator.next(), scsiPortIterator.next());
		}

		Multimap<WmiObject, FileRootPath> diskToLetter = WindowsDiskUtil.diskInfoToDriveLetter();
		for (Volume vol : volumeList) {
			Integer adapterId = volumeToAdapterId.get(vol);
			if (adapterId != null) {
				Integer scsiPort = adapterIdToSCSIPort.get(adapterId);
				if (scsiPort != null) {
					Collection<WmiObject> possibleDisks = scsiPortToDiskDrive.get(scsiPort);
					for (WmiObject wmiDisk : possibleDisks) {
						try {
							Integer volId = new Integer(vol.getTargetId());
							Integer diskId = new Integer(wmiDisk.get("SCSITargetId").toString());
							// The dynamic flag comes from the disk whose target id is the
							// volume's, not from other disks on the same port.
							if (volId.equals(diskId) && wmiDisk.get("Index") != null) {
								try {
									Integer indexValue =
											Integer.valueOf((String)wmiDisk.get("Index"));
									vol.setIsDynamic(
											WindowsDiskUtil.getIsWindowsDiskDynamic().get(indexValue));
								} catch (NumberFormatException e) {
									// not a valid numeric value, ignoring
								}
							}
							if (volId.equals(diskId)) {
								HashSet<FileRootPath> letters = new HashSet<>(diskToLetter.get(wmiDisk));
								if (diskPartitionMap != null) {
									for (Disk disk : diskPartitionMap.keySet()) {
										for (Partition p : diskPartitionMap.get(disk)) {
											if (CollectionUtils.containsAny(letters, p.getDirectories())) {
												vol.setPartitions(diskPartitionMap.get(disk));
												matchedDiskSet.add(disk);
												// Leaves only this disk's partition loop; later
												// disks are still checked, so several may be matched
												// and the last one sets the volume's partitions.
												break;
											}
										}
									}
								}
							}
						} catch (NumberFormatException e) {
							// non numeric, ignoring
						}
					}
				}
			}
		}

		return matchedDiskSet;
	}

	/**
	 * Installed only when the executable exists and its adapter-info run prints a line containing
	 * "Adapter #"; a missing file is logged as an error.
	 */
	public static class MegacliInstallStrategy extends InstallStrategy {
		@Override public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
			CustomLoggerAwareLogger logger =
					CustomLoggerAwareLogger.getLogger("MegacliParser.raidExists");
			String[] command = new String[] {
					WindowsUtils.getPath("MegaCli.exe").getAbsolutePath(),
					"-AdpAllInfo",
					"-aALL"
			};

			File file = new File(command[0]);
			if (!file.exists()) {
				logger.error("File " + command[0] + " does not exist");
				return false;
			}

			String[] lines = Executor.execAndGetLines(command);
			for (String line : lines) {
				if (line.contains("Adapter #")) {
					return true;
				}
			}
			return false;
		}
	}
}
