/*
 * Discovers RAID volumes on Windows by running PercCli with the configuration-display arguments,
 * splitting its output into per-adapter disk-group blocks and mapping each virtual drive beneath a
 * group to a Volume with the group's disk layout and RAID levels. parseData calls grabData,
 * deriveStructure and getVirtualDrives in turn and stores the result. matchWithSmartmontools then
 * connects the volumes to WMI disks by SCSI port and target id, and to partitions by drive letter.
 * adapterNames starts empty and is filled only while parsing, so matching before any parse passes
 * an empty filter to the WMI disk lookup.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

@IsInstalled(strategyClass = PerccliParser.PerccliInstallStrategy.class)
@Windows @Default @ApplicationScoped
public class PerccliParser extends RaidParser {
	private static Logger log = Logger.getLogger(PerccliParser.class.getName());

	/**
	 * Product names collected while parsing and read as the WMI disk filter. The bean is
	 * application-scoped, so names from every parse accumulate.
	 */
	protected Collection<String> adapterNames = new HashSet<String>();

	@Override public String getUtilFilePath() {
		return getExeFile("PercCli.exe").getAbsolutePath();
	}

	@Override public String getKey() {
		return "PERCCLI";
	}

	/**
	 * A missing executable gives a single message line; deriveStructure finds no numeric adapter
	 * header in it, so no volumes follow.
	 */
	@Override public String[] grabData() {
		String[] command = new String[] { getUtilFilePath(), "-CfgDsply", "-aALL" };
		File file = new File(command[0]);
		if (!file.exists()) {
			return new String[] { "Non-existant file: " + command[0] };
		}

		String[] data = Executor.execAndGetLines(command);
		// The whole output is logged as pretty-printed JSON at info level on each call.
		log.info(GsonUtils.getPrettyBasicGson().toJson(data));
		return data;
	}

	/**
	 * Volumes come only from virtual drives nested under a disk group; blocks of other types at
	 * adapter level contribute nothing. Each volume gets the group's DiskGroup, typed by the
	 * drive's secondary RAID, with its spans typed by the primary RAID.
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
		volumes = resultItems;
		return resultItems;
	}


	/**
	 * Depth-first collection of virtual drives at every nesting level; empty or null children end
	 * the recursion with an empty set.
	 */
	private Set<MegaVirtualDrive> getVirtualDrives(Collection<InfoBlock> blocks) {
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
	 * Returns disk-group blocks keyed by adapter number. Header checks run in order on each line,
	 * so a line holding both "Adapter:" and "DISK GROUP:" would first set the adapter and then
	 * start a group under it. Unparsable adapter headers are skipped, keeping the previous adapter
	 * current.
	 */
	private HashMap<Integer, Collection<InfoBlock>> deriveStructure(String[] lines) {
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
				log.info("Line for Product Name: " + line);

				try {
					// The set keeps each name once across parses. It feeds the WMI disk
					// filter in matchWithSmartmontools.
					adapterNames.add(line.replace("Product Name:", "").trim());
				} catch (NullPointerException e) {
					log.warn("Need to take care of thi NPE", e);
				}
			}

			// A disk group needs a current adapter; one seen before any numeric header is dropped.
			// parse returns the index to continue from, and the loop's i++ steps past it.
			if (adapterNum != null && line.contains("DISK GROUP:")) {
				MegaDiskGroup group = new MegaDiskGroup(adapterNum);
				i = group.parse(lines, i);
				resultItems.get(adapterNum).add(group);
			}

			// Output after the exit-code trailer is not scanned.
			if (line.contains("Exit Code:")) {
				break;
			}
		}
		return resultItems;
	}

	/**
	 * Each volume is tied to WMI disks in three steps: its adapter id, then the SCSI port paired
	 * with that id, then the disk on that port whose SCSITargetId equals the volume's target id.
	 * That disk's drive letters then pick the partitions. The returned set holds each
	 * smartmontools disk matched this way.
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

		// WMI disks lacking a numeric SCSIPort never take part in matching; several disks may
		// share one port.
		for (WmiObject disk : disks) {
			if (disk.get("SCSIPort") != null) {
				try {
					Integer id = new Integer(disk.get("SCSIPort").toString());
					scsiPortSet.add(id);
					scsiPortToDiskDrive.put(id, disk);
				} catch (NumberFormatException | NullPointerException e) { }
			}
		}
		// Volumes with a missing or non-numeric adapter id get no entry and are skipped below.
		for (Volume vol : volumeList) {
			if (vol.getAdapterId() != null) {
				try {
					Integer id = new Integer(vol.getAdapterId());
					adapterIdSet.add(id);
					volumeToAdapterId.put(vol, id);
				} catch (NumberFormatException e) { }
			}
		}

		// Sorted adapter ids and sorted SCSI ports are zipped by position until either runs out:
		// adapters {1, 3} with ports {4, 6, 7} give 1→4 and 3→6, and port 7 stays unused.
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
							// A non-numeric target id on either side lands in the catch below, so
							// that disk is skipped for this volume.
							Integer volId = new Integer(vol.getTargetId());
							Integer diskId = new Integer(wmiDisk.get("SCSITargetId").toString());
							// The dynamic flag is written from the disk whose target id is the
							// volume's only.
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
								// Without a partition map only the dynamic flag is updated.
								if (diskPartitionMap != null) {
									for (Disk disk : diskPartitionMap.keySet()) {
										for (Partition p : diskPartitionMap.get(disk)) {
											if (CollectionUtils.containsAny(letters, p.getDirectories())) {
												vol.setPartitions(diskPartitionMap.get(disk));
												matchedDiskSet.add(disk);
												// Exits only the current disk's partitions;
												// remaining disks in the map are still compared, so
												// more than one may be added.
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
	 * Reports the tool installed when its executable exists and the adapter-info output has a line
	 * containing "Adapter #". The command is logged first, and a missing file logs an error and
	 * returns false.
	 */
	public static class PerccliInstallStrategy extends InstallStrategy {
		@Override public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
			CustomLoggerAwareLogger logger =
					CustomLoggerAwareLogger.getLogger("PerccliParser.raidExists");
			String[] command = new String[] {
					WindowsUtils.getPath("PercCli.exe").getAbsolutePath(),
					"-AdpAllInfo",
					"-aALL"
			};

			logger.info("Perccli cmd: " + Arrays.toString(command));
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
