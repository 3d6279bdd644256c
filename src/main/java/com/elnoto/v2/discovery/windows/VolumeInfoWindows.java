/*
 * Gathers a Windows host's storage inventory: network shares, partitions, the volumes built from
 * them, SCSI controllers and iSCSI initiators, plus performance counters for drives, disks and
 * network shares. Partitions are merged from WMI logical disks, mapped network drives in WMI and
 * the registry, diskpart's volume list, leftover mount points and OSHI file stores. getVolumes
 * feeds them through the injected SMART and RAID helpers, then determineVolumeTopology, and keeps
 * the results in shared fields that getUnmappedPartitions and getScsiControllers read afterwards.
 * Counters come from typeperf, or from pairs of WMI raw snapshots when typeperf gives nothing.
 * prepareForJson then turns nested disk groups and targets into reference identifiers.
 */
package com.elnoto.v2.discovery.windows;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cysalio.utils.WmiUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.types.FilePath;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.MathUtils;
import com.elnoto.libraries.utils.StorageUtils;
import com.elnoto.libraries.utils.WindowsUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.discovery.generic.IscsiInfo;
import com.elnoto.v2.discovery.generic.SmartInfo;
import com.elnoto.v2.discovery.raid.windows.RaidParser;
import com.elnoto.v2.libraries.jsonobjects.Iscsi;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ScsiManager;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DirectoryShare;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Initiator;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.component.storage.partition.LocalPartition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.partition.NetworkPartition;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;

/**
 * Application-scoped CDI bean, so the collection fields below are shared by every caller and grow
 * across calls: init creates them once and nothing in this class clears them.
 */
@Windows
@Default
@ApplicationScoped
public class VolumeInfoWindows extends VolumeInfo {
	
	private CustomLoggerAwareLogger log = CustomLoggerAwareLogger.
			getLogger(VolumeInfoWindows.class.getName());
	
	/**
	 * Counter object names passed to getIops; each becomes the typeperf counter path, the suffix
	 * of the WMI perf class names, and the switch that decides whether results are built as Volume
	 * or Partition items.
	 */
	private final String PHYSICAL_DISK = "PhysicalDisk";
	private final String LOGICAL_DISK = "LogicalDisk";

	@Inject
	private RAConfigService raConfig;
	@Inject
	private SmartInfo smartInfo;
	@Inject
	private RaidInfo raidInfo;
	
	/**
	 * Results of getVolumes, also read by getUnmappedPartitions and getScsiControllers, which see
	 * an empty set until getVolumes has run at least once.
	 */
	private Set<Volume> volumes;
	/**
	 * Every partition found by getPartitions over all calls to getVolumes; since this is a
	 * HashSet, Partition equality decides whether a repeat scan adds new entries.
	 */
	private Set<Partition> partitions;
	/**
	 * RAID parsers from raidInfo, used first to contribute their own volumes and later in
	 * determineVolumeTopology to claim the disks they recognize.
	 */
	private Set<RaidParser> parsers;
	/**
	 * Disk to the partitions on it, filled by getVolumes from smartInfo and walked by
	 * determineVolumeTopology to tell disks with their own partitions from disks that share one.
	 */
	private Multimap<Disk, Partition> diskPartitionMap;

	/**
	 * Cached iSCSI initiators: getIscsiInitiators returns this cache when it is non-empty, and
	 * determineVolumeTopology fills it the first time it needs initiators.
	 */
	private Collection<Initiator> initiators;

	@Inject
	private IscsiInfo iscsiInfo;
	
	@Override
	@PostConstruct
	public void init() {
		// Runs once after injection; every collection is created empty here, so the discovery
		// methods can add to them without null checks.
		this.volumes = new HashSet<>();
		this.partitions = new HashSet<>();
		this.parsers = new HashSet<>();
		this.diskPartitionMap = HashMultimap.create();
		this.initiators = new ArrayList<>();
	}
	
	/**
	 * Queries WMI for Win32_Share rows of Type 0 and turns each one into a DirectoryShare whose
	 * identifier and name are the trimmed caption and whose directory is the share path. Rows
	 * without a path or caption are skipped, as are three built-in captions. If WMI is not
	 * available, the error is logged and an empty set is returned.
	 */
	@Override
	public Set<DirectoryShare> getShares() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("VolumeInfo.getShares");
		Set<DirectoryShare> results = new HashSet<>();
		try {
			Collection<WmiObject> shares = WmiUtils.getQueryResults(
					"select * from Win32_Share where Type = 0");
			for (WmiObject wmiShare : shares) {
				logger.info("Have share: " + GsonUtils.getPrettyBasicGson().toJson(wmiShare));
				String caption = FormatUtils.castToString(wmiShare.get("caption"));
				String description = FormatUtils.castToString(wmiShare.get("description"));
				String path = FormatUtils.castToString(wmiShare.get("path"));
				// A path that is null or only whitespace skips the share.
				if (path == null || path.trim().length() < 1) {
					continue;
				}
				// An empty description becomes null, but a whitespace-only one is kept as it is,
				// because only the length is checked and the value is never trimmed.
				if (description != null && description.length() < 1) {
					description = null;
				}
				if (caption == null) {
					continue;
				}
				caption = caption.trim();
				// Captions are compared after trimming, so " Remote Admin " is skipped as well.
				if (caption.equals("Default share") || caption.equals("Remote Admin") || caption.equals("Remote IPC")) {
					continue;
				}

				DirectoryShare dShare = new DirectoryShare();
				dShare.setIdentifier(caption);
				dShare.setName(caption);
				dShare.setDirectory(path);
				dShare.setDescription(description);

				results.add(dShare);
			}
		}
		catch (WmiUtils.NotWindowsException ex) {
			log.error("Error running WMI", ex);
		}
		return results;
	}

	/**
	 * Runs the whole volume discovery. Partitions are added to the shared set and mapped to
	 * physical drive ids, smartInfo turns that map into disks with their partitions, and each RAID
	 * parser fills its SMART data and contributes volumes before determineVolumeTopology adds the
	 * rest. Everything is added to the fields, so a second call works on the union of both runs
	 * and returns the same, grown set object.
	 */
	@Override
	public Set<Volume> getVolumes() {
		// getPartitions runs the full WMI, registry, diskpart, fsutil and OSHI scan on every call.
		this.partitions.addAll(this.getPartitions());
		Multimap<String, Partition> physicalDriveToPartitions =  getPhysicalDriveToPartitions(this.partitions);
		this.diskPartitionMap.putAll(smartInfo.physicalDriveToDiskWithPartitions(physicalDriveToPartitions));
		this.parsers.addAll(raidInfo.getDiskParsers());
		// populateSmartData is called before getVolumes on each parser, so a parser's volumes are
		// in the set before topology building starts.
		for (RaidParser parser : parsers) {
			parser.populateSmartData();
			Collection<Volume> parserVolumes = parser.getVolumes();
			if (parserVolumes != null) {
				volumes.addAll(parserVolumes);
			}
		}
		this.determineVolumeTopology();
		return this.volumes;
	}

	/**
	 * Partitions from the shared set that no known volume lists. Removal uses Partition equality,
	 * and before getVolumes has run both sets are empty, so the result is empty.
	 */
	@Override
	public Set<Partition> getUnmappedPartitions() {
		Set<Partition> result = new HashSet<>(partitions);
		for (Volume vol : volumes) {
			result.removeAll(vol.getPartitions());
		}
		return result;
	}

	/**
	 * Joins WMI disk objects to partitions through drive letters: every directory of every
	 * partition is indexed first, then each disk with a deviceid is looked up by each of its
	 * letters. Result keys are deviceid strings, and a partition reached through two letters of
	 * the same disk is stored once, because HashMultimap keeps no duplicate key-value pairs.
	 */
	private Multimap<String, Partition> getPhysicalDriveToPartitions(Collection<Partition> partitions) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("VolumeInfo.getPhysicalDriveToPartitions");
		Multimap<String, Partition> results = HashMultimap.create();

		Multimap<WmiObject, FileRootPath> diskToLetter = WindowsDiskUtil.diskInfoToDriveLetter();
		HashMap<FileRootPath, Partition> driveLetterToPartition = new HashMap<>();
		// When two partitions share a root path, the later one in iteration order replaces the
		// earlier one in the index.
		for (Partition part : partitions) {
			for (FileRootPath root : part.getDirectories()) {
				driveLetterToPartition.put(root, part);
			}
		}
		for (WmiObject disk : diskToLetter.keySet()) {
			// Disks without a deviceid cannot be keyed and are skipped.
			if (disk.get("deviceid") != null) {
				Collection<FileRootPath> driveLetters = diskToLetter.get(disk);
				for (FileRootPath letter : driveLetters) {
					Partition part = driveLetterToPartition.get(letter);
					if (part != null) {
						results.put(disk.get("deviceid"), part);
					}
				}
			}
		}
		logger.info("Keys to values: " + results.keySet().size() + ":" + results.values().size());
		for (String key : results.keySet()) {
			logger.info("For key: " + key + " ::: " + results.get(key));
		}
		return results;
	}
	
	/**
	 * diskpart Type values whose drive letters getPartitions adds to the ignore list.
	 */
	private Set<String> BAD_DISKPART_VOLUME_TYPES = Sets.newHashSet("DVD-ROM", "CD-ROM");

	/**
	 * Maps typeperf counter names to the WMI property names that getIops uses as keys; typeperf
	 * counters not listed here are dropped. Example: "Disk Reads/sec" becomes "DiskReadsPerSec",
	 * which getIops later reads into setIopsRead.
	 */
	private static HashMap<String, String> iopsTypeperfToWmiNames = new HashMap<>();	
	/**
	 * Counter names sampled for each network share by addNetworkPartition through the SMB Client
	 * Shares counter object.
	 */
	private static ArrayList<String> PERF_VALUES = new ArrayList<String>();
	static {
		iopsTypeperfToWmiNames.put("Split IO/Sec", "SplitIOPerSec");
		iopsTypeperfToWmiNames.put("Avg. Disk Bytes/Read", "AvgDiskBytesPerRead");
		iopsTypeperfToWmiNames.put("Avg. Disk Bytes/Write", "AvgDiskBytesPerWrite");
		iopsTypeperfToWmiNames.put("Avg. Disk Read Queue Length", "AvgDiskReadQueueLength");
		iopsTypeperfToWmiNames.put("Avg. Disk Write Queue Length", "AvgDiskWriteQueueLength");
		iopsTypeperfToWmiNames.put("Avg. Disk sec/Read", "AvgDisksecPerRead");
		iopsTypeperfToWmiNames.put("Avg. Disk sec/Write", "AvgDisksecPerWrite");
		iopsTypeperfToWmiNames.put("Disk Read Bytes/sec", "DiskReadBytesPersec");
		iopsTypeperfToWmiNames.put("Disk Write Bytes/sec","DiskWriteBytesPersec");
		iopsTypeperfToWmiNames.put("% Disk Time", "PercentDiskTime");
		iopsTypeperfToWmiNames.put("Disk Reads/sec", "DiskReadsPerSec");
		iopsTypeperfToWmiNames.put("Disk Writes/sec","DiskWritesPersec");
		PERF_VALUES.add("Write Bytes/sec");
		PERF_VALUES.add("Read Bytes/sec");
		PERF_VALUES.add("Write Requests transmitted via SMB Direct/sec");
		PERF_VALUES.add("Read Requests transmitted via SMB Direct/sec");
		PERF_VALUES.add("Avg. Write Queue Length");
		PERF_VALUES.add("Avg. Read Queue Length");
		PERF_VALUES.add("Avg. sec/Write");
		PERF_VALUES.add("Avg. sec/Read");
	}
	
	/**
	 * Builds one Partition per mount point in layers: WMI logical disks, then mapped network
	 * drives from WMI and the per-user registry, then diskpart for sizes and labels, then leftover
	 * mount points by volume id. A second pass sets dirty bit, 8.3 naming, label and capacity, and
	 * a final pass uses OSHI file stores for space, IO totals, cluster size and serial.
	 * mountPointToPartitionMap is the join table for every layer; several keys can point at one
	 * partition, and the returned set holds each distinct partition once.
	 */
	@Override
	public Set<Partition> getPartitions() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger(
				"VolumeInfo.getPartitions");

		Set<Partition> partitionList = new HashSet<>();
		
		// Letters that must not turn into partitions: WMI drive types other than network,
		// removable and local, CD and DVD drives from diskpart, and CD-ROM file stores.
		Set<String> ignoredMountPoints = new HashSet<>();

		/*
		 * Step one is to gather all the mount points of the system
		 */
		
		/*
		 * Gather all disk drives, and match them to file paths
		 */
		Map<String, Partition> mountPointToPartitionMap = new HashMap<>();
		// Mount point to volume id, used near the end to find mount points that no earlier source
		// claimed.
		Map<String, String> mountPointToVolumeIdMap = StorageUtils.getMountPointsMap();
		Multimap<String, String> volumeIdToMountPointMap = StorageUtils.getVolumeIdToMountPointsMap();
		// Mount points with a trailing slash that some partition has claimed; they are lower-cased
		// before being removed from the mountPointToVolumeIdMap keys.
		Set<String> foundMountPoints = new HashSet<>();

		logger.info("mountPointToVolumeIdMap: " + GsonUtils.getPrettyBasicGson().toJson(mountPointToVolumeIdMap));

		/*
		 * Using WMI, get partitions
		 */
		logger.info("Before WMI");
		try {
			Collection<WmiObject> logicalDiskToPartition = WmiUtils.getQueryResults(
					"select * from Win32_LogicalDisk");
			for (WmiObject wmiPart : logicalDiskToPartition) {
				Partition partition;
				if (wmiPart.get("Caption") == null) {
					continue;
				}
				String letter = wmiPart.get("Caption");
				String driveType = wmiPart.get("DriveType");
				if (driveType == null) {
					continue;
				}
				// WMI DriveType 4 is a network drive, 2 a removable disk and 3 a local disk; any
				// other type, such as an optical drive, is only recorded as ignored.
				if (driveType.equals("4")) {
					partition = new NetworkPartition();
				}
				else if (driveType.equals("3") || driveType.equals("2")) {
					partition = new LocalPartition();
				}
				else {
					ignoredMountPoints.add(letter);
					continue;
				}
				/*
				 * For WMI, driveletter is set as the identifier
				 */
				partition.addDirectory(letter);
				partition.setIdentifier(letter);
				// Other mount points of the same volume join this partition, so each of them maps
				// to the same object below.
				partition.addDirectories(StorageUtils.getSiblingMountPoints(letter));
				partition.setVolumeId(StorageUtils.getVolumeId(letter));
				logger.info(letter + " has " + partition.getDirectories().size() + " directories");
				// Each root is registered twice: with a slash in foundMountPoints for the leftover
				// check, and without a slash as the map key that the diskpart and OSHI passes look
				// up.
				for (FileRootPath root : partition.getDirectories()) {
					foundMountPoints.add(root.getAsStringWithSlash());
					mountPointToPartitionMap.put(root.getAsStringWithNoSlash(), partition);
				}
			}
		}
		catch (WmiUtils.NotWindowsException ex) {
			log.error("Error running WMI", ex);
		}

		logger.info("Before network shares - WMI");
		try {
			Collection<WmiObject> networkShares = WmiUtils.getQueryResults(
					"select * from Win32_NetworkConnection");
			logger.info("networkshare" + networkShares.size());
			for (WmiObject wmiShare : networkShares) {
				logger.info("here");
				// A mapped drive needs both a remote path and a local name; addNetworkPartition
				// leaves letters already in the map alone, so WMI logical disks of type 4 keep
				// what they set.
				if (wmiShare.get("remotepath") == null 
						|| wmiShare.get("localname") == null) {
					continue;
				}
				String remotePath = wmiShare.get("remotepath");
				String driveLetter = wmiShare.get("localname");
				addNetworkPartition(mountPointToPartitionMap, foundMountPoints, driveLetter, remotePath);
			}
		}
		catch (WmiUtils.NotWindowsException ex) {
			log.error("Error getting network parititions from WMI", ex);
		}

		logger.info("Before network shares - REG");
		try {
			// Each subkey of HKEY_USERS is a loaded user hive, and each mapped drive appears under
			// its Network key as a letter subkey with a RemotePath value. Off Windows, the loop
			// runs over an empty array. Any failure, including registry access errors, is logged
			// and the later steps still run.
			for (String regKey : SystemUtils.IS_OS_WINDOWS ? Advapi32Util.registryGetKeys(WinReg.HKEY_USERS) : new String[0]) {
		    	if (Advapi32Util.registryKeyExists(WinReg.HKEY_USERS, regKey + "\\Network")) {
		    		for (String driveLetter : Advapi32Util.registryGetKeys(WinReg.HKEY_USERS, regKey + "\\Network")) {
		    			if (Advapi32Util.registryValueExists(WinReg.HKEY_USERS, regKey + "\\Network\\" + driveLetter, "RemotePath")) {
		    				String remotePath = Advapi32Util.registryGetStringValue(WinReg.HKEY_USERS, regKey + "\\Network\\" + driveLetter, "RemotePath");
		    				// Registry subkey names are passed through validateDriveLetter before
		    				// they are used as map keys.
		    				addNetworkPartition(mountPointToPartitionMap, foundMountPoints, FormatUtils.validateDriveLetter(driveLetter), remotePath);
		    			}
		    		}
		    	}
		    }
		}
		catch (Exception e) {
			log.error("Error getting network parititions from registry", e);
		}
		
		logger.info("Before diskpart");
		
		log.debug("---------------");
		/*
		 * Using diskpart, get additional user friendly data for the partitions
		 */
		
		String[] lines = WindowsDiskUtil.getDiskpartListVolumeLines();
		logger.info("diskpart: ");
		logger.info(GsonUtils.getPrettyBasicGson().toJson(lines));
		// Matches a number and a one- or two-letter unit in diskpart's Size column; for example
		// "465 GB" gives 465 and "GB", which convertByteUnit scales before the result is stored as
		// the size.
		Pattern sizePattern = Pattern.compile("(\\d+) ([a-zA-Z]{1,2})");
		List<Map<String, String>> parseResults = new ArrayList<>();
		// A parse failure leaves parseResults empty, so the diskpart data is skipped while the
		// rest of the scan continues.
		try {
			parseResults = WindowsUtils.parseDiskpart(lines);
		}
		catch (Exception e) {
			logger.error("WindowsUtils.parseDiskpart(lines)", e);
		}
		for (Map<String, String> result : parseResults) {
			// Rows without a drive letter cannot be joined to a map key and are skipped.
			String letter = result.get("Ltr");
			if (letter == null || letter.trim().isEmpty()) {
				continue;
			}
			letter = letter.toUpperCase();

			/*
			 * If any of the volumes are part of the ignored list (such as DVDROM),
			 * add that to ignoredMountPoints.
			 */
			if (result.get("###") != null && BAD_DISKPART_VOLUME_TYPES.contains(result.get("Type"))) {
				ignoredMountPoints.add(letter + ":");
				logger.info("Added Ignore Via diskpart too: " + letter + ":" );
			}
			// A Partition row with a size either updates the partition found by its letter or
			// creates a new local one, registering all of its mount points the same way the WMI
			// pass does.
			if (result.get("###") != null && result.get("Type") != null && result.get("Type").contains("Partition")) {
				String size = result.get("Size");
				if (size == null || size.trim().length() <= 0) {
					continue;
				}
				Partition part;
				// Map keys have the "C:" form, so a colon is added to the diskpart letter before
				// the lookup.
				letter = letter + ":";
				part = mountPointToPartitionMap.get(letter);
				if (part == null) {
					part = new LocalPartition();
					part.setIdentifier(letter);
					part.addDirectory(letter);
					part.addDirectories(StorageUtils.getSiblingMountPoints(letter));
					part.setVolumeId(StorageUtils.getVolumeId(letter));
					for (FileRootPath root : part.getDirectories()) {
						foundMountPoints.add(root.getAsStringWithSlash());
						mountPointToPartitionMap.put(root.getAsStringWithNoSlash(), part);
					}
				}
				Matcher m = sizePattern.matcher(size);
				// This pattern always has two groups, so only find decides the branch; a null
				// conversion leaves size, filesystem and label unchanged.
				if (m.find() && m.groupCount() > 1) {
					BigDecimal sizeValue = GeneralUtils.convertByteUnit(new BigDecimal(m.group(1)), m.group(2));
					if (sizeValue != null) {
						part.setSize(sizeValue.longValue());
						part.setFilesystem(result.get("Fs"));
						String name = result.get("Label");
						// A blank label keeps whatever name the partition already had.
						if (name != null && !name.trim().isEmpty()) {
							part.setName(name);
						}
					}
				}
				logger.info("WMI Partition " + part.getDirectoryAsString() + " has size " + part.getSize() + " and used space " + part.getUsedBytes());
			}
		}
		logger.info("Before processing unmatched partitions");
		/*
		 * Match leftover mount points
		 */
		Set<String> mountPoints = mountPointToVolumeIdMap.keySet();
		Partition part;
		logger.info("All mount points: " + mountPoints);
		logger.info("All found mount points: " + foundMountPoints);
		// Found mount points carry a trailing slash and are lower-cased, so only a key in the same
		// form is removed; for example "C:\" removes the key "c:\".
		for (String found : foundMountPoints) {
			mountPoints.remove(found.toLowerCase());
		}
		
		// Ignored letters are converted to slash form first; an entry that FileRootPath cannot
		// parse is logged and stays in the leftover set.
		for (String ignore : ignoredMountPoints) {
			try {
				logger.info("Ignored Drive: " + ignore);
				FileRootPath path = new FileRootPath(ignore, false);
				mountPoints.remove(path.getAsStringWithSlash().toLowerCase());
			}
			catch (Exception e) {
				log.error("Exceptioning on Ignore Drive - '" + ignore + "'", e);
			}
		}
		if (!mountPoints.isEmpty()) {
			logger.info("Unmatched partitions: " + mountPoints);
		}
		Set<String> unmatchedVolumeIds = new HashSet<>();
		// Leftover mount points are reduced to distinct volume ids, so a volume mounted at two
		// folders yields one partition.
		for (String unmatched : mountPoints) {
			String volumeId = StorageUtils.getVolumeId(unmatched);
			if (volumeId != null) {
				unmatchedVolumeIds.add(volumeId);
			}
		}

		for (String unmatchedVolumeId : unmatchedVolumeIds) {
			if (unmatchedVolumeId != null) {
				part = new LocalPartition();
				part.setVolumeId(unmatchedVolumeId);
				// Every mount point of that volume is attached from the volume-id map, not only
				// the ones left over.
				part.addDirectories(volumeIdToMountPointMap.get(unmatchedVolumeId));
				/*
				 * For a partition, the volumeid is the identifier
				 */
				part.setIdentification(unmatchedVolumeId, 1);
				for (FileRootPath root : part.getDirectories()) {
					foundMountPoints.add(root.getAsStringWithSlash());
					mountPointToPartitionMap.put(root.getAsStringWithNoSlash(), part);
				}
			}
		}

		logger.info("Found partitions: " + mountPointToPartitionMap.values());
		/*
		 * Update drives with DirtySet status
		 */
		
		/*
		 * Create a dict of Volume Id to WMI volume objects.
		 */
		Collection<WmiObject> volumes = WindowsDiskUtil.getVolumesWmi();
		// WMI volume rows indexed by DeviceID, looked up by each partition's volume id.
		HashMap<String, WmiObject> volumeIdToVolumeMap = new HashMap<>();
		for (WmiObject volume : volumes) {
			volumeIdToVolumeMap.put(FormatUtils.castToString(volume.get("DeviceID")), volume);
		}
		
		// The map values list a partition once per key, so a partition with several mount points
		// passes through here once per key. WMI values, when present, replace the dirty bit and
		// name that the commands produced.
		for (Partition p : mountPointToPartitionMap.values()) {
			p.setDirtyBit(this.getDirtyValue(p));
			p.setEightDot3(this.get8Dot3(p));
			p.setName(this.getHumanName(p));
			if (p.getVolumeId() != null) {
				WmiObject partInfo = volumeIdToVolumeMap.get(p.getVolumeId());
				if (partInfo != null) {
					// DirtyBitSet is read as text, and any value containing "true" sets the bit.
					String dirtyBit = FormatUtils.castToString(partInfo.get("DirtyBitSet"));
					if (dirtyBit != null) {
						p.setDirtyBit(dirtyBit.contains("true"));
					}
					String humanName = FormatUtils.castToString(partInfo.get("Label"));
					if (humanName != null) {
						p.setName(humanName);
					}
					// Capacity replaces the diskpart size; used bytes are capacity minus
					// FreeSpace, so 500 and 120 give 380, and they stay unchanged if either value
					// fails to parse.
					String size = FormatUtils.castToString(partInfo.get("Capacity"));
					if (size != null) {
						p.setSize(FormatUtils.parseLong(size));
					}
					String freeSpace = FormatUtils.castToString(partInfo.get("FreeSpace"));
					if (freeSpace != null) {
						Long freeSpaceLong = FormatUtils.parseLong(freeSpace);
						Long capacity = p.getSize();
						if (freeSpaceLong != null && capacity != null) {
							p.setUsedBytes(capacity - freeSpaceLong);
						}
					}
				}
			}
		}
		
		/*
		 * Update drives with disk stats
		 */

        SystemInfo systemInfo = new SystemInfo();
        // OSHI reports read and write byte totals per physical disk; each partition of a disk is
        // mapped by its mount point to that disk's totals, so partitions on the same disk report
        // the same numbers.
        Map<String, long[]> oshiDiskMap = new HashMap<>();
        for (HWDiskStore diskStore : systemInfo.getHardware().getDiskStores()) {
            for (HWPartition hwPartition : diskStore.getPartitions()) {
            	oshiDiskMap.put(hwPartition.getMountPoint(), new long[] {diskStore.getReadBytes(), diskStore.getWriteBytes()});
            }
        }
        FileSystem fileSystem = systemInfo.getOperatingSystem().getFileSystem();
        OSFileStore[] filestores = fileSystem.getFileStores();
        /*
         * In this case, id is a generated number - not WMI disk number.
         */
        int partitionNumber = 0;
		// partitionNumber counts every file store, including CD-ROM stores that are skipped, so a
		// store without a letter is identified by its position in OSHI's list.
		for (OSFileStore fs : filestores) {
			String mountPoint = fs.getMount();
			// CD-ROM file stores produce no partition.
			if (fs.getDescription().equals("CD-ROM")) {
				ignoredMountPoints.add(mountPoint);
				partitionNumber++;
				continue;
			}
			// Existing partitions are matched on the first two characters of the mount, e.g. "C:"
			// from "C:\"; a mount without a drive letter, such as "/", by the whole mount.
			part = mountPointToPartitionMap.get(fs.getMount().matches("^[A-Za-z]:.*") ? fs.getMount().substring(0, 2) : fs.getMount());
			// With no match, a new partition is keyed by the whole mount in slash form.
			if (part == null) {
				part = new LocalPartition();
				part.addDirectory(fs.getMount());
				part.setIdentifier(fs.getMount());
				for (FileRootPath root : part.getDirectories()) {
					mountPointToPartitionMap.put(root.getAsStringWithSlash(), part);
				}
				logger.info("Adding partition SIGAR: " +part.getDirectoryAsString());
			}
			// OSHI figures replace earlier size and used bytes; used is total minus usable, so 100
			// GB total and 30 GB usable give 70 GB used.
			part.setMountName(fs.getMount());
			part.setFilesystem(fs.getType());
			part.setSize(fs.getTotalSpace());
			part.setUsedBytes(fs.getTotalSpace() - fs.getUsableSpace());
			// IO totals are set only when an OSHI partition reported exactly this mount string.
			if (oshiDiskMap.containsKey(fs.getMount())) {
				part.setTotalBytesRead(oshiDiskMap.get(fs.getMount())[0]);
				part.setTotalBytesWritten(oshiDiskMap.get(fs.getMount())[1]);
			}
			String driveLetter = part.getDriveLetter();
			/*
			 * Try to extract unit size and identifier from fsutil, if it's a drive letter
			 */
			if (driveLetter != null) {
				// The partition is marked as the OS drive when its letter equals the configured
				// system drive letter.
				if (driveLetter.equals(raConfig.getSystemDriveLetter())) {
					part.setIsOSDrive(true);
				}
				part.setIdentifier(driveLetter);
				// fsutil output is parsed into key-value pairs; a missing or non-numeric "Bytes
				// Per Cluster" leaves the unit size unset and is only logged.
				HashMap<String, String> fsutil = this.getFsutilInfo(driveLetter, part.getFilesystem());
				try {
					part.setUnitSize(Long.parseLong(fsutil.get("Bytes Per Cluster")));
				}
				catch (NullPointerException | NumberFormatException e) {
					log.error("Exception", e);
				}
				try {
					String serial;
					// NTFS and other file systems name the serial field differently, and the
					// identifier becomes its last eight characters, so "0x12AB34CD56EF7890" gives
					// "56EF7890". If the field is missing, the NullPointerException is logged and
					// the drive letter set above stays the identifier.
					if (part.getFilesystem().equalsIgnoreCase("NTFS")) {
						serial = fsutil.get("NTFS Volume Serial Number");
					}
					else {
						serial = fsutil.get("Volume Serial Number");						
					}
					part.setIdentifier(serial.substring(serial.length() - 8));
				}
				catch (NullPointerException | NumberFormatException e) {
					log.error("Exception", e);
				}
			}
			else {
				// A store without a drive letter is identified by its position.
				part.setIdentifier(partitionNumber + "");
			}
			logger.info("Sigar Partition " + part.getDirectoryAsString() + " has size " + part.getSize() + " and used space " + part.getUsedBytes());
			partitionNumber++;
		}
		
		// The HashSet merges partitions stored under several keys, keeping each one once by
		// Partition equality.
		partitionList.addAll(mountPointToPartitionMap.values());

		return partitionList;
	}

	/**
	 * Turns the disk-to-partition map into volumes. Partitions are first inverted to their disks:
	 * a partition found on more than one disk marks all of those disks as RAID candidates, while a
	 * partition on one disk pairs that disk with it directly, so a disk can land in both maps.
	 * PHYSICAL direct disks become one-disk LOCAL_DIRECT volumes, LOGICAL_RAID direct disks join
	 * the candidates, and the RAID parsers claim what they recognize. Each unclaimed candidate
	 * becomes a volume that is either referenced by an iSCSI target sharing a drive letter or
	 * given an UNKNOWN group.
	 */
	private void determineVolumeTopology() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("VolumeInfo.determineVolumeTopology");
		List<Volume> volumeList = new ArrayList<>();

		Collection<Disk> matchedDiskSet = new HashSet<>();
		Multimap<Disk, Partition> raidDiskPartitionMap = HashMultimap.create();
		Multimap<Disk, Partition> directDiskPartitionMap = HashMultimap.create();
		Multimap<Partition, Disk> partitionToDisksMap = HashMultimap.create();
		for (Disk disk : diskPartitionMap.keySet()) {
			Collection<Partition> parts = diskPartitionMap.get(disk);
			for (Partition part : parts) {
				logger.info("partitionToDisksMap: Putting " + disk + " into " + part);
				partitionToDisksMap.put(part, disk);
			}
			// A disk with no partitions is filed under a null partition key, which HashMultimap
			// permits, so it still passes through the classification below.
			if (parts.isEmpty()) {
				logger.info("partitionToDisksMap: Putting " + disk + " into nothing");
				partitionToDisksMap.put(null, disk);
			}
		}
		for (Partition part : partitionToDisksMap.keySet()) {
			Collection<Disk> disks = partitionToDisksMap.get(part);
			if (disks != null) {
				// Example: a partition seen on disks A and B puts both disks into
				// raidDiskPartitionMap with that partition, while a partition seen only on disk C
				// pairs C with it in directDiskPartitionMap.
				if (disks.size() > 1) {
					for (Disk disk : disks) {
						if (part == null) {
							logger.info("raidDiskPartitionMap: Putting empty into " + disk);
							// putAll with an empty list adds no entry, so a disk under the null
							// key reaches neither map here.
							raidDiskPartitionMap.putAll(disk, new ArrayList<>());
						}
						else {
							logger.info("raidDiskPartitionMap: Putting " + part + " into " + disk);
							raidDiskPartitionMap.put(disk, part);							
						}
					}
				}
				else {
					for (Disk disk : disks) {
						if (part == null) {
							logger.info("directDiskPartitionMap: Putting empty into " + disk);
							directDiskPartitionMap.putAll(disk, new ArrayList<>());
						}
						else {
							logger.info("directDiskPartitionMap: Putting " + part + " into " + disk);
							directDiskPartitionMap.put(disk, part);
						}
					}
				}
			}
		}
		for (Disk disk : directDiskPartitionMap.keySet()) {
			Collection<Partition> parts = directDiskPartitionMap.get(disk);
			Volume vol;
			DiskGroup group;
			Collection<DiskGroup> groups;
			// Disk types other than the two cases below produce no volume here.
			switch (disk.getType()) {
			case "PHYSICAL":
				group = new DiskGroup("LOCAL_DIRECT");
				group.addDisk(disk);
				group.setRaidType("DIRECT");
				groups = new ArrayList<>();
				groups.add(group);
				vol = new Volume();
				vol.setPartitions(parts);
				vol.setDiskGroups(groups);
				// If copying the identifier throws a NullPointerException, the disk is logged and
				// this volume is left out of the list.
				try {
					vol.setIdentification(disk.getIdentifier(), disk.getIdentifierVersion());
					group.setIdentification(disk.getIdentifier(), disk.getIdentifierVersion());
					volumeList.add(vol);
				}
				catch (NullPointerException e) {
					logger.error("Using disk identifier from: " + GsonUtils.getPrettyBasicGson().toJson(disk), e);
				}
				break;
			case "LOGICAL_RAID":
				logger.info("raidDiskPartitionMap: Putting " + parts + " into " + disk);
				// LOGICAL_RAID disks join the RAID candidates with their partitions, so the
				// parsers can try to match them.
				raidDiskPartitionMap.putAll(disk, parts);
				break;
			}
		}

		for (RaidParser parser : parsers) {
			// Each parser returns the disks it matched from the RAID map; those disks are excluded
			// from the unknown handling below.
			Collection<Disk> disks = parser.matchWithSmartmontools(raidDiskPartitionMap);
			matchedDiskSet.addAll(disks);
		}

		// Initiators are loaded on first use and reused afterwards through the field.
		if (initiators.size() < 1) {
			initiators = this.getIscsiInitiators();
		}
		
		// Handle unknowns
		Set<Disk> unmatchedDisks = raidDiskPartitionMap.keySet();
		unmatchedDisks.removeAll(matchedDiskSet);
		for (Disk disk : unmatchedDisks) {
			logger.info("In unmatched disk: " + disk.getIdentifier() + ", " + disk.getModel());
			Volume vol = new Volume();
			// The volume takes every partition of the disk from diskPartitionMap, not only the
			// ones that made it a RAID candidate.
			vol.setPartitions(diskPartitionMap.get(disk));
			vol.setIdentification(disk.getIdentifier(), disk.getIdentifierVersion());
			volumeList.add(vol);
			Collection<Partition> diskPartitions = diskPartitionMap.get(disk);
			Set<String> driveLetters = new HashSet<>();
			for (Partition part : diskPartitions) {
				String letter = part.getDriveLetter();
				if (letter != null) {
					driveLetters.add(letter);
				}
			}
			
			/*
			 * Attempt to understand iSCSI targets from initiator info
			 */
			boolean foundMatch = false;
			// A target matches when any of its drive letters is one of this disk's partition
			// letters; every matching target, across all initiators, then references this volume
			// instead of the volume getting a disk group.
			for (Initiator initiator : initiators) {
				if (initiator.getTargets() != null) {
					for (Target target : initiator.getTargets()) {
						if (CollectionUtils.containsAny(target.getDriveLetters(), driveLetters)) {
							target.addRefIdentifier(vol);						
							foundMatch = true;
						}
					}
				}
			}
			if (!foundMatch) {
				DiskGroup group = new DiskGroup("UNKNOWN");
				group.addDisk(disk);
				group.setRaidType("UNKNOWN");
				Collection<DiskGroup> groups = new ArrayList<>();
				group.setIdentification(disk.getIdentifier(), disk.getIdentifierVersion());
				groups.add(group);
				vol.setDiskGroups(groups);
			}
		}
		
		volumes.addAll(volumeList);
	}
	
	/**
	 * Runs "vol X:" and reads the label from the first output line, so "Volume in drive C is Data"
	 * gives "Data". A lettered partition falls back to "Local Disk" when that line does not match;
	 * an unlettered one, or any exception, gives null.
	 */
	private String getHumanName(Partition part) {
		try {
			String driveName = part.getDriveLetter();
			String nameVal = null;
			if (driveName != null) {
				String tempStr = Executor.Exec("vol " + driveName.charAt(0) + ":");
				String firstLine = tempStr.split("\n")[0];
				nameVal = "Local Disk";		
				Pattern p = Pattern.compile("Volume in drive \\w is (.+)");
				Matcher m = p.matcher(firstLine);
				if (m.find() && m.groupCount() > 0) {
					nameVal = m.group(1);
				}
			}
			return nameVal;
		}
		catch (Exception e) {
			log.error("", e);
			return null;
		}
	}
	
	/**
	 * Runs fsutil dirty query on the volume id when known, otherwise on the drive letter with
	 * backslashes removed. It returns false for "NOT Dirty", true for "is Dirty", and null off
	 * Windows, when there is nothing to query, or when the reply contains neither phrase.
	 */
	private Boolean getDirtyValue(Partition part) {
		if (SystemUtils.IS_OS_WINDOWS) {
			String query = "fsutil dirty query ";
			String param = null;
			if (part.getVolumeId() != null) {
				param = part.getVolumeId();
			}
			else if (part.getDriveLetter() != null) { 
				param = part.getDriveLetter().replace("\\", "");
			}
			else {
				return null;
			}
			String dirtyReply = Executor.Exec(query + param);
			if (dirtyReply.contains("NOT Dirty")) {
				return false;
			}
			else if (dirtyReply.contains("is Dirty")) {
				return true;
			}
		}
		return null;
	}
	
	/**
	 * Works like getDirtyValue, but strips backslashes and question marks from the volume id
	 * first, so \\?\Volume{x}\ becomes Volume{x}; true or false come from the enabled and disabled
	 * phrases, and anything else gives null.
	 */
	private Boolean get8Dot3(Partition part) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("VolumeInfo.get8Dot3");

		if (SystemUtils.IS_OS_WINDOWS) {
			String query = "fsutil 8dot3name query ";
			String param = null;
			if (part.getVolumeId() != null) {
				param = part.getVolumeId().replace("\\", "").replace("?", "");
			}
			else if (part.getDriveLetter() != null) { 
				param = part.getDriveLetter().replace("\\", "");
			}
			else {
				return null;
			}
			logger.info("Executing " + query + param);
			String eightDot3Reply = Executor.Exec(query + param);
			logger.info("Output: " + eightDot3Reply);
			if (eightDot3Reply.contains("8dot3 name creation is enabled")) {
				return true;
			}
			else if (eightDot3Reply.contains("8dot3 name creation is disabled")) {
				return false;
			}
		}
		return null;
	}
	
	/**
	 * Runs "fsutil fsinfo ntfsinfo" for NTFS and "volumeinfo" for other file systems; filesystem
	 * must not be null. Only lines that split into exactly two parts at ":" are kept, so lines
	 * with more colons are dropped, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> getFsutilInfo(String id, String filesystem) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("getFsutilInfo");
		HashMap<String, String> data = new HashMap<>();
		String[] lines;
		String[] command;
		String subcommand = "volumeinfo";
		if (filesystem.equalsIgnoreCase("NTFS")) {
			subcommand = "ntfsinfo";
		}
		command = new String[] {"fsutil", "fsinfo", subcommand, id};
		lines = Executor.execAndGetLines(command);
		StringBuilder debug = new StringBuilder();
		for (String line : lines) {
			debug.append(line).append("\n");
			String[] keyValue = line.split(":");
			if (keyValue.length == 2) {
				data.put(keyValue[0].trim(), keyValue[1].trim());
			}
		}
		logger.debug(debug);
		return data;
	}

	/**
	 * Recursively collects every Volume in the given items and their children, including volumes
	 * nested under items that are not volumes; the HashSet removes repeats.
	 */
	private <T extends Storage> Collection<Volume> getVolumesFromStorage(Collection<T> storage) {
		 Collection<Volume> volumes = new HashSet<>();
		 if (storage == null) {
			 return volumes;
		 }
		 for (Storage stor : storage) {
			 if (stor instanceof Volume) {
				 volumes.add((Volume)stor);
			 }
			 volumes.addAll(getVolumesFromStorage(stor.getChildren()));
		 }
		 return volumes;
	}
	
	/**
	 * Same recursive walk as getVolumesFromStorage, collecting Partition items; null input or null
	 * children give an empty set.
	 */
	@Override
	public <T extends Storage> Collection<Partition> getPartitionsFromStorage(Collection<T> storage) {
		 Collection<Partition> partitions = new HashSet<>();
		 if (storage == null) {
			 return partitions;
		 }
		 for (Storage stor : storage) {
			 if (stor instanceof Partition) {
				 partitions.add((Partition)stor);
			 }
			 partitions.addAll(getPartitionsFromStorage(stor.getChildren()));
		 }
		 return partitions;
	}
	
	/**
	 * Copies measured performance figures from flat partition and volume lists onto the matching
	 * items of a storage tree, matched by drive letter, and also copies mount names unless
	 * performanceOnly is set. When every lettered partition under a tree volume has a measured
	 * partition, per-partition figures are copied. Otherwise the figures of the volume found for
	 * the last lettered partition are copied to the tree volume.
	 */
	@Override
	public void updatePartitionInfo(Collection<Storage> storage, Collection<Partition> partitions, Collection<Volume> volumes, boolean performanceOnly) {
		if (storage == null || partitions == null || volumes == null) {
			return;
		}
		HashMap<String, Partition> partMap = new HashMap<>();
		HashMap<String, Volume> volMap = new HashMap<>();
		
		for (Partition partition : partitions) {
			String letter = partition.getDriveLetter();
			if (letter != null) {
				partMap.put(letter, partition);
			}
		}
		for (Volume volume : volumes) {
			if (volume.getMountName() == null) {
				continue;
			}
			// Mount names must look like drive letters, for example "C: D:"; whitespace becomes
			// commas and each piece becomes a key, so "C: D:" gives the keys "C:" and "D:".
			String driveLetters = volume.getMountName().trim();
			Pattern p = Pattern.compile("^(?:[A-Z][\\: ]+)+$");
			Matcher m = p.matcher(driveLetters);
			if (!m.find()) {
				continue;
			}
			driveLetters = driveLetters.replaceAll("[\\s]", ",");
			driveLetters = driveLetters.trim();
			String[] letters = driveLetters.split(",");
			for (String letter : letters) {
				volMap.put(letter, volume);
			}
		}
		Collection<Volume> storageVolumes = this.getVolumesFromStorage(storage);
		for (Volume toVolume : storageVolumes) {
			// Wrapping the volume lets getPartitionsFromStorage search only this volume's subtree.
			Collection<Volume> placeholderContainer = new ArrayList<>();
			placeholderContainer.add(toVolume);
			
			Collection<Partition> volumePartitions = this.getPartitionsFromStorage(placeholderContainer);
			HashMap<Partition, Partition> fromToPartitionMap = new HashMap<>();
			Volume fromVolume = null;
			
			// hasInvalidPartition marks a lettered partition with no measured counterpart;
			// partitions without a letter are ignored.
			boolean hasInvalidPartition = false;
			for (Partition toPartition : volumePartitions) {
				String letter = toPartition.getDriveLetter();
				if (letter != null) {
					// fromVolume ends as the volume found for the last lettered partition, which
					// may be null.
					fromVolume = volMap.get(letter);
					if (!performanceOnly && fromVolume != null) {
						toVolume.setMountName(fromVolume.getMountName());
					}
					Partition fromPartition = partMap.get(letter);
					if (fromPartition != null) {
						fromToPartitionMap.put(fromPartition, toPartition);
					}
					else {
						hasInvalidPartition = true;
					}
				}
			}
			if (!hasInvalidPartition) {
				for (Map.Entry<Partition, Partition> entry : fromToPartitionMap.entrySet()) {
					Partition fromPartition = entry.getKey();
					Partition toPartition = entry.getValue();
					if (!performanceOnly) {
						toPartition.setMountName(fromPartition.getMountName());
					}
					this.copyStorageIops(fromPartition, toPartition);
				}
			}
			else if (fromVolume != null) {
				this.copyStorageIops(fromVolume, toVolume);				
			}
		}
	}

	/**
	 * Copies the twelve performance fields as they are, including values that were never measured.
	 */
	private void copyStorageIops(Storage fromStorage, Storage toStorage) {
		toStorage.setIops(fromStorage.getIops());
		toStorage.setRequestSizeRead(fromStorage.getRequestSizeRead());
		toStorage.setRequestSizeWrite(fromStorage.getRequestSizeWrite());
		toStorage.setQueueDepthRead(fromStorage.getQueueDepthRead());
		toStorage.setQueueDepthWrite(fromStorage.getQueueDepthWrite());
		toStorage.setLatencyRead(fromStorage.getLatencyRead());
		toStorage.setLatencyWrite(fromStorage.getLatencyWrite());
		toStorage.setThroughputRead(fromStorage.getThroughputRead());
		toStorage.setThroughputWrite(fromStorage.getThroughputWrite());
		toStorage.setDiskTime(fromStorage.getDiskTime());
		toStorage.setIopsRead(fromStorage.getIopsRead());
		toStorage.setIopsWrite(fromStorage.getIopsWrite());
	}

	/**
	 * PhysicalDisk instances are named by a disk number and drive letters, so "\PhysicalDisk(0 C:
	 * D:)\Disk Reads/sec" yields "C: D:" and "Disk Reads/sec". A disk instance without a letter
	 * does not match and is skipped.
	 */
	@Override
	public Collection<Volume> getVolumeIops() {
		return this.getIops(PHYSICAL_DISK, Pattern.compile("\\\\PhysicalDisk\\(\\d+ ((?: ?\\w:)+)\\)\\\\(.+)"));
	}
	
	/**
	 * LogicalDisk instances are single letters, so "\LogicalDisk(C:)\% Disk Time" yields "C:" and
	 * "% Disk Time"; instances without a letter do not match.
	 */
	@Override
	public Collection<Partition> getPartitionIops() {
		return this.getIops(LOGICAL_DISK, Pattern.compile("\\\\LogicalDisk\\(([a-zA-Z]:)\\)\\\\(.+)"));
	}
	
	/**
	 * Tries two sources in turn. typeperf takes three samples three seconds apart of every counter
	 * of the object, which TypeperfReader reduces to one value per counter, parsed by the pattern
	 * and renamed through iopsTypeperfToWmiNames. If that yields no instance, five WMI raw
	 * snapshots one second apart are differenced pairwise by calculateIops and averaged. Results
	 * become Partition or Volume items named by instance.
	 */
	private <T extends Storage> Collection<T> getIops(String queryType, Pattern regexPattern) {
		boolean success = false;
		Collection<T> resultItems = new ArrayList<>();
		HashMap<String, HashMap<String, Double>> partitionIOPSMap = new HashMap<>();
		if (!success && SystemUtils.IS_OS_WINDOWS) {
			String[] command = new String[] {"typeperf", "-sc", "3", "-si", "3", "\\" + queryType + "(*)\\*"};
			HashMap<String, Double> diskStats = TypeperfReader.runAndGetAverage(command);
			for (String key : diskStats.keySet()) {
				Matcher m = regexPattern.matcher(key);
				if (m.find() && m.groupCount() > 1) {
					String diskName = m.group(1);
					String measurementName = m.group(2);
					// Every matched instance gets a map even when none of its counters is known,
					// so success can be true with empty maps.
					HashMap<String, Double> iopsResults = partitionIOPSMap.get(diskName);
					if (iopsResults == null) {
						iopsResults = new HashMap<>();
						partitionIOPSMap.put(diskName, iopsResults);
					}
					String name = iopsTypeperfToWmiNames.get(measurementName);
					if (name != null) {
						iopsResults.put(iopsTypeperfToWmiNames.get(measurementName), diskStats.get(key));
					}
				}
			}
			success = partitionIOPSMap.size() > 0;
		}
		if (!success && SystemUtils.IS_OS_WINDOWS) {
			List<Collection<WmiObject>> rawLogicalSamples = new ArrayList<>();
			Collection<WmiObject> wmiFormattedLogical = new ArrayList<>();
			try {
				// Snapshots are taken about a second apart; an interrupt is logged and sampling
				// continues without the wait.
				for (int i = 0; i < 5; i++) {
					if (i > 0) {
						try { Thread.sleep(1000); } catch (InterruptedException ex) { log.error(null, ex); }
					}
					rawLogicalSamples.add(WmiUtils.getQueryResults(
						"select * from Win32_PerfRawData_PerfDisk_" + queryType + ""));
				}
				wmiFormattedLogical = WmiUtils.getQueryResults(
						"select * from Win32_PerfFormattedData_PerfDisk_" + queryType + "");
			}
			catch (WmiUtils.NotWindowsException e) {
				// Without WMI, the method returns the empty list and builds no results.
				return resultItems;
			}
			ListMultimap<String, WmiObject> samplesAByName = ArrayListMultimap.create();
			ListMultimap<String, WmiObject> samplesBByName = ArrayListMultimap.create();
			// Formatted counters, indexed by instance name, supply ready values when a raw pair
			// lacks the data for a metric.
			HashMap<String, WmiObject> diskSampleLegacy = new HashMap<>();
			for (WmiObject sample : wmiFormattedLogical) {
				diskSampleLegacy.put(sample.get("Name"), sample);
			}
			// Snapshot i goes into samplesAByName and snapshot i+1 into samplesBByName, so for
			// each name the nth entry of one list and the nth entry of the other form a
			// consecutive pair. With five snapshots each name gets four entries in each list,
			// lined up by index.
			for (int i = 0; i < (rawLogicalSamples.size() - 1); i++) {
				Collection<WmiObject> samplesA = rawLogicalSamples.get(i);
				Collection<WmiObject> samplesB = rawLogicalSamples.get(i+1);
				for (WmiObject sample : samplesA) {
					samplesAByName.put(sample.get("Name"), sample);
				}
				for (WmiObject sample : samplesB) {
					samplesBByName.put(sample.get("Name"), sample);
				}
			}
			for (String diskName : samplesAByName.keySet()) {
				// Only instance names containing a colon are used, which leaves out "_Total" and
				// instances without a letter.
				if (!diskName.contains(":")) {
					continue;
				}
				List<WmiObject> sampleListA = samplesAByName.get(diskName);
				List<WmiObject> sampleListB = samplesBByName.get(diskName);
				WmiObject sampleLegacy = diskSampleLegacy.get(diskName);
				// An instance that is missing from the formatted data is skipped.
				if (sampleListA == null || sampleListB == null || sampleLegacy == null) {
					continue;
				}
				Collection<HashMap<String, Double>> individualResults = new ArrayList<>();
				// Four pairs per name give up to four calculations; a pair with a zero or
				// unreadable time difference returns null and is left out.
				for (int i = 0; i < sampleListA.size() && i < sampleListB.size(); i++) {
					HashMap<String, Double> calculations = this.calculateIops(sampleListA.get(i), sampleListB.get(i), sampleLegacy);
					if (calculations != null) {
						individualResults.add(calculations);
					}
				}
				// averageOfAttributes combines the per-pair maps into one value per key.
				HashMap<String, Double> iopsResults = MathUtils.averageOfAttributes(individualResults);
				partitionIOPSMap.put(diskName, iopsResults);
			}
			success = partitionIOPSMap.size() > 0;
		}
		if (success) {
			for (String diskName : partitionIOPSMap.keySet()) {
				HashMap<String, Double> iopsResults = partitionIOPSMap.get(diskName);
				Storage result = null;
				// LogicalDisk instances become Partitions with a root such as "C:\", and
				// PhysicalDisk instances become Volumes; the instance name is both the mount name
				// and the identifier.
				switch (queryType) {
				case LOGICAL_DISK:
					result = new Partition();
					((Partition)result).addDirectory(diskName + "\\");
					break;
				case PHYSICAL_DISK:
					result = new Volume();
					break;
				}
				if (result != null) {
					result.setMountName(diskName);
					result.setIdentifier(diskName);
					result.setIops(iopsResults.get("SplitIOPerSec"));
					result.setRequestSizeRead(iopsResults.get("AvgDiskBytesPerRead"));
					result.setRequestSizeWrite(iopsResults.get("AvgDiskBytesPerWrite"));
					result.setQueueDepthRead(iopsResults.get("AvgDiskReadQueueLength"));
					result.setQueueDepthWrite(iopsResults.get("AvgDiskWriteQueueLength"));
					// Latency averages of 300 or more are not stored.
					if (iopsResults.get("AvgDisksecPerRead") != null && iopsResults.get("AvgDisksecPerRead") < 300.0) {
						result.setLatencyRead(iopsResults.get("AvgDisksecPerRead"));						
					}
					if (iopsResults.get("AvgDisksecPerWrite") != null && iopsResults.get("AvgDisksecPerWrite") < 300.0) {
						result.setLatencyWrite(iopsResults.get("AvgDisksecPerWrite"));
					}
					result.setThroughputRead(iopsResults.get("DiskReadBytesPersec"));
					result.setThroughputWrite(iopsResults.get("DiskWriteBytesPersec"));
					result.setDiskTime(iopsResults.get("PercentDiskTime"));
					result.setIopsRead(iopsResults.get("DiskReadsPerSec"));
					result.setIopsWrite(iopsResults.get("DiskWritesPersec"));
					resultItems.add((T) result);
				}
			}
		}
		return resultItems;
	}
	
	/**
	 * Turns two raw WMI snapshots into rates and averages: a counter delta divided by elapsed
	 * seconds (timestamp delta over Frequency_PerfTime), or divided by a base delta for averages.
	 * Each metric falls back to the formatted sample when a raw value it needs is missing.
	 * Example: DiskReadsPersec going from 1000 to 1600, with timestamps 10,000,000 apart at a
	 * frequency of 10,000,000, gives 600 reads per second.
	 */
	private HashMap<String, Double> calculateIops(WmiObject sampleA, WmiObject sampleB, WmiObject sampleLegacy) {
		HashMap<String, Double> results = new HashMap<>();
			Double timestampPerfTimeA = FormatUtils.parseDouble(sampleA.get("Timestamp_PerfTime")); 
			Double timestampPerfTimeB = FormatUtils.parseDouble(sampleB.get("Timestamp_PerfTime"));
			Double timeDiff = null;
			if (timestampPerfTimeA != null && timestampPerfTimeB != null) {
				timeDiff = timestampPerfTimeB - timestampPerfTimeA;
			}
			/*
			 * TimeDiff is needed, but should never be 0.  Protect against a weird edge case
			 */
			if (timeDiff == null || timeDiff == 0) {
				return null;
			}
			Double frequencyPerfTime = FormatUtils.parseDouble(sampleA.get("Frequency_PerfTime"));
			Double frequencySys100NS = FormatUtils.parseDouble(sampleA.get("Frequency_Sys100NS"));
			Double splitIOPerSecA = FormatUtils.parseDouble(sampleA.get("SplitIOPerSec"));
			Double splitIOPerSecB = FormatUtils.parseDouble(sampleB.get("SplitIOPerSec"));
			Double avgDiskBytesPerReadA = FormatUtils.parseDouble(sampleA.get("AvgDiskBytesPerRead"));
			Double avgDiskBytesPerReadBaseA = FormatUtils.parseDouble(sampleA.get("AvgDiskBytesPerRead_Base"));
			Double avgDiskBytesPerReadB = FormatUtils.parseDouble(sampleB.get("AvgDiskBytesPerRead"));
			Double avgDiskBytesPerReadBaseB = FormatUtils.parseDouble(sampleB.get("AvgDiskBytesPerRead_Base"));
			Double avgDiskBytesPerWriteA = FormatUtils.parseDouble(sampleA.get("AvgDiskBytesPerWrite"));
			Double avgDiskBytesPerWriteBaseA = FormatUtils.parseDouble(sampleA.get("AvgDiskBytesPerWrite_Base"));
			Double avgDiskBytesPerWriteB = FormatUtils.parseDouble(sampleB.get("AvgDiskBytesPerWrite"));
			Double avgDiskBytesPerWriteBaseB = FormatUtils.parseDouble(sampleB.get("AvgDiskBytesPerWrite_Base"));
			Double avgDiskReadQueueLengthA = FormatUtils.parseDouble(sampleA.get("AvgDiskReadQueueLength"));
			Double avgDiskReadQueueLengthB = FormatUtils.parseDouble(sampleB.get("AvgDiskReadQueueLength"));
			Double avgDiskWriteQueueLengthA = FormatUtils.parseDouble(sampleA.get("AvgDiskWriteQueueLength"));
			Double avgDiskWriteQueueLengthB = FormatUtils.parseDouble(sampleB.get("AvgDiskWriteQueueLength"));
			Double avgDisksecPerReadA = FormatUtils.parseDouble(sampleA.get("AvgDisksecPerRead"));
			Double avgDisksecPerReadBaseA = FormatUtils.parseDouble(sampleA.get("AvgDisksecPerRead_Base"));
			Double avgDisksecPerReadB = FormatUtils.parseDouble(sampleB.get("AvgDisksecPerRead"));
			Double avgDisksecPerReadBaseB = FormatUtils.parseDouble(sampleB.get("AvgDisksecPerRead_Base"));
			Double avgDisksecPerWriteA = FormatUtils.parseDouble(sampleA.get("AvgDisksecPerWrite"));
			Double avgDisksecPerWriteBaseA = FormatUtils.parseDouble(sampleA.get("AvgDisksecPerWrite_Base"));
			Double avgDisksecPerWriteB = FormatUtils.parseDouble(sampleB.get("AvgDisksecPerWrite"));
			Double avgDisksecPerWriteBaseB = FormatUtils.parseDouble(sampleB.get("AvgDisksecPerWrite_Base"));
			Double diskReadBytesPersecA = FormatUtils.parseDouble(sampleA.get("DiskReadBytesPersec"));
			Double diskReadBytesPersecB = FormatUtils.parseDouble(sampleB.get("DiskReadBytesPersec"));
			Double diskWriteBytesPersecA = FormatUtils.parseDouble(sampleA.get("DiskWriteBytesPersec"));
			Double diskWriteBytesPersecB = FormatUtils.parseDouble(sampleB.get("DiskWriteBytesPersec"));
			Double percentDiskTimeA =   FormatUtils.parseDouble(sampleA.get("PercentDiskTime"));
			Double percentDiskTimeBaseA = FormatUtils.parseDouble(sampleA.get("PercentDiskTime_Base"));
			Double percentDiskTimeB = FormatUtils.parseDouble(sampleB.get("PercentDiskTime"));
			Double percentDiskTimeBaseB = FormatUtils.parseDouble(sampleB.get("PercentDiskTime_Base"));
			Double diskReadsPersecA = FormatUtils.parseDouble(sampleA.get("DiskReadsPersec"));
			Double diskReadsPersecB = FormatUtils.parseDouble(sampleB.get("DiskReadsPersec"));
			Double diskWritesPersecA = FormatUtils.parseDouble(sampleA.get("DiskWritesPersec"));
			Double diskWritesPersecB = FormatUtils.parseDouble(sampleB.get("DiskWritesPersec"));
			
			Double splitIOPerSec = null;
			if (splitIOPerSecB != null && splitIOPerSecA != null && frequencyPerfTime != null) {
				splitIOPerSec = (splitIOPerSecB - splitIOPerSecA) / (timeDiff / frequencyPerfTime);
			}
			else {
				splitIOPerSec = FormatUtils.parseDouble(sampleLegacy.get("SplitIOPerSec"));
			}
			
			Double avgDiskBytesPerRead = null;
			Double avgDiskBytesPerWrite = null;
			// Bytes per transfer needs both the read and write counters plus bases that changed;
			// otherwise both stay null, with no fallback. Example: 4096 to 12288 bytes over a base
			// going from 10 to 12 gives 4096 bytes per read.
			if (avgDiskBytesPerReadBaseB != null && avgDiskBytesPerReadBaseA != null
					&& avgDiskBytesPerWriteBaseB != null && avgDiskBytesPerWriteBaseA != null
					&& avgDiskBytesPerReadB != null && avgDiskBytesPerReadA != null
					&& avgDiskBytesPerWriteB != null && avgDiskBytesPerWriteA != null
					&& !avgDiskBytesPerReadBaseB.equals(avgDiskBytesPerReadBaseA)
					&& !avgDiskBytesPerWriteBaseB.equals(avgDiskBytesPerWriteBaseA)) {
				avgDiskBytesPerRead = (avgDiskBytesPerReadB - avgDiskBytesPerReadA) / (avgDiskBytesPerReadBaseB - avgDiskBytesPerReadBaseA);
				avgDiskBytesPerWrite = (avgDiskBytesPerWriteB - avgDiskBytesPerWriteA) / (avgDiskBytesPerWriteBaseB - avgDiskBytesPerWriteBaseA);
			}
			Double avgDiskReadQueueLength = null;
			// Queue length multiplies the counter delta by the perf frequency, then divides by the
			// elapsed ticks and by Frequency_Sys100NS.
			if (frequencyPerfTime != null && avgDiskReadQueueLengthB != null && avgDiskReadQueueLengthA != null && frequencySys100NS != null) {
				avgDiskReadQueueLength = (frequencyPerfTime * (avgDiskReadQueueLengthB - avgDiskReadQueueLengthA)) / timeDiff / frequencySys100NS;
			}
			else {
				avgDiskReadQueueLength = FormatUtils.parseDouble(sampleLegacy.get("AvgDiskReadQueueLength"));
			}
			Double avgDiskWriteQueueLength = null;
			if (frequencyPerfTime != null && avgDiskWriteQueueLengthB != null && avgDiskWriteQueueLengthA != null && frequencySys100NS != null) {
				avgDiskWriteQueueLength = (frequencyPerfTime * (avgDiskWriteQueueLengthB - avgDiskWriteQueueLengthA)) / timeDiff / frequencySys100NS;
			}
			else {
				avgDiskWriteQueueLength = FormatUtils.parseDouble(sampleLegacy.get("AvgDiskWriteQueueLength"));
			}
			Double latencyRead = null;
			Double latencyWrite = null;
			if (avgDisksecPerReadBaseB != null && avgDisksecPerReadBaseA != null 
					&& avgDisksecPerReadB != null && avgDisksecPerReadA != null
				&& !avgDisksecPerReadBaseB.equals(avgDisksecPerReadBaseA) && frequencyPerfTime != null) {
				// Latency divides the counter delta by the perf frequency to get seconds, then by
				// the operation count in the base delta; a delta of 20,000,000 at 10,000,000 per
				// second over 400 reads gives 0.005 seconds.
				latencyRead = (avgDisksecPerReadB - avgDisksecPerReadA) /  (frequencyPerfTime) / (avgDisksecPerReadBaseB - avgDisksecPerReadBaseA);
			}
			else {
				latencyRead = FormatUtils.parseDouble(sampleLegacy.get("AvgDisksecPerRead"));
			}
			if (avgDisksecPerWriteBaseB != null && avgDisksecPerWriteBaseA != null 
					&& avgDisksecPerWriteB != null && avgDisksecPerWriteA != null
				&& !avgDisksecPerWriteBaseB.equals(avgDisksecPerWriteBaseA) 
				&& frequencyPerfTime != null) {
				latencyWrite = (avgDisksecPerWriteB - avgDisksecPerWriteA) / (frequencyPerfTime) / (avgDisksecPerWriteBaseB - avgDisksecPerWriteBaseA);
			}
			else {
				latencyWrite = FormatUtils.parseDouble(sampleLegacy.get("AvgDisksecPerWrite"));
			}
			Double bytesPersecRead = null;
			Double bytesPersecWrite = null;
			if (diskReadBytesPersecB != null && diskReadBytesPersecA != null && frequencyPerfTime != null) {
				bytesPersecRead = (diskReadBytesPersecB - diskReadBytesPersecA) / (timeDiff / frequencyPerfTime);
			}
			else {
				bytesPersecRead = FormatUtils.parseDouble(sampleLegacy.get("DiskReadBytesPersec"));
			}
			if (diskWriteBytesPersecB != null && diskWriteBytesPersecA != null && frequencyPerfTime != null) {
				bytesPersecWrite = (diskWriteBytesPersecB - diskWriteBytesPersecA) / (timeDiff / frequencyPerfTime);
			}
			else {
				bytesPersecWrite = FormatUtils.parseDouble(sampleLegacy.get("DiskWriteBytesPersec"));
			}
			Double diskTime = null;
			if (percentDiskTimeB != null && percentDiskTimeA != null && percentDiskTimeBaseB != null && percentDiskTimeBaseA != null) {
				// Disk time is 100 times the counter delta over the base delta; an unchanged base
				// gives an infinite or NaN result, which the range check below leaves out.
				diskTime =  100d * (percentDiskTimeB - percentDiskTimeA) / (percentDiskTimeBaseB - percentDiskTimeBaseA);
			}
			else {
				diskTime = FormatUtils.parseDouble(sampleLegacy.get("PercentDiskTime"));
			}
			
			Double diskReadsPersec = null;
			if (diskReadsPersecB != null && diskReadsPersecA != null && frequencyPerfTime != null) {
				diskReadsPersec = (diskReadsPersecB - diskReadsPersecA) / (timeDiff / frequencyPerfTime);
			}
			else {
				diskReadsPersec = FormatUtils.parseDouble(sampleLegacy.get("DiskReadsPerSec"));
			}
			Double diskWritesPersec = null;
			if (diskWritesPersecB != null && diskWritesPersecA != null && frequencyPerfTime != null) {
				diskWritesPersec = (diskWritesPersecB - diskWritesPersecA) / (timeDiff / frequencyPerfTime);
			}
			else {
				diskWritesPersec = FormatUtils.parseDouble(sampleLegacy.get("DiskWritesPersec"));
			}
			
			results.put("SplitIOPerSec", splitIOPerSec);
			results.put("AvgDiskBytesPerRead", avgDiskBytesPerRead);
			results.put("AvgDiskBytesPerWrite", avgDiskBytesPerWrite);
			results.put("AvgDiskReadQueueLength", avgDiskReadQueueLength);
			results.put("AvgDiskWriteQueueLength", avgDiskWriteQueueLength);
			// Negative latencies and disk times outside 0 to 100 are left out, while the other
			// metrics are stored even when null.
			if (latencyRead != null && latencyRead >= 0) {
				results.put("AvgDisksecPerRead", latencyRead);
			}
			if (latencyWrite != null && latencyWrite >= 0) {
				results.put("AvgDisksecPerWrite", latencyWrite);
			}
			results.put("DiskReadBytesPersec", bytesPersecRead);
			results.put("DiskWriteBytesPersec", bytesPersecWrite);
			if (diskTime != null && diskTime >= 0 && diskTime <= 100) {
				results.put("PercentDiskTime", diskTime);
			}
			results.put("DiskReadsPerSec", diskReadsPersec);
			results.put("DiskWritesPersec", diskWritesPersec);
			
			return results;
	}

	/**
	 * Builds one ScsiManager per controller found in the controller-to-disk mapping or the WMI
	 * controller list, with status taken from the Availability code. Each controller references
	 * every volume that has a partition on a drive letter of its disks. It reads the volumes
	 * field, so references appear only after getVolumes has run.
	 */
	@Override
	public Collection<ScsiManager> getScsiControllers() {
		// The index is the WMI Availability code, so 3 gives "Running" and 8 gives "Off Line".
		String[] states = {"Unknown", "Other", "Unknown", "Running", "Warning", "In Test", "Not Applicable", "Power Off",
		"Off Line", "Off Duty", "Degraded", "Not Installed", "Install Error", "Power Save - Unknown", "Power Save - Low Power Mode",
		"Power Save - Standby", "Power Cycle", "Power Save - Warning"};
		Collection<ScsiManager> resultItems = new ArrayList<>();
		HashMultimap<WmiObject, WmiObject> controllersToDisks =  WindowsDiskUtil.getControllersToDisks();
		Multimap<WmiObject, FileRootPath> diskToDriveLetter = WindowsDiskUtil.diskInfoToDriveLetter();
		Set<WmiObject> controllers = new HashSet<>(controllersToDisks.keySet());
		controllers.addAll(WindowsDiskUtil.getControllersWMI());
		for (WmiObject item : controllers) {
			ScsiManager result = new ScsiManager();
			try {
				// A missing code reaches new Integer(null), which throws NumberFormatException;
				// like a code past the table's end, it gives "Unknown".
				result.setStatus(states[new Integer((String)item.get("Availability"))]);
			}
			catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				result.setStatus("Unknown");
			}
			try {
				// Missing or non-numeric codes leave availability null.
				result.setAvailability(Short.parseShort(item.get("Availability")));
			}
			catch (NumberFormatException e) {
				result.setAvailability(null);
			}
			result.setName(item.get("Caption"));
			result.setPnpDeviceId(item.get("DeviceID"));
			result.setIdentifier(item.get("DeviceID"));
			result.setManufacturer(item.get("Manufacturer"));
			result.setDriverName(item.get("DriverName"));
			/*
			 * Associate the volumes with the scsi controllers through the drive letters of their disks
			 */
			Set<WmiObject> disks = controllersToDisks.get(item);
			Collection<FileRootPath> driveLetters = new HashSet<>();
			if (disks != null) {
				for (WmiObject disk : disks) {
					driveLetters.addAll(diskToDriveLetter.get(disk));
				}
			}
			// Matching compares the disks' FileRootPath letters with partition directories by
			// equality.
			if (volumes != null && !driveLetters.isEmpty()) {
				for (Volume volume : volumes) {
					if (volume.getPartitions() != null) {		
						for (Partition partition : volume.getPartitions()) {
							if (driveLetters != null && partition != null && partition.getDirectories() != null
								&& CollectionUtils.containsAny(driveLetters, partition.getDirectories())) {
								result.addRefIdentifier(volume);
							}
						}
					}
				}
			}
			resultItems.add(result);
		}
		return resultItems;
	}

	/**
	 * Groups iSCSI sessions by initiator node name and, under each initiator, by target name,
	 * adding one connection per session. It returns the cached initiators field when that is
	 * non-empty; otherwise it builds a new list without storing it.
	 */
	@Override
	public Collection<Initiator> getIscsiInitiators() {
		if (initiators.size() > 0) {
			return initiators;
		}
		Collection<Initiator> resultItems = new ArrayList<>();
		Collection<Iscsi> iscsis = iscsiInfo.getSessions();
		HashMap<String, Initiator> initiatorMap = new HashMap<>();
		for (Iscsi iscsi : iscsis) {
			Initiator init;
			// A session whose node name was seen before reuses that initiator, and each later
			// session overwrites its mapping and device id.
			if (initiatorMap.get(iscsi.get("Initiator Node Name")) != null) {
				init = initiatorMap.get(iscsi.get("Initiator Node Name"));
			}
			else {
				init = new Initiator();
				init.setType("ISCSI");
				init.setIdentifier(iscsi.get("Initiator Node Name"));
				init.setName(iscsi.get("Initiator Node Name"));
				initiatorMap.put(init.getIdentifier(), init);
				resultItems.add(init);
			}
			init.setMapping(iscsi.get("Initiator Name"));
			init.setPnpDeviceId(iscsi.get("Device Interface Name"));
			Collection<Target> targets = init.getTargets();
			// targetMap is rebuilt from the initiator's current targets, so a target name repeated
			// across sessions gets another connection rather than a second target.
			HashMap<String, Target> targetMap = new HashMap<>();
			if (targets != null) {
				for (Target target : targets) {
					targetMap.put(target.getIdentifier(), target);
				}
			}
			String initIp = null;
			Integer initPort = null;
			String targetIp = null;
			Integer targetPort = null;
			String sessionId = iscsi.get("Connection Id");
			String mapping = iscsi.get("Reported Mappings");
			if (iscsi.get("Initiator Portal") != null) {
				// Portals have the form address/port, so "host/3260" gives the address "host" and
				// port 3260; a non-numeric port stays null while the address is kept.
				String[] ipPort = iscsi.get("Initiator Portal").split("/");
				if (ipPort.length > 1) {
					initIp = ipPort[0];
					try { 
						initPort = new Integer(ipPort[1]);
					}
					catch (NumberFormatException e) {
						;
					}
				}
			}
			if (iscsi.get("Target Portal") != null) {
				String[] ipPort = iscsi.get("Target Portal").split("/");
				if (ipPort.length > 1) {
					targetIp = ipPort[0];
					try {
						targetPort = new Integer(ipPort[1]);
					}
					catch (NumberFormatException e) {
						;
					}
				}
			}
			Target.Connection connection = new Target.Connection(initIp, initPort, targetIp, targetPort, sessionId, mapping);
			Target target;
			if (targetMap.get(iscsi.get("Target Name")) != null) {
				target = targetMap.get(iscsi.get("Target Name"));
			}
			else {
				target = new Target();
				target.setIdentifier(iscsi.get("Target Name"));
				target.setName(iscsi.get("Target Name"));
				// Drive letters are read only when the target is first created, split on a comma
				// followed by a space.
				String letters = iscsi.get("Drive Letters");
				if (letters != null) {
					String[] letterArray = letters.split(", ");
					target.setDriveLetters(new HashSet<>(Arrays.asList(letterArray)));
				}
				targetMap.put(target.getIdentifier(), target);
			}
			target.addConnection(connection);
			// The initiator's targets are replaced with the map's values after each session.
			init.setTargets(targetMap.values());
		}
		
		return resultItems;
	}
	
	/**
	 * Collects the targets of all initiators into one set; null input or a null target list adds
	 * nothing.
	 */
	@Override
	public Collection<Target> getTargets(Collection<Initiator> initiators) {
		Collection<Target> results = new HashSet<>();
		if (initiators != null) {
			for (Initiator init : initiators) {
				Collection<Target> targets = init.getTargets();
				if (targets != null) {
					results.addAll(targets);
				}
			}
		}
		return results;
	}
	
	//Initiators hold their targets; here the targets are extracted from the initiators,
	//and each initiator keeps ref identifiers to its targets instead
	private Collection<Target> getTargetsFromInitiatorsAndPrepForJson(Collection<Initiator> initiators) {
		Collection<Target> targets = new HashSet<>();
		if (initiators != null) {
			for (Initiator init : initiators) {
				HashSet<Target> initTargets = new HashSet<>();
				if (init.getTargets() != null) {
					for (Target target : init.getTargets()) {
						initTargets.add(target);
					}
					// The targets are copied out before setTargets(null), so they can still be
					// referenced and returned after the initiator drops them.
					init.setTargets(null);
					for (Target target : initTargets) {
						init.addRefIdentifier(target);
					}
				}
				targets.addAll(initTargets);
			}
		}
		return targets;
	}
	
	//Disk groups are understood from volumes, so the list of diskgroups must be understood from volumes
	//They also transition from being a part of the volume, to using refIdentifiers
	private Collection<DiskGroup> getDiskGroupsFromVolumesAndPrepForJson(Collection<Volume> volumes) {
		Collection<DiskGroup> diskGroups = new HashSet<>();
		if (volumes != null) {
			for (Volume vol : volumes) {
				// Nested groups are flattened first, while vol.getDiskGroups() still returns them;
				// after that, the volume's own list is replaced by references.
				diskGroups.addAll(getDiskGroupsFromDiskGroupsAndPrepForJson(vol.getDiskGroups()));
				if (vol.getDiskGroups() != null) {
					for (DiskGroup dg : vol.getDiskGroups()) {
						vol.addRefIdentifier(dg);
					}
					vol.setDiskGroups(null);
				}
			}
		}
		log.debug("Got diskgroups: ");
		log.debug(GsonUtils.getPrettyBasicGson().toJson(diskGroups));
		return diskGroups;
	}
	/**
	 * Flattens depth first: each group is added, its children are flattened recursively, then the
	 * group replaces its child list with references to those children. The result holds the groups
	 * of every level; running it again on the same groups finds no children.
	 */
	private Collection<DiskGroup> getDiskGroupsFromDiskGroupsAndPrepForJson(Collection<DiskGroup> dgs) {
		Collection<DiskGroup> diskGroups = new HashSet<>();
		if (dgs != null) {
			for (DiskGroup dg : dgs) {
				diskGroups.add(dg);
				diskGroups.addAll(getDiskGroupsFromDiskGroupsAndPrepForJson(dg.getDiskGroups()));
				if (dg.getDiskGroups() != null) {
					for (DiskGroup dg2 : dg.getDiskGroups()) {
						dg.addRefIdentifier(dg2);
					}
					dg.setDiskGroups(null);
				}
			}
		}
		return diskGroups;
	}
	
	/**
	 * This migrates Volume's diskgroups to RefIdentifers, adds to recordingAgent.diskgroups
	 * 
	 * This migrates any Storage child items where they are under a single parent to a refidentifier
	 * 
	 * @param ri the recording agent to prepare
	 */
	@Override
	public void prepareForJson(RecordingAgentV2 ri) {
		log.debug("Running prepareForJson");
		// Volumes must still hold their disk groups and initiators their targets when this runs,
		// since both are read and then replaced with references.
		Collection<Volume> volumes = ri.getVolumes();
		ri.setDiskGroups(getDiskGroupsFromVolumesAndPrepForJson(volumes));
		ri.setTargets(getTargetsFromInitiatorsAndPrepForJson(ri.getInitiators()));
	}
	
	/**
	 * Builds a typeperf command that takes three samples three seconds apart of each counter for
	 * one share; share X and "Read Bytes/sec" give the argument "\SMB Client Shares(\X)\Read
	 * Bytes/sec", with the double quotes inside the argument.
	 */
	private String[] getCommandStringForTypePerf(ArrayList<String> perfCounters, String nas) {
		ArrayList<String> returnlist = new ArrayList<String>();
		returnlist.add("typeperf"); 
		returnlist.add("-sc"); 
		returnlist.add("3"); 
		returnlist.add("-si"); 
		returnlist.add("3"); 
		for (String p : perfCounters) {
			returnlist.add("\"\\SMB Client Shares(\\" + nas + ")\\" + p + "\"");
		}
		// The list is copied element by element into a String array.
		String[] commandArray = new String[returnlist.size()];
		Object[] objArr = returnlist.toArray();
		int i = 0;
		for (Object o : objArr) {
			commandArray[i++] = (String) o;
		}
		
		return commandArray;
	}
	
	/**
	 * Adds a NetworkPartition for a mapped drive, registering each of its directories, the remote
	 * path included, in both lookup tables the way getPartitions does. It then samples the share's
	 * SMB client counters with typeperf and routes each value by a substring of the counter name;
	 * for example, a key containing "Read Bytes" sets the read throughput.
	 */
	private void addNetworkPartition(Map<String, Partition> mountPointToPartitionMap, Set<String> foundMountPoints, String driveLetter, String remotePath) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("VolumeInfo.addNetworkPartition");
		// Letters already in the map are left alone, so the first source to register a letter
		// keeps its partition.
		if (!mountPointToPartitionMap.containsKey(driveLetter)) {
			
			NetworkPartition newPart = new NetworkPartition();
			newPart.addDirectory(driveLetter);
			newPart.setIdentifier(driveLetter);
			newPart.addDirectories(StorageUtils.getSiblingMountPoints(driveLetter));
			newPart.addDirectory(FormatUtils.validateDriveLetter(remotePath));
			newPart.setVolumeId(StorageUtils.getVolumeId(driveLetter));
			// The share path without its slash serves both as the mount name and as the counter
			// instance sampled below.
			newPart.setMountName(FilePath.getShareWithoutSlash(remotePath));
			newPart.setFilesystem("NAS");
			logger.info(driveLetter + " has " + newPart.getDirectories().size() + " directories");
			logger.info(driveLetter + " has " + newPart.getMountName() + " mount");
			for (FileRootPath root : newPart.getDirectories()) {
				foundMountPoints.add(root.getAsStringWithSlash());
				mountPointToPartitionMap.put(root.getAsStringWithNoSlash(), newPart);
			}
			
			// typeperf runs once for each new network partition, so each one adds several seconds
			// of sampling to the scan.
			HashMap<String, Double> result = TypeperfReader.runAndGetAverage(getCommandStringForTypePerf(PERF_VALUES, FilePath.getShareWithoutSlash(remotePath)));
			for (Map.Entry<String, Double> subEntry : result.entrySet()) {
				log.info(subEntry.getKey() + ":" + subEntry.getValue());
				if (subEntry.getKey().contains("Write Bytes")) {
					newPart.setThroughputWrite(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Read Bytes")) {
					newPart.setThroughputRead(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Avg. Bytes/Read")) {
					newPart.setRequestSizeRead(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Avg. Bytes/Write")) {
					newPart.setRequestSizeWrite(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Write Requests")) {
					newPart.setIopsWrite(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Read Requests")) {
					newPart.setIopsRead(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Avg. Write Queue Length")) {
					newPart.setQueueDepthWrite(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Avg. Read Queue Length")) {
					newPart.setQueueDepthRead(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Avg. sec/Write")) {
					newPart.setLatencyWrite(subEntry.getValue());
				}
				if (subEntry.getKey().contains("Avg. sec/Read")) {
					newPart.setLatencyRead(subEntry.getValue());
				}
			}
		}
	}
	
} //end class
