/*
 * Builds Disk records on Windows by joining WMI disk properties with smartctl output.
 * physicalDriveToDiskWithPartitions turns each OS drive name into a Disk filled from WMI and keeps
 * its partitions. For names of the form physicaldriveN it also runs smartctl on "pdN", while
 * getSmartAllDisks takes its device names from smartctl --scan instead. runSmartctl calls
 * execSmartctl, which tries up to three device-type options until the output has an information
 * section, and parseSmartctl then copies any identity, size, sector, address and SMART values it
 * finds onto the Disk. The lsiutil parser is optional and is consulted only when the vendor is
 * VMware.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.SmartInfo;
import com.elnoto.v2.discovery.raid.windows.LsiutilParser;
import com.elnoto.v2.discovery.windows.WindowsDiskUtil;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Smart;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class SmartInfoWindows extends SmartInfo {
	private static Logger log = Logger.getLogger(SmartInfoWindows.class.getName());
	
	/**
	 * Injected as an Instance so the application still starts without an LsiutilParser bean;
	 * applyIdentifierV1IfNecessary calls isUnsatisfied before it calls get.
	 */
	@Inject
	private Instance<LsiutilParser> lsiutilParser;
	
	@Override
	public Multimap<Disk, Partition> physicalDriveToDiskWithPartitions(Multimap<String, Partition> pdToPartitions) {
	    CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("SmartInfo.physicalDriveToDiskWithPartitions");
		Multimap<Disk, Partition> partMap = HashMultimap.create();
		logger.info("pdToPartitions: " + GsonUtils.getPrettyBasicGson().toJson(pdToPartitions));
        Multimap<WmiObject, FileRootPath> diskInfoMultimap = WindowsDiskUtil.diskInfoToDriveLetter();
        logger.info("diskInfoMultimap: " + GsonUtils.getPrettyBasicGson().toJson(diskInfoMultimap));
        // Indexes WMI disks by their "deviceid" value so each drive name from pdToPartitions is
        // found with one lookup. If diskInfoMultimap is null the index stays empty, and every Disk
        // gets only its type and OS identifier before smartctl runs.
        HashMap<String, WmiObject> deviceIdToDiskInfo = new HashMap<>();
        if (diskInfoMultimap != null) {
            for (WmiObject disk : diskInfoMultimap.keySet()) {
                deviceIdToDiskInfo.put(FormatUtils.castToString(disk.get("deviceid")), disk);
            }
        }
        
        for(String pd : pdToPartitions.keySet()) {
            Disk disk = new Disk();
			disk.setType("PHYSICAL");
			disk.setOSIdentifier(pd);
			boolean isSmartctlSafe = true;
            WmiObject diskInfo = deviceIdToDiskInfo.get(pd);
            if (diskInfo != null) {
                String model = FormatUtils.castToString(diskInfo.get("model"));
                String serial = FormatUtils.attemptTrim(FormatUtils.castToString(diskInfo.get("serialnumber")));
                String pnp = FormatUtils.attemptTrim(FormatUtils.castToString(diskInfo.get("pnpdeviceid")));
                String interfaceType = FormatUtils.attemptTrim(FormatUtils.castToString(diskInfo.get("interfacetype")));
                String signature = FormatUtils.attemptTrim(FormatUtils.castToString(diskInfo.get("signature")));
                Long size = FormatUtils.parseLong(FormatUtils.castToString(diskInfo.get("size")));
                // The serial goes in first; the signature replaces it only when the serial is null
                // or equal to the empty string, so a WMI disk with no serial is still identified.
                if (serial != null) {
                    disk.setIdentifier(serial);
                    disk.setSerialNumber(serial);
                }
                if (signature != null && (serial == null || serial.equals(""))) {
                	disk.setIdentifier(signature);
                	disk.setSerialNumber(signature);
                
                }
                // The comparison is exact and case-sensitive, so "usb" would not mark the disk as
                // removable.
                if ("USB".equals(interfaceType)) {
                    disk.setClassTypeOverride("RemovableDisk");
                }
                if (size != null) {
                    disk.setSize(size);
                }
                if (model != null) {
                    disk.setModel(model);
                    if (model.contains("9750-16i4e")) {
                    		// smartctl is not run for this controller model
                    		isSmartctlSafe = false;
                    }
                }
                if (pnp != null) {
                    disk.setPnpDeviceId(pnp);
                }
                
            }
			
			// Only names containing "physicaldrive" followed by digits get smartctl run, as "pdN".
			// Other names still produce a Disk with their partitions, only without smartctl data.
			Pattern p = Pattern.compile("physicaldrive(\\d+)");
            // Lowercasing lets an upper-case name match. For example "\\.\PHYSICALDRIVE3" yields
            // group "3", and smartctl is run on "pd3".
            Matcher m = p.matcher(pd.toLowerCase());
			if (m.find() && m.groupCount() > 0) {
			    if (isSmartctlSafe) {
			        // runSmartctl returns the same Disk when both arguments are non-null, and all
			        // enrichment finishes before the Disk is used as a multimap key below.
			        disk = this.runSmartctl(disk, "pd" + m.group(1));
			    }
			    partMap.putAll(disk, pdToPartitions.get(pd));
			} else {
			    // A multimap keeps no key without values, so the disk is kept with its partitions
			    partMap.putAll(disk, pdToPartitions.get(pd));
			}
		}

		// Logs the number of distinct disks and the total number of partitions across them.
		logger.info("Keys to values: " + partMap.keySet().size() + ":" + partMap.values().size());
		for (Disk key : partMap.keySet()) {
		    logger.info("For key: " + key + " ::: " + partMap.get(key));
		}
		
		return partMap;
	}

	/**
	 * Runs smartctl on all physical disks on the OS
	 * 
	 * @return Collection of all Disks managed by the SMART tool
	 */
	@Override
	public Collection<Disk> getSmartAllDisks() {
		// Each scanned device name gets a fresh PHYSICAL Disk. If the scan finds nothing, the
		// returned collection is empty.
		Collection<Disk> diskList = new ArrayList<Disk>();
		
		for (String diskName : this.runSmartctlScan()) {
		    Disk disk = new Disk();
			disk.setType("PHYSICAL");
			diskList.add(this.runSmartctl(disk, diskName));
		}

		return diskList;
	}

	/**
	 * For VMware disks, derives an identifier that is not the serial number
	 * from the lsiutil port data and stores it as identifierV1.
	 */
	private void applyIdentifierV1IfNecessary(Disk disk) {
		// The vendor comparison is case-insensitive. Without an lsiutil bean the disk keeps no
		// identifierV1.
		if (disk.getManufacturer() != null && disk.getManufacturer().toLowerCase().equals("vmware")
				&& !lsiutilParser.isUnsatisfied()) {
			HashMap<Integer, Integer> portNumbersMap = lsiutilParser.get().getPortScsiNumberMap();
			// Every port is scanned, and a later matching line overwrites identifierV1, so the
			// last VMware virtual-disk line found wins.
			for(Integer portNum : portNumbersMap.keySet()) {
				String [] lines = lsiutilParser.get().grabDataSpecifics(portNum);
				// The column where "negotiated speed" starts, taken from a header line, is used as
				// the end of the identifier on later lines of the same port. It is reset for each
				// port.
				Integer negotiatedSpeedIdx = null;
				for(String line : lines) {
					String lineLower = line.toLowerCase();
					if (lineLower.contains("negotiated speed")) {
						negotiatedSpeedIdx = lineLower.indexOf("negotiated speed");
					}
					if (lineLower.contains("vmware") && lineLower.contains("virtual disk")) {
						String identifierV1 = null;
						int startIdx = lineLower.indexOf("vmware")+1;
						if (negotiatedSpeedIdx != null) {
							identifierV1 = line.substring(startIdx, negotiatedSpeedIdx).trim();
						} else {
							identifierV1 = line.substring(startIdx).trim();
						}
						
						// remove duplicate spaces
						identifierV1 = identifierV1.replaceAll("\\s+", " ");
						disk.setIdentifierV1(identifierV1);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the first space-separated token of each trimmed line that contains "/dev/" and has at
	 * least two tokens. For example, "/dev/sda -d ata # /dev/sda, ATA device" yields "/dev/sda".
	 */
	private List<String> runSmartctlScan() {
		List<String> diskList = new ArrayList<String>();
		try {
			File executable = this.getSmartctlFile();
			String[] command = { executable.getAbsolutePath(), "--scan" };
			String[] lines = Executor.execAndGetLines(command);
			for (String line : lines) {
				line = line.trim();
				if (line.contains("/dev/")) {
					String[] deviceInfo = line.split(" ");
					if (deviceInfo.length > 1) {
						diskList.add(deviceInfo[0]);
					}
				}
			}
		} catch (SmartctlFileNotExistException e) {
			log.debug("smartctl.exe does not exist.");			
		}
		return diskList;
	}
	
	@Override
	public Disk runSmartctl(Disk disk, String driveId) {
		// Returns null when either argument is null. When smartctl gives no information section,
		// the Disk comes back unchanged. Otherwise the identifier is first set to driveId, and
		// parseSmartctl may then replace it with the serial number.
		if (disk != null && driveId != null) {
			try {
				String [] output = this.execSmartctl(driveId);

				if (output != null) {
					disk.setIdentifier(driveId);
					this.parseSmartctl(disk, output);
				}
			} catch (SmartctlFileNotExistException e) {
				log.debug("smartctl.exe does not exist.");	
			}
			log.info("SmartInfo Disk:-- " + disk.getIdentifier());
			return disk;
		} else {
			return null;
		}
	}
	
	private String[] execSmartctl(String driveId) throws SmartctlFileNotExistException {
	    CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("SmartInfo.execSmartctl");
		String [] result = null;
		File executable = getSmartctlFile();
		if (!executable.exists()) {
			throw new SmartctlFileNotExistException();
		}

		// Tries smartctl's default device detection first, then SAT pass-through with 16-byte
		// commands, then with 12-byte commands.
		String[][] commandAttempts = {{executable.getAbsolutePath(), "-a", driveId},
				{executable.getAbsolutePath(), "-d", "sat,16", "-a", driveId},
				{executable.getAbsolutePath(), "-d", "sat,12", "-a", driveId}
				};
		
		for (int i=0; i < commandAttempts.length; i++) {
			// CRLF is turned into LF so that the split below leaves no trailing carriage returns
			// in the lines.
			String output = Executor.Exec(commandAttempts[i]).replace("\r\n", "\n");
	
			// The first attempt whose output contains the information header wins and is logged
			// with its command line. If no attempt does, null is returned, and runSmartctl treats
			// that as no data.
			if (output.contains("=== START OF INFORMATION SECTION ===")) {
			    StringBuilder sb = new StringBuilder();
			    for (String part : commandAttempts[i]) {
			        sb.append(part);
			        sb.append(" ");
			    }
			    sb.append(" ::: ");
			    sb.append(output);
			    logger.info(sb.toString());
				result = output.split("\n");
				break;
			}
		}
		
		return result;
	}
	
	
	private void parseSmartctl(Disk disk, String[] input) {
		Smart smart = new Smart();
		
		// The reluctant first group splits at the first colon. For example, "Serial Number:
		// WD-123" gives the label "Serial Number" and the value "WD-123".
		Pattern infoPattern = Pattern.compile("(.+?):\\s*(.+)");
		
		// These flags are collected while parsing and combined after the loop to decide whether
		// the device is reclassified as LOGICAL_RAID.
		boolean isDeviceTypeDisk = false;
		boolean hasLogicalUnitId = false;
		boolean hasDiskProtocol = false;
		boolean hasSmartData = false;

		for (int i = 0; i < input.length; i++) {
			String line = input[i];
			if (line.contains("START OF INFORMATION SECTION")) {
				
				CaseInsensitiveMap<String, String> labelValueMap = new CaseInsensitiveMap<String, String>();
				// Advances the shared index i up to the first blank line, so the outer loop
				// resumes after the information block. Labels are stored case-insensitively, so
				// lookups such as "Device type" ignore case.
				for(i = i + 1; i < input.length && !input[i].trim().isEmpty(); i++) {
					line = input[i];

					Matcher infoMatcher = infoPattern.matcher(line);
					if (infoMatcher.find() && infoMatcher.groupCount() > 1) {
						labelValueMap.put(infoMatcher.group(1), infoMatcher.group(2));
					}
				}

				// A serial reported by smartctl replaces any serial or identifier taken from WMI.
				String value = labelValueMap.get("Serial Number");
				if (value != null) {
					disk.setSerialNumber(value);
					disk.setIdentifier(value);
				}
				value = labelValueMap.get("Model Family");
				if (value != null) {
					disk.setFamily(value);
				}
				// The manufacturer must be set before applyIdentifierV1IfNecessary runs, because
				// that method reads it.
				value = labelValueMap.get("Vendor");
				if (value != null) {
					disk.setManufacturer(value);
					applyIdentifierV1IfNecessary(disk);
				}
				value = labelValueMap.get("Device Model");
				if (value != null) {
					disk.setModel(value);
				} else {
					// scsi differs here instead
					value = labelValueMap.get("Product");
					if (value != null) {
						disk.setModel(value);
					}
				}
				
				value = labelValueMap.get("Firmware Version");
				if (value != null) {
					disk.setFirmware(value);
				} else {
					// scsi differ here
					value = labelValueMap.get("Revision");
					if (value != null) {
						disk.setFirmware(value);
					}
					
				}

				// For example, "500,107,862,016 bytes [500 GB]" is cut before "bytes" and stripped
				// of commas, dots and spaces, giving 500107862016. Text that still fails to parse
				// is logged, and the size is left as it was.
				value = labelValueMap.get("User Capacity");
				if (value != null) {
					int byteIndex = value.indexOf("bytes");
					if (byteIndex > -1) {
						value = value.substring(0, byteIndex).trim().replaceAll("[,. ]", "");
						try {
							long size = Long.parseLong(value);
							if (size > -1) {
								disk.setSize(size);
							}
						} catch (NumberFormatException nfe) {
							log.info("Failed to parse User Capacity", nfe);
						}
					}
				}
				
				// three options here
				// sector sizes: 512 bytes logical/physical
				// Sector Size: 512/512 
				// sector sizes: 512 bytes logical, 4096 bytes physical
				value = labelValueMap.get("Sector Size");
				// For "512 bytes logical, 4096 bytes physical" the comma branch gives logical 512
				// and physical 4096. For "512 bytes logical/physical" the first word, 512, is used
				// for both. A value with neither a slash nor a comma sets both sizes to null.
				if (value != null) {
					Integer logical = null;
					Integer physical = null;
					if (value.contains("/")) {
						value = value.trim().split(" ")[0];
						logical = physical = FormatUtils.parseInteger(value);
					} else if (value.contains(",")) {
						String[] sizes = value.split(",");
						for(String size : sizes) {
							if (size.contains("logical")) {
								logical = FormatUtils.parseInteger(size.replace("bytes", "").replace("logical", "").trim());
							}
							if (size.contains("physical")) {
								physical = FormatUtils.parseInteger(size.replace("bytes", "").replace("physical", "").trim());
							}
						}
					} 					
					disk.setSectorSizeLogical(logical);
					disk.setSectorSizePhysical(physical);
				} else {
					// scsi differs here
					value = labelValueMap.get("Logical block size");
					if (value != null) {
						disk.setSectorSizeLogical(FormatUtils.parseInteger(value.replace("bytes", "").trim()));
					}
				}
				
				value = labelValueMap.get("Rotation Rate");
				if (value != null) {
				    // For example, "7200 rpm" becomes 7200.
				    disk.setRpm(FormatUtils.parseInteger(value.replace("rpm", "").trim()));
				}

				value = labelValueMap.get("Device type");
				if (value != null && value.contains("disk")) {
					isDeviceTypeDisk = true;
				}

				value = labelValueMap.get("Logical Unit id");
				if (value != null) {
					hasLogicalUnitId = true;
					disk.setAddress(value);
				} else {
					// SCSI differs here
					// LU WWN Device Id: 5 00a075 1285afd35
					value = labelValueMap.get("LU WWN Device Id");
					if (value != null) {
						disk.setAddress(value);
					}
				}
				// The identifier falls back to the address only if neither driveId nor a serial
				// has set it.
				if (disk.getIdentifier() == null) {
					disk.setIdentifier(disk.getAddress());
				}

				value = labelValueMap.get("Transport protocol");
				if (value != null) {
					value = value.toLowerCase();
					// Substring checks on the lowercased protocol, except "scsi", which must be a
					// prefix.
					if (value.contains("sas") || value.contains("ata") || value.contains("ide") || value.startsWith("scsi") ) {
						hasDiskProtocol = true;
					}
				}
								
			}
			// Checked on every line the outer loop visits. The pattern needs exactly one
			// whitespace character before the count.
			if (line.contains("ATA Error Count:")) {
				Pattern p = Pattern.compile("ATA Error Count:\\s(\\d+)");
				Matcher m = p.matcher(line);
				if (m.find() && m.groupCount() > 0) {
					smart.setAtaErrorCount(FormatUtils.parseLong(m.group(1)));
					hasSmartData = true;
				}
			}						
			if (line.contains("Vendor Specific SMART Attributes")) {
				// For example, "  9 Power_On_Hours 0x0032 099 099 000 Old_age Always - 1234"
				// yields id 9, value 99, worst 99, threshold 0 and raw value 1234.
				Pattern smartPattern = Pattern.compile("\\s*(\\d+)\\s[-\\w]+\\s+0x[\\da-f]+\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+[-\\w]+\\s+\\w+\\s+.+?\\s+(\\d+)");

				// Reads rows until a line whose trimmed length is 0 or 1. The column header row is
				// skipped.
				for(i=i+1; i < input.length && input[i].trim().length() > 1; i++) {
					line = input[i];
					
					if (line.contains("ATTRIBUTE_NAME") && line.contains("WORST") && line.contains("THRESH")) {
						continue;
					} 
					Matcher smartMatcher = smartPattern.matcher(line);
					if (smartMatcher.find() && smartMatcher.groupCount() > 4) {
						String id = smartMatcher.group(1);
						String value = smartMatcher.group(2);
						String worst = smartMatcher.group(3);
						String thresh = smartMatcher.group(4);
						String raw = smartMatcher.group(5);
						
						Integer idInt = FormatUtils.parseInteger(id);
						Long valueLong = FormatUtils.parseLong(value);
						Long worstLong = FormatUtils.parseLong(worst);
						Long threshLong = FormatUtils.parseLong(thresh);
						Long rawLong = FormatUtils.parseLong(raw);
						smart.setAttributeValues(idInt, valueLong, worstLong, threshLong, rawLong);												
						hasSmartData = true;
					}						
				}
			}			
		}
		
		// if device type is disk, and has a different address anomaly then likely a RAID
		if (hasLogicalUnitId && isDeviceTypeDisk && !hasDiskProtocol) {
			// will mark as RAID then
			disk.setType("LOGICAL_RAID");
		}
		
		// A Smart object is attached only if at least one error count or attribute row was parsed.
		if (hasSmartData) {
			disk.setSmart(smart);
		}
	}
	

	private File getSmartctlFile() throws SmartctlFileNotExistException {
		// Looks in the resource path, then the working directory, then a fixed ProgramData path.
		// The last candidate is returned even if it does not exist, and execSmartctl checks for
		// that.
		File smart = new File(BasicConfig.getResourcePath() + "//smartctl.exe");
		if (!smart.exists()) {
			smart = new File("smartctl.exe");
		}
		if (!smart.exists()) {
			smart = new File("C:\\ProgramData\\wmiDataEmailer\\smartctl.exe");
		}
		return smart; 
	}   


}
