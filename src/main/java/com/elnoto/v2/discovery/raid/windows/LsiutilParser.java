/*
 * Discovers RAID volumes behind LSI MPT controllers on Windows by running LSIUtil.exe and parsing
 * its text output. A listing run maps each controller port to its SCSI port number, then a second
 * run per port prints volume, physical-disk and SAS device sections. parseSingleMPT walks that
 * output line by line, handing each blank-line-terminated block to parseVolume, parseDisk or
 * parseSASAddress. Disks are created in volume blocks and found again by their "Bus b Target t"
 * identifier when later sections describe them. parseData must run before populateSmartData, which
 * reads the stored volumes and the drive ids gathered during parsing.
 */
package com.elnoto.v2.discovery.raid.windows;

import com.google.common.collect.Multimap;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.WindowsUtils;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.SmartInfo;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Whether this parser applies is decided by LsiInstallStrategy, which runs the tool and inspects
 * its port listing.
 */
@IsInstalled(strategyClass = LsiutilParser.LsiInstallStrategy.class)
@Windows
@Default
@ApplicationScoped
public class LsiutilParser extends RaidParser {
  private static Logger log = Logger.getLogger(LsiutilParser.class.getName());
  /**
   * Filled by parseSingleMPT for each disk that has its own PhysDisk section and read by
   * populateSmartData; disks without such a section have no entry and get a null drive id.
   */
  private HashMap<Disk, String> diskToDriveId = new HashMap<>();

  @Override
  public String getUtilFilePath() {
    findUtilFilePath();
    return utilFilePath;
  }
  
  @Override
  public String getKey() {
    return "LSIUTIL";
  }

  /**
   * Static, so the executable is located once and the path is shared by every instance for the
   * life of the class.
   */
  private static String utilFilePath;
  private void findUtilFilePath() {
    if (utilFilePath == null)
      utilFilePath = getExeFile("LSIUtil.exe").getAbsolutePath();
  }

  /**
   * Returns the raw port listing and logs it as pretty-printed JSON.
   */
  @Override
  public String[] grabData() {
    String[] data = grabDataGeneral();

    log.info(GsonUtils.getPrettyBasicGson().toJson(data));
    return data;
  }
  
  /**
   * When the executable is missing, a single message line is returned instead of output;
   * getPortScsiNumberMap finds no header in it and yields an empty map.
   */
  private String[] grabDataGeneral() {
    findUtilFilePath();
    String[] command = {utilFilePath, "0"};
    File file = new File(command[0]);
    if (!file.exists()) {
      return new String[] {"Non-existant file: " + command[0]};
    }
    
    return Executor.execAndGetLines(command);
  }
  
  public String[] grabDataSpecifics(int portNum) {
    findUtilFilePath();
    // The fixed answer sequence after -a drives the tool's menus non-interactively for the given
    // port; unlike grabDataGeneral, the file's existence is not checked first.
    String[] command = {utilFilePath, "-p" + portNum, "-a", "21,1,2,0,8,0"};
    return Executor.execAndGetLines(command);
  }
  
  /**
   * The listing is a fixed-width table, so the column offsets of "Port Name" and "Chip" in its
   * header are used to slice every later row. For example, a row whose first column reads "1." and
   * whose Port Name column reads "Scsi Port 2" yields the entry 1 -> 2.
   */
  public HashMap<Integer, Integer> getPortScsiNumberMap() {
    String[] lines = grabDataGeneral();
    
    HashMap<Integer, Integer> portNumbersMap = new HashMap<>();
    int portIndex = -1;
    int chipIndex = -1;
    int lineIndex = 0;
    for (int i=0; i<lines.length; i++) {
      String line = lines[i];
      
      portIndex = line.indexOf("Port Name");
      if (portIndex > -1) {
        lineIndex = i + 1;
        chipIndex = line.indexOf("Chip");
        break;
      }
    }
    
    if (portIndex > -1 && chipIndex > -1)
      for (int i=lineIndex; i<lines.length; i++) {
        String line = lines[i];
        
        // Skips rows too short to reach the Chip column, and a header whose Chip column precedes
        // Port Name, either of which would make the substrings invalid.
        if (line.length() < chipIndex || chipIndex < portIndex) continue;
        
        String numStr = line.substring(0, portIndex);
        String portStr = line.substring(portIndex, chipIndex);
        
        // Only rows with a dotted index and a "Scsi Port" name are port rows; others, and rows
        // whose numbers fail to parse, are skipped silently. A repeated port number overwrites the
        // earlier entry.
        if (!numStr.contains(".") || !portStr.contains("Scsi Port")) continue;
        
        try {
          Integer portNum = Integer.parseInt(numStr.replace(".", "").trim());
          Integer scsiNum = Integer.parseInt(portStr.replace("Scsi Port", "").trim());
          
          portNumbersMap.put(portNum, scsiNum);
        } catch (NumberFormatException nfe) { }
      }
    
    return portNumbersMap;
  }

  @Override
  public Collection<Volume> parseData() {
    Collection<Volume> resultItems = new ArrayList<>();
    
    HashMap<Integer, Integer> portNumbersMap = getPortScsiNumberMap();
    
    for (Integer portNum : portNumbersMap.keySet())
      resultItems.addAll(parseSingleMPT(portNum, portNumbersMap.get(portNum)));

    // Kept in the inherited field so populateSmartData can walk the same volumes later.
    volumes = resultItems;
    return volumes;
  }
  
  private Collection<Volume> parseSingleMPT(int portNum, int scsiNum) {
    CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("LsiutilParser.parseSingleMPT");
    logger.info("Got into parseSingleMPT");
    
    String[] lines = grabDataSpecifics(portNum);
    String debugOutput = "";
    
    for (String line : lines)
      debugOutput += line + "\n";
    logger.info("lsiutil -p "+portNum+" -a 21,1,2,0,8,0 output: "+debugOutput);
    
    HashMap<String, DiskGroup> diskGroups = new HashMap<>();
    // Keyed by "Bus b Target t", the same identifier parseVolume gives each member disk, so the
    // PhysDisk and SAS sections can find the disk again.
    HashMap<String, Disk> existingDisks = new HashMap<>();
    

    DiskGroup diskGroup = null;
    
    for (int i = 0; i<lines.length; i++) {
      String line = lines[i];
      
      Pattern p = Pattern.compile("Volume (\\d+) is.+Bus (\\d+) Target (\\d+)");
      Matcher m = p.matcher(line);
      // A header such as "Volume 0 is Bus 0 Target 2, Type IM" yields groups 0, 0 and 2, RAID type
      // "1" and the map key "Bus 0 Target 2".
      if (m.find() && m.groupCount() > 2) {
        try {
          int volumeNum = Integer.parseInt(m.group(1));
          int busNum = Integer.parseInt(m.group(2));
          int targetNum = Integer.parseInt(m.group(3));
          
          diskGroup = new DiskGroup("LSI_RAID");
          diskGroup.setRaidType(parseRaidType(line));
          diskGroup.setName("Volume "+volumeNum);
          
          // parseVolume starts at the header line and returns the index of the blank line that
          // ends the block; the loop's increment then steps past it.
          i = parseVolume(i, lines, diskGroup);
          
          
          for (Disk disk : diskGroup.getDisks()) {
            existingDisks.put(disk.getIdentifier(), disk);
            // The enclosure of each member disk is the SCSI port number of its controller.
            disk.setEnclosure(String.valueOf(scsiNum));
          }
          
          // Keyed by the volume's own bus and target, so a repeated header replaces the earlier
          // group.
          diskGroups.put("Bus "+busNum+" Target "+targetNum, diskGroup);
        } catch (NumberFormatException nfe) { }
      }
      
      p = Pattern.compile("PhysDisk (\\d+) is.+Bus (\\d+) Target (\\d+)");
      m = p.matcher(line);
      // A PhysDisk header is attached to the disk that an earlier volume block created under the
      // same bus and target; one that no volume holds (a hot spare) is passed over.
      if (diskGroup != null && m.find() && m.groupCount() > 2) {
        try {
          int diskNum = Integer.parseInt(m.group(1));
          int busNum = Integer.parseInt(m.group(2));
          int targetNum = Integer.parseInt(m.group(3));
          
          Disk existingDisk = existingDisks.get("Bus "+busNum+" Target "+targetNum);
          if (existingDisk == null) continue;
          existingDisk.setName("PhysDisk "+diskNum);
          // For SCSI port 2 and PhysDisk 3 this stores "/dev/csmi2,3", the device name later
          // passed to smartctl.
          diskToDriveId.put(existingDisk, "/dev/csmi"+scsiNum+","+diskNum);
          
          i = parseDisk(i, lines, existingDisk);
        } catch (NumberFormatException nfe) { }
      }
      
      p = Pattern.compile("Vendor\\s+Product\\s+Rev\\s+SASAddress\\s+PhyNum");
      m = p.matcher(line);
      // parseSASAddress begins at this header line itself, so it records the column offsets before
      // reading the device rows.
      if(m.find()) 
        i = parseSASAddress(i, lines, existingDisks);
    }
    
    Collection<Volume> volumes = new ArrayList<>();
    
    // Each disk group becomes its own Volume, which takes the group's identifier, the WWID-derived
    // one when parseVolume found it.
    for (DiskGroup group : diskGroups.values()) {
      Volume vol = new Volume();
      
      Collection<DiskGroup> groups = new ArrayList<>();
      groups.add(group);
      
      vol.setDiskGroups(groups);
      vol.setIdentification(group.getIdentifier(), group.getIdentifierVersion());
      volumes.add(vol);
    }
    return volumes;
  }
  
  /**
   * Reads one volume block up to the first blank line and returns that line's index. Member disks
   * are collected first and added to the group only after the block ends.
   */
  private int parseVolume(int lineIndex, String[] lines, DiskGroup diskGroup) {
    CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("LsiutilParser.parseVolume");
    logger.info("Got into parseVolume");
    
    /*   IR Volume 0
     *     Volume is optimal on PhysDisk 2
     *     PhysDisk 2 is Optimal
     *     Volume Name: TEST
     *     Volume Size 17 GB, Stripe (unit) Size 64 KB
     *     Primary volume of Raid 1 mirror 0
     *     Number of Sub Physical Disks: 2
     *     Volume WWID: 0410000030313947323037320d843400
     *     Volume State is OPTIMAL
     *     PhysDisk 2 (LUN 0 Bus 0 Target 0 ) is online
     *     PhysDisk 3 (LUN 0 Bus 1 Target 0 ) is online
     */
    
    List<Disk> disks = new ArrayList<>();
    
    for (; lineIndex<lines.length; lineIndex++) {
      String line = lines[lineIndex];
      
      if (line.trim().length() == 0)
        break;
      
      //PhysDisk 2 (LUN 0 Bus 0 Target 0 ) is online
      Pattern p = Pattern.compile("PhysDisk (\\d+) \\(.*Bus (\\d+) Target (\\d+).*\\)");
      Matcher m = p.matcher(line);
      
      //Volume Size 17 GB, Stripe (unit) Size 64 KB
      Pattern p2 = Pattern.compile("Volume Size (\\d+) +?(\\w{1,3})");
      Matcher m2 = p2.matcher(line);
      
      // The size line from the sample matches both this and the volume-size pattern: 17 with "GB"
      // for the size and 64 with "KB" for the stripe unit, each converted by
      // GeneralUtils.convertByteUnit.
      Pattern p3 = Pattern.compile("Stripe (?:\\(unit\\) )?Size (\\d+) +?(\\w{1,3})");
      Matcher m3 = p3.matcher(line);
      
      if (m.find() && m.groupCount() > 2) {
        try {
          int busNum = Integer.parseInt(m.group(2));
          int targetNum = Integer.parseInt(m.group(3));
          
          Disk disk = new Disk();
          disk.setType("PHYSICAL");
          disk.setIdentifier("Bus "+busNum+" Target "+targetNum);
          
          disks.add(disk);
        } catch (NumberFormatException nfe) { }
      }
      
      if (m2.find() && m2.groupCount() > 1) {
        try {
          BigDecimal size = GeneralUtils.convertByteUnit(new BigDecimal(m2.group(1)), m2.group(2));
          
          diskGroup.setSize(size.longValue());
        } catch (NumberFormatException nfe) { }
      }
      
      if (m3.find() && m3.groupCount() > 1) {
        try {
          BigDecimal size = GeneralUtils.convertByteUnit(new BigDecimal(m3.group(1)), m3.group(2));
          
          diskGroup.setUnitSize(size.longValue());
        } catch (NumberFormatException nfe) { }
      }
      
      // Only lines with exactly one colon are read as key and value, so a name containing a colon
      // is not taken.
      String[] keyValue = line.split(":");
      if (keyValue.length == 2) {
        if (keyValue[0].contains("Volume WWID")) {
          // The WWID text is passed through GeneralUtils.reverseString with a group size of 2, and
          // the result serves as both identifier and uid.
          diskGroup.setIdentifier(GeneralUtils.reverseString(keyValue[1].trim(), 2));
          diskGroup.setUid(diskGroup.getIdentifier());
        }
        else if (keyValue[0].contains("Volume State")) {
          diskGroup.setStatus(keyValue[1].trim());
        }
        else if (keyValue[0].contains("Volume Name") && keyValue[1].trim().length() > 0) {
          diskGroup.setName(keyValue[1].trim());
        }
      }
    }
    diskGroup.addDisks(disks);
    
    return lineIndex;
  }
  
  /**
   * Reads one PhysDisk block up to the first blank line and returns that line's index. Online
   * starts false and becomes true if any line in the block contains "online", in any case.
   */
  private int parseDisk(int lineIndex, String[] lines, Disk disk) {
    CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("LsiutilParser.parseDisk");
    logger.info("Got into parseDisk");
    
    /*   PhysDisk 02 is Online on Volume 00
         PhysDisk State: ONLINE, Size: 68.366 GB, Inquiry Data: SEAGATE ST973401FSUN72G 0302
     */
    disk.setOnline(false);
    
    for (; lineIndex<lines.length; lineIndex++) {
      String line = lines[lineIndex];
      
      if (line.trim().length() == 0)
        break;      
      
      if (line.toLowerCase().contains("online")) {
        disk.setOnline(true);
      }
      
      if (line.contains("PhysDisk State")) {
        // Takes the text up to the first comma, so "PhysDisk State: ONLINE, Size: ..." gives the
        // status "ONLINE".
        Pattern p1 = Pattern.compile("PhysDisk State: *([^,]+)");
        Matcher m1 = p1.matcher(line);
        
        if (m1.find() && m1.groupCount() > 0) {
          disk.setStatus(m1.group(1));
        }
      }
      if (line.contains("Size") && line.contains("Inquiry Data")) {
        // Accepts a decimal size, so "Size: 68.366 GB" gives 68.366 and "GB" before unit
        // conversion.
        Pattern p1 = Pattern.compile("Size:? *(\\d+(?:\\.\\d+)?) (\\w{1,3})");
        Matcher m1 = p1.matcher(line);
        
        // The greedy ".+" leaves the last two tokens to the groups: "SEAGATE ST973401FSUN72G 0302"
        // gives model "ST973401FSUN72G" and firmware "0302".
        String matchRegEx = "Inquiry Data:.+ +([a-zA-Z0-9_-]+) +([a-zA-Z0-9_-]+)";
        Pattern p2 = Pattern.compile(matchRegEx);
        Matcher m2 = p2.matcher(line);
        
        if (m1.find() && m1.groupCount() > 1) {
          try {
            BigDecimal size = GeneralUtils.convertByteUnit(new BigDecimal(m1.group(1)), m1.group(2));
            disk.setSize(size.longValue());
          } catch (NumberFormatException nfe) { }
        }
        
        if (m2.find()) {
          if (m2.groupCount() > 1) {
            disk.setModel(m2.group(1));
            disk.setFirmware(m2.group(2));
          }
        }
        else {
          int inquiryDataIdx = line.indexOf("Inquiry Data:") + "Inquiry Data:".length();
          if (inquiryDataIdx > -1 && inquiryDataIdx < line.length()) {
            String inquiryData = line.substring(inquiryDataIdx).trim();
            disk.setDescription(inquiryData);
          }
        }
      }
    }
    
    return lineIndex;
  }
  
  /**
   * Heading of the fixed-width column holding bus and target in the SAS device table.
   */
  private static final String BUS_TARGET = "B___T";
  
  /**
   * Reads the SAS device table up to the first blank line and returns that line's index. Column
   * offsets come from the header row; each later row containing "Disk" is sliced at those offsets.
   */
  private int parseSASAddress(int lineIndex, String[] lines, HashMap<String,Disk> existingDisks) {
    CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("LsiutilParser.parseSASAddress");
    logger.info("Got into parseSASAddress");
    
    Integer busTargetIndex = null;
    Integer vendorIndex = null;
    Integer revSasIndex = null;
    
    for (; lineIndex<lines.length; lineIndex++) {
      String line = lines[lineIndex];
      
      if (line.trim().length() == 0)
        break;
      
      if (line.contains("Vendor") && line.contains("SASAddress")) {
        Pattern p = Pattern.compile("Vendor\\s+Product\\s+Rev\\s+SASAddress\\s+PhyNum");
        Matcher m = p.matcher(line);
        
        if (m.find()) {
          busTargetIndex = line.indexOf(BUS_TARGET);
          vendorIndex = line.indexOf("Vendor ");
          revSasIndex = line.indexOf("Rev ");
        }
      }
      else if (line.contains("Disk") && busTargetIndex != null && vendorIndex != null && revSasIndex != null){
        // The five characters under the heading, with whitespace collapsed, give bus then target;
        // for example "0   2" becomes "0 2" and the key "Bus 0 Target 2".
        String[] busTargetSplit = line.substring(busTargetIndex,busTargetIndex+BUS_TARGET.length()).replaceAll("\\s+", " ").split(" ");
        // From the Rev column onward the tokens are revision, SAS address and PhyNum, so index 1
        // is taken as the address and index 2 as the slot.
        String[] slotSplit = line.substring(revSasIndex).replaceAll("\\s+", " ").split(" ");
        
        Disk matchingDisk = null; 
        if (busTargetSplit.length > 1) {
          matchingDisk = existingDisks.get("Bus "+busTargetSplit[0]+" Target "+busTargetSplit[1]);
        }
        
        if (matchingDisk != null && slotSplit.length > 1) {
          String sas = slotSplit[1].trim();
          matchingDisk.setAddress(sas);
        }
        
        if (matchingDisk != null && slotSplit.length > 2) {
          matchingDisk.setSlot(slotSplit[2].trim());
        }
      }
    }
    
    return lineIndex;
  }
  
  /**
   * Takes the volume header line; the IS, IM and RAID1E types map to "0", "1" and "1E", and any
   * other line comes back whole with "Type " removed.
   */
  private String parseRaidType(String input) {
    String type = input.replace("Type ", "").trim();
    if (input.contains("Type IS"))
      type = "0";
    if (input.contains("Type IM"))
      type = "1";
    if (input.contains("Type RAID1E"))
      type = "1E";
    
    return type;
  }
  
  @Inject
  private SmartInfo smartInfo;

  @Override
  public Collection<Disk> matchWithSmartmontools(Collection<Volume> volumeList, Multimap<Disk,Partition> diskPartitionMap) {
    CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("LsiutilParser.matchWithSmartmontools");
    
    Set<Disk> matchedDiskSet = null;
    
    if (diskPartitionMap != null) {
      matchedDiskSet = new HashSet<>();
      
      for (Disk disk : diskPartitionMap.keySet()) {
        logger.info("On disk: "+disk.getIdentifier()+", "+disk.getModel()+", "+disk.getAddress());
        
        if (volumeList != null)
          for (Volume volume : volumeList) {
            logger.info("On volume: "+volume.getIdentifier());
            if (volume.getDiskGroups() != null)
              for (DiskGroup diskGroup : volume.getDiskGroups()) {
                logger.info("On diskgroup: "+diskGroup.getIdentifier());
                if (disk.getAddress() != null &&
                    (diskGroup.getIdentifier().contains(disk.getAddress()) ||
                    disk.getAddress().contains(diskGroup.getIdentifier()))) {
                  volume.setPartitions(diskPartitionMap.get(disk));
                  matchedDiskSet.add(disk);
                }
              }
          }
      }
    } 
    
    return matchedDiskSet;
  }

  @Override
  public void populateSmartData() {
    for (Volume volume : volumes) {
      if (volume.getDiskGroups() != null)
        for (DiskGroup diskGroup : volume.getDiskGroups()) {
          if (diskGroup.getDisks() != null)
            for (Disk disk : diskGroup.getDisks()) {
              smartInfo.runSmartctl(disk, diskToDriveId.get(disk));
            }
        }
    }
  }
  
  public static class LsiInstallStrategy extends InstallStrategy {
      
    @Override
    public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
      String[] command = {WindowsUtils.getPath("LSIUtil.exe").getAbsolutePath(), "0"};
      File file = new File(command[0]);
      if (!file.exists()) {
        return false;
      }
      
      String[] lines = Executor.execAndGetLines(command);
      
      for (String line : lines) {
        if (line.indexOf("0 MPT Port") == 0)
          return false;
      }
      return true;
    }
  }

}
