/*
 * Runs the RAIDCFG32 tool and turns its text report into Disk, Volume and DiskGroup objects. The
 * report is split into physical-disk, volume and array sections by marker lines, and each section
 * is read in its own pass. Disks join groups by the hex array number on their lines. Volumes keep
 * their array number, RAID level and strip size in side maps, and a final pass links each volume
 * to its group. The parsed volumes go into the inherited volumes field. matchWithSmartmontools
 * later swaps in SMART disk records and attaches partitions, matching by serial number and drive
 * letter.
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
import com.elnoto.v2.discovery.VolumeInfo;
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

/**
 * Installation is decided by running the tool through CfgInstallStrategy, not by checking that the
 * file exists.
 */
@IsInstalled(
		strategyClass = RaidCfgParser.CfgInstallStrategy.class
)
@Windows
@Default
@ApplicationScoped
public class RaidCfgParser extends RaidParser {
	private static CustomLoggerAwareLogger log  = CustomLoggerAwareLogger.getLogger(RaidCfgParser.class.getName());

	@Inject private VolumeInfo volumeInfo;
	/**
	 * Supplies the SMART disk list that matchWithSmartmontools indexes by identifier.
	 */
	@Inject private SmartInfo smartInfo;

	@Override
	public String getUtilFilePath() {
		// getExeFile may return a path that does not exist, so grabData checks for the file before
		// running it.
		return getExeFile("RAIDCFG32.exe").getAbsolutePath();
	}


	@Override
	public String getKey() {
		return "RAIDCFG";
	}



	@Override
	public String[] grabData() {
		
		
		// This is the same command line that CfgInstallStrategy.isInstalled runs.
		String[] command = new String[] {
			getUtilFilePath(),
			"/i"
		};
		
		File file = new File(command[0]);
		
		// A missing executable gives a one-line message instead of tool output. That line normally
		// has none of the section markers, so parseData finds no sections and returns an empty
		// collection.
		if (!file.exists()) {
			return new String[] {"Non-existant file: " + command[0]};
		}			
			
		String[] data = Executor.execAndGetLines(command);

		log.info(GsonUtils.getPrettyBasicGson().toJson(data));

		return data;

	}



	@Override
	public Collection<Volume> parseData() {

		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("RaidCfgParser.parseData");
		
		String[] lines = grabData();

		Collection<Disk> disks = new ArrayList<Disk>();
		Collection<Volume> volumes = new ArrayList<Volume>();
		Collection<DiskGroup> diskGroups = new ArrayList<DiskGroup>();
		// These maps hold per-volume attributes until the last loop, because the disk groups they
		// are applied to are only complete after the array pass.
		HashMap<Volume, Integer> raidLevels = new HashMap<Volume, Integer>();
		HashMap<Volume, BigDecimal> stripSizes = new HashMap<Volume, BigDecimal>();
		HashMap<Volume, Long> arrayAssignments = new HashMap<Volume, Long>();
		// Keyed by zero-based array number and shared by the disk, array and linking passes, so
		// all three find the same DiskGroup for an array.
		HashMap<Long, DiskGroup> diskGroupMap = new HashMap<Long, DiskGroup>();

		// Each section starts on the line after its header and ends before its "Total ..." line.
		// An index left at -1 makes that section's loop run zero times. If a marker repeats, its
		// last occurrence wins.
		int indexEndArray = -1;
		int indexBeginArray = -1;
		int indexEndVolume = -1;
		int indexBeginVolume = -1;
		int indexEndDisk = -1;
		int indexBeginDisk = -1;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			if (line.contains("Physical Disk") && line.contains("Controlled by RAID")) {
				indexBeginDisk = i + 1;
			} else if (line.contains("Total Physical Disk")) {
				indexEndDisk = i;
			} else if (line.contains("RAID Volume")) {
				indexBeginVolume = i + 1;
			} else if (line.contains("Total Volume")) {
				indexEndVolume = i;
			} else if (line.contains("RAID Array")) {
				indexBeginArray = i + 1;
			} else if (line.contains("Total Array")) {
				indexEndArray = i;
			}
		}

		// These flags track the tab-indented state lines that follow a "State:(...)" line, and
		// they are reset for each new disk.
		Disk diskParse = null;
		boolean inDiskStatus = false;
		boolean detectedDisk = false;
		boolean usableDisk = false;
		boolean failedDisk = false;
		for (int i = indexBeginDisk; i > -1 && i < indexEndDisk; i++) {
			String line = lines[i];

			// A "Disk:" or "Drive:" line starts a new disk. It is added at once with status
			// "Failed" as the default, and only its state lines can raise it to "Healthy".
			if (line.contains("Disk:") || line.contains("Drive:")) {
				inDiskStatus = false;
				detectedDisk = false;
				usableDisk = false;
				failedDisk = false;

				diskParse = new Disk();
				diskParse.setType("PHYSICAL");
				diskParse.setStatus("Failed");
				logger.info("Setting new disk status to Failed");

				disks.add(diskParse);
				// Example: for "Disk: 0 ST1000 SerialNo: ABC123" the text before SerialNo reduces
				// to "0 ST1000". The model becomes the second token "ST1000", and "ABC123" serves
				// as both identifier and serial number; the identifier is what SMART matching uses
				// later.
				int indexSerial = line.indexOf("SerialNo:");
				if (indexSerial > -1) {
					String model = line.substring(0, indexSerial);
					model = model.replace("Disk:", "").replace("Drive:", "").replaceAll("\\s+", " ").trim();
					String[] modelTokens = model.split(" ");
					
					if (modelTokens.length > 1) {
						diskParse.setModel(modelTokens[1]);
					}
					
					String serial = line.substring(indexSerial + "SerialNo:".length()).trim();
					diskParse.setIdentifier(serial);
					diskParse.setSerialNumber(serial);
				}
			}

			// Inside a status block, lines with a tab (or the literal text \t) carry state flags,
			// and the first line without one ends the block. FAILED_DISK wins over the others;
			// Healthy needs both DETECTED_DISK and USABLE_DISK.
			if (inDiskStatus && diskParse != null) {
				if (line.contains("\\t") || line.contains("\t")) {
					if (line.contains("DETECTED_DISK")) {
						detectedDisk = true;
					}
					if (line.contains("USABLE_DISK")) {
						usableDisk = true;
					}
					if (line.contains("FAILED_DISK")) {
						failedDisk = true;
					}
				} else {
					inDiskStatus = false;
				}

				if (failedDisk) {
					diskParse.setStatus("Failed");
					logger.info("Setting disk status to Failed");
				} else if (detectedDisk && usableDisk && !failedDisk) {
					diskParse.setStatus("Healthy");
					logger.info("Setting disk status to Healthy");						
				}

			}

			// This runs after the status block above, so the "State:" line itself is never read as
			// a flag line and the flags start on the next line.
			Pattern p = Pattern.compile("State:\\([\\dA-Fa-fx]+\\)");
			Matcher m = p.matcher(line);
			if (m.find()) {
				inDiskStatus = true;
			}
			
			// Example: "Array:0x1" gives array 1. The first disk naming an array creates its group
			// and later disks join it. The number is also stored as the disk's enclosure, and a
			// value that fails to parse is ignored.
			p = Pattern.compile("Array:0x([a-fA-F0-9]+)");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (diskParse != null) {
					Long arrayNum = FormatUtils.parseLong(m.group(1), 16);
					if (arrayNum != null) {
						if (diskGroupMap.containsKey(arrayNum)){
							diskGroupMap.get(arrayNum).addDisk(diskParse);
						} else {
							DiskGroup diskGroup = new DiskGroup("INTEL_RAID");
							diskGroup.setIdentifier(arrayNum.toString());
							diskGroupMap.put(arrayNum, diskGroup);
							diskGroup.addDisk(diskParse);
						}
						diskParse.setEnclosure(arrayNum.toString());
					}
				}
			}

			// A Summary line sets the disk description and skips the BusId and separator checks
			// for that line.
			p = Pattern.compile("Summary:(.*)");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (diskParse != null) {
					diskParse.setDescription(FormatUtils.attemptTrim(m.group(1)));
				}
			} else {
				// The hex bus id becomes the slot in decimal, so "BusId:0x1A" gives slot "26".
				p = Pattern.compile("BusId:0x([a-fA-F0-9]+)");
				m = p.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					if (diskParse != null) {
						Long slot = FormatUtils.parseLong(m.group(1), 16);
						
						if (slot != null) {
							diskParse.setSlot(slot.toString());
						}
					}
				}

				// A dashed line closes the current disk, so later Array, BusId or Summary lines
				// are ignored until the next Disk or Drive line.
				if (line.contains("---------------------")) {
					try {
						logger.info("Done with disk: " + diskParse.getIdentifier() + ", " + diskParse.getStatus());
					} catch (Exception e) {
						logger.error("Debug exception", e);
					}
					
					diskParse = null;
					inDiskStatus = false;
				}
			}



		}
		
		Volume volumeParse = null;
		for (int i = indexBeginVolume; i > -1 && i < indexEndVolume; i++) {
			String line = lines[i];

			// Example: "Volume 2 / 3" starts a volume named "Volume 2" with provisional identifier
			// "1", shifting the number from one-based to zero-based. A SerialNo field read later
			// for this volume replaces that identifier.
			Pattern p = Pattern.compile("(Volume ([0-9]+)) / [0-9]+");
			Matcher m = p.matcher(line);
			if (m.find() && m.groupCount() > 1) {
				volumeParse = new Volume();
				volumes.add(volumeParse);
				volumeParse.setName(m.group(1));
				int volumeNum = Integer.parseInt(m.group(2));
				volumeNum--;
				volumeParse.setIdentifier(volumeNum + "");
			}

			// The size in MiB is scaled by BYTES_IN_MEBI; a digit string BigDecimal cannot parse
			// is skipped, leaving the size unset.
			p = Pattern.compile("SizeInMB:\\s*?([0-9]+)");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (volumeParse != null) {
					try {
						BigDecimal size = new BigDecimal(m.group(1));
						volumeParse.setSize(GeneralUtils.BYTES_IN_MEBI.multiply(size).longValue());
					} catch (NumberFormatException e) {
						;
					}
				}
			}

			//TODO: create more robust logic for discovering the correct identifier
			p = Pattern.compile("SerialNo:\\s*?(.+?)\\s*?Summary:");
			// This serial becomes the volume identifier, and matchWithSmartmontools compares it
			// with the SerialNumber of WMI disk drives.
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (volumeParse != null) {
					volumeParse.setIdentifier(m.group(1));
				}
			}

			// The level is kept until the linking loop, where it becomes the RAID type of the
			// volume's group.
			p = Pattern.compile("RaidLevel:\\s*?([0-9]+)");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (volumeParse != null) {
					try {
						raidLevels.put(volumeParse, Integer.parseInt(m.group(1)));
					} catch (NumberFormatException e) {
						;
					}
				}
			}

			// Example: "StripSize:128KB" passes 128 and unit "KB" to convertByteUnit, and the
			// result later becomes the group's unit size.
			p = Pattern.compile("StripSize:\\s*?([0-9]+)([a-zA-Z]{1,3})");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 1) {
				if (volumeParse != null) {
					try {
						BigDecimal size = GeneralUtils.convertByteUnit(new BigDecimal(m.group(1)), m.group(2));
						stripSizes.put(volumeParse, size);
					} catch(NumberFormatException e) {
						;
					}
				}
			}







			// The volume's Summary text is its status, and the linking loop later copies it to the
			// volume's disk group.
			p = Pattern.compile("Summary:(.*)");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (volumeParse != null) {
					volumeParse.setStatus(FormatUtils.attemptTrim(m.group(1)));
				}
			}

			// The decimal form only: "Array:0x1" does not match, because the digit must be
			// followed by whitespace. The value is used unchanged as a diskGroupMap key, so it
			// links only if it is the zero-based number the disk pass uses.
			p = Pattern.compile("Array:\\s*?([0-9]+)\\s+?");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (volumeParse != null) {
					Long arrayNum = FormatUtils.parseLong(m.group(1));
					if (arrayNum != null) {
						arrayAssignments.put(volumeParse, arrayNum);
					}
				}
			}

		}





		volumeParse = null;
		DiskGroup diskGroupParse = null;
		for (int i = indexBeginArray; i > -1 && i < indexEndArray; i++) {
			String line = lines[i];

			Pattern p = Pattern.compile("(Array ([0-9]+)) / [0-9]+");
			Matcher m = p.matcher(line);
			if (m.find() && m.groupCount() > 1) {
				//Check to see if there was a disk created that had it's identifier matched to this array
				Long arrayNum = FormatUtils.parseLong(m.group(2));
				//Arrays start at 1, and remaining indices are 0
				arrayNum--;
				// A group built by the disk pass is reused so its disks stay attached; its
				// identifier and name are overwritten from the header, e.g. "Array 1 / 1" gives
				// identifier "0" and name "Array 1".
				DiskGroup group = diskGroupMap.get(arrayNum);
				if (group != null) {
					diskGroupParse = group;
				} else {
					diskGroupParse = new DiskGroup("INTEL_RAID");
					diskGroupMap.put(arrayNum, diskGroupParse);
				}

				diskGroups.add(diskGroupParse);
				diskGroupParse.setIdentifier(arrayNum + "");
				diskGroupParse.setName(m.group(1));
			}

			// The array's total MiB is converted to bytes the same way as the volume size.
			p = Pattern.compile("TotalMB:\\s*?([0-9]+)");
			m = p.matcher(line);
			if (m.find() && m.groupCount() > 0) {
				if (diskGroupParse != null) {
					try {
						BigDecimal size = new BigDecimal(m.group(1));
						diskGroupParse.setSize(GeneralUtils.BYTES_IN_MEBI.multiply(size).longValue());
					} catch (NumberFormatException e) {
						;
					}
				}
			}
		}
		



		// A volume whose array number has a group gets that group as its only disk group. The
		// group takes the volume's status, RAID level and strip size, so when volumes share an
		// array the last one here sets those fields.
		for (Volume volume : volumes) {
			Long arrayId = arrayAssignments.get(volume);
			Integer raidLevel = raidLevels.get(volume);
			BigDecimal stripeSize = stripSizes.get(volume);
			if (arrayId != null) {
				DiskGroup dg = diskGroupMap.get(arrayId);
				if (dg != null) {
					dg.setStatus(volume.getStatus());
					Collection<DiskGroup> groups = new ArrayList<DiskGroup>();
					groups.add(dg);
					volume.setDiskGroups(groups);
					if (raidLevel != null) {
						dg.setRaidType(raidLevel + "");
					}
					if (stripeSize != null) {
						dg.setUnitSize(stripeSize.longValue());
					}
				}
			}			
		}
		
		// Stored in the inherited field so the one-argument matchWithSmartmontools overload can
		// pass it on.
		this.volumes = volumes;
		
		return this.volumes;
	}

	@Override
	public Collection<Disk> matchWithSmartmontools(Collection<Volume> volumeList,
			Multimap<Disk, Partition> diskPartitionMap) {
		// SMART disks indexed by identifier; if two share an identifier, the later one wins.
		HashMap<String, Disk>identifierDiskMap = new HashMap<String, Disk>();

		for (Disk d : this.smartInfo.getSmartAllDisks()) {
			identifierDiskMap.put(d.getIdentifier(), d);
		}


		Set<Disk> matchedDiskSet = new HashSet<Disk>();
		if (volumeList != null) {
			for (Volume volume : volumeList) {


				if (volume.getDiskGroups() != null) {
					for (DiskGroup diskGroup : volume.getDiskGroups()) {

						if (diskGroup.getDisks() != null) {
							Collection<Disk> newDisks = new ArrayList<Disk>();
							// A RAID disk whose identifier matches a SMART disk is replaced by the
							// SMART record, which takes the RAID enclosure, slot and status.
							// Unmatched RAID disks stay as parsed, and the group's disk list is
							// rebuilt.
							for (Disk d : diskGroup.getDisks()) {

								Disk existingMatch = identifierDiskMap.get(d.getIdentifier());
								if (existingMatch != null) {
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


						// Queried again for each disk group, inside the group loop.
						Multimap<WmiObject, FileRootPath> diskInfoToLetters = WindowsDiskUtil.diskInfoToDriveLetter();
						if (diskPartitionMap != null) {
							// For each partitioned disk, look for a WMI drive whose SerialNumber
							// equals the volume identifier. If any of the disk's partitions has a
							// directory among that drive's letters, the disk's partitions go on
							// the volume and the disk counts as matched.
							for (Disk disk : diskPartitionMap.keySet()) {
								for (WmiObject diskDrive : diskInfoToLetters.keySet()) {

									if (diskDrive.get("SerialNumber") != null && diskDrive.get("SerialNumber").equals(volume.getIdentifier())) {
										if (diskDrive.get("Index") != null) {
											try {
												Integer indexValue = Integer.valueOf((String) diskDrive.get("Index"));
												// A non-numeric Index leaves the volume's dynamic
												// flag unchanged.
												volume.setIsDynamic(WindowsDiskUtil.getIsWindowsDiskDynamic().get(indexValue));
											} catch (NumberFormatException e) {
												;
											}
										}
										

										Collection<FileRootPath> letterList = diskInfoToLetters.get(diskDrive);
										HashSet<FileRootPath> letters = new HashSet<FileRootPath>(letterList);
										for (Partition p : diskPartitionMap.get(disk)) {
											if (CollectionUtils.containsAny(letters, p.getDirectories())) {
												volume.setPartitions(diskPartitionMap.get(disk));
												matchedDiskSet.add(disk);
												break;
											}
										}
									}
									// Once a disk is matched, the remaining WMI drives are not
									// checked for it.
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

		// Returns only the partitioned disks matched to a volume, not the disks placed into the
		// groups.
		return matchedDiskSet;
	}

	
	
	/**
	 * The parser counts as installed only when RAIDCFG32.exe /i lists a volume ("Volume 1 / 1"), not
	 * just when the executable is present.
	 */
	public static class CfgInstallStrategy extends InstallStrategy {
		
		/**
		 * Locates the tool through WindowsUtils.getPath instead of the resource lookup that
		 * getUtilFilePath uses.
		 */
		@Override
		public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
			String[] command = new String[] {
					WindowsUtils.getPath("RAIDCFG32.exe").getAbsolutePath(),
					"/i"
			};

			String[] lines = Executor.execAndGetLines(command);
			for (String line : lines) {
				// String.matches must cover the whole line, hence the surrounding ".*".
				if (line.matches(".*Volume [0-9]+ / [0-9]+.*")) {
					return true;
				}
			}

			return false;
			
		}
	}
	

}
