/*
 * Discovers a GeoVision video management install and turns its configuration files into camera and
 * stream records. getDmsConfig reads the product version from an ini file found on any drive.
 * getDeviceDataFromDms joins several ini files under ProgramData with a JSON device list: channel
 * IP, MAC and location; which camera names are active; storage groups with their paths and
 * keep-days; and per-camera resolution and codec. Streams are tied across these files by the input
 * number taken from the location text. Retention histograms are delegated to the base class with a
 * GeoVision file-name pattern.
 */
package com.elnoto.v2.discovery.vms;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

/**
 * The installed check is delegated to ServiceInstallStrategy with these two service names, which
 * are a subset of serviceNames below.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {@Service(name = "GeoStartupAgent"),
        @Service(name = "GeoService")})
//Marker annotations
@Windows
@Default
@VMS

@ApplicationScoped
public class GeoVisionInfo extends VmsClass {

    private static final String agentVmsName = "GeoVision";
    // Passed together with agentVmsName to build each stream's identity, so getOrAddStream reuses
    // a stream with the same pair instead of adding a second one.
    private static final Integer IDEN_VER = 1;
    // All services reported by getDmsServices; critServiceNames marks the subset treated as
    // critical by the base class helper.
    private static final String[] serviceNames = {"GeoStartupAgent", "GeoService", "GVAccessDB",
            "GeoStartupAgentService"};
    private static final String[] critServiceNames = {"GeoStartupAgent"};
    // Both file names are searched under every prefix, but getDmsConfig reads only the first file
    // the returned set yields.
    private static final String versionInfoFile = "VersionInfo.ini";
    private static final String ccsInfoFile = "CCSInfo.ini";

    // Directory of IOModules.conf, a JSON document whose "devices" array supplies model name,
    // address and port per camera.
    private static final String cameraDataFilePath = "C:\\ProgramData\\Geovision\\Common\\IOModules\\";

    // Sections start with "[CH" and carry IP=, MAC= and Location= lines; parsed by
    // getChannelDataMap into a map keyed by IP.
    private static final String streamDataFilePath = "C:\\ProgramData\\Geovision\\IPMACMapping.ini";

    // Sections start with "[cam<n>]" and carry COMPTYPE=, CX=, CY= and FOURCC= lines; parsed by
    // getStreamData.
    private static final String streamInfoFilePath = "C:\\ProgramData\\Geovision\\Common\\GeoRepair.ini";

    // Holds "GroupG-PathN=" and "GroupG-KeepDay=" lines plus "[CameraN]" sections with a StgIndex=
    // line naming each camera's storage group.
    private static final String recordingPathDataFilePath = "C:\\ProgramData\\Geovision\\GvStorageMan.ini";

    // Holds per-camera sections with CameraName= and bVActivate= lines; parsed by
    // getCameraOnlineMap to decide which channels are online.
    private static final String cameraOnlineDataFilePath = "C:\\ProgramData\\Geovision\\Common\\IPCameraSetting.ini";

    private static final String cameraConfFile = "IOModules.conf";

    // Cheap substring test run before versionPattern, so the regex only runs on lines that can
    // hold a version.
    private static final String keyword = "Version=";
    private static final String videoFileType = ".Avi";

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(GeoVisionInfo.class.getName());

    // Returned as-is by getConnectionProcessNames; the array is shared, not copied.
    private final String[] cameraProcessNames = {"IPCamDLLEXE.exe", "GVStorageMan.exe" , "GVAccessDB.exe"};

    // Paths that prefix the config file
    private final String[] prefixes =
            {"GV-VMS", "Program Files (x86)\\GV-VMS", "Program Files\\GV-VMS"};

    // Regular expression to find the Camera in the videoPath
    private static final String geoVisionRegex = "Cam0?([0-9]*)";

    // Captures everything after "Version=V" to the end of the line, so "Version=V1.2.3" yields
    // "1.2.3"; find() also accepts text before the key.
    private static final String regex = "Version=V(.*)";
    private static final Pattern versionPattern = Pattern.compile(regex);

    // Group and path numbers are single digits: "Group1-Path2=D:\Rec" gives group "1" and path
    // "D:\Rec", while "Group10-Path1=..." does not match.
    private static final Pattern regex_path = Pattern.compile("Group(\\d)-Path(\\d)=(.+)");
    // Same single-digit rule as regex_path: "Group1-KeepDay=30" gives group "1" and value "30".
    private static final Pattern regex_keepday = Pattern.compile("Group(\\d)-KeepDay=(.+)");

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    // The version stays null, and the config carries only the product name, when no file is found,
    // no line matches or reading fails. When several lines match, the last one wins.
    @Override
    public DmsConfigItem getDmsConfig() {
        String[] filenames = {versionInfoFile, ccsInfoFile};
        DmsConfigItem config = new DmsConfigItem();
        config.setProductName("GeoVision");
        String version = null;
        Set<File> files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);

        if (files.isEmpty()) {
            log.error("Unable to find config files");
        } else {
            log.info("file: " + files.iterator().next().getName());

            if (files.size() > 1) {
                log.warn("Multiple config files found, Files: " + files.size());
            }

            String filePath = files.iterator().next().getAbsolutePath();
            try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {
                    if (sCurrentLine.contains(keyword)) {
                        Matcher matcher = versionPattern.matcher(sCurrentLine);
                        if (matcher.find()) {
                            log.info("Version: " + matcher);
                            version = matcher.group(1);
                        }
                    }
                }
            } catch (IOException e) {
                log.error("error in reading the dvsinfo file" + e);
            }
        }
        config.setProductVersion(version);
        return config;
    }

    // Fills and returns the same map it is given, adding a Camera for each online channel that has
    // no entry yet and updating cameras that already exist. Storage data is read first, so each
    // stream can look up its group, paths and keep-day by input number.
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToDeviceMap) {
        HashMap<String, Set<String>> groupToRecordingPathMap = new HashMap<>();

        HashMap<String, String> groupToDayGoalMap = new HashMap<>();

        // Read once before the channel loop; the JSON is parsed only when this text is non-empty.
        String configStr = FileSystemUtils.ReadTextFile(cameraDataFilePath + cameraConfFile);
        HashMap<String, ChannelData> map = getChannelDataMap();

        List<StreamData> streamDataList = getStreamData();

        HashMap<Integer, String> cameraToGroupMap = new HashMap<>();

        // Pulls the first run of digits from a location name, so "Camera03" gives "03", which
        // parses to input number 3.
        Pattern digitRegex = Pattern.compile("\\d+");
        try (BufferedReader br = new BufferedReader(new FileReader(recordingPathDataFilePath))) {
            String line;
            // Camera and group carry over from line to line. After both are set, every later line
            // writes the current pair again, so the last StgIndex read while a camera's section is
            // current decides its group.
            Integer camera = null;
            String group = null;

            //Read out the data
            while ((line = br.readLine()) != null) {
                Matcher matcher_path = regex_path.matcher(line);
                Matcher matcher_keepday = regex_keepday.matcher(line);

                if (matcher_path.find()) {
                    // The map is keyed by group number, and every "GroupG-PathN" line adds its
                    // path to that group's set, so a group with several paths keeps them all.
                    groupToRecordingPathMap.computeIfAbsent(matcher_path.group(1), k -> new HashSet<>()).add(matcher_path.group(3));
                } else if (matcher_keepday.find()) {
                    groupToDayGoalMap.put(matcher_keepday.group(1), matcher_keepday.group(2));
                } else if (line.startsWith("[Camera")) {
                    // "[Camera5]" becomes 5. The number is kept as an Integer so it can be
                    // compared with stream.getInputNumber().
                    camera = Integer.parseInt(line.replace("[Camera", "").replace("]", "").trim());
                } else if (line.startsWith("StgIndex")) {
                    // Kept as text, for example "2", because the group maps built from the Group
                    // lines are keyed by the same digit strings.
                    group = line.replace("StgIndex=", "");
                }
                if (camera != null && group != null) {
                    cameraToGroupMap.put(camera, group);
                }
            }
        } catch (IOException e) {
            // On a read failure the three maps keep whatever was parsed before the error, and the
            // loop below still runs with them.
            log.warn("Error opening the recording path data file", e);
        }
        log.info("cameraToGroupMap size:" + cameraToGroupMap.size());
        log.info("groupToRecordingPathMap size:" + groupToRecordingPathMap.size());
        log.info("groupToDayGoalMap size:" + groupToDayGoalMap.size());

        // Only the keys are used below; a channel counts as online when its Location equals an
        // active CameraName.
        HashMap<String, Integer> cameraToOnlineFlagMap = getCameraOnlineMap();

        for (Map.Entry<String, ChannelData> entry : map.entrySet()) {
            Camera camera = null;
            InetAddress ipAddress = null;
            ChannelData channelData = map.get(entry.getKey());
            String streamName = channelData.location;

            //add only if its ONLINE
            if (cameraToOnlineFlagMap.containsKey(streamName)) {
                try {
                    // The map key is the IP text from IPMACMapping.ini.
                    ipAddress = InetAddressUtils.forString(entry.getKey());
                } catch (UnknownHostException e) {
                    log.warn("Could not get ipAddress for " + entry.getKey());
                }
                // An existing camera is reused, so data gathered earlier for the same address is
                // merged rather than replaced.
                if (ipToDeviceMap.containsKey(ipAddress)) {
                    camera = ipToDeviceMap.get(ipAddress);
                } else {
                    camera = new Camera(ipAddress);
                    ipToDeviceMap.put(ipAddress, camera);
                }
                camera.setMacAddr(channelData.mac);
                Stream stream = camera.getOrAddStream(new Stream(agentVmsName, IDEN_VER));
                Matcher matcher = digitRegex.matcher(streamName);
                if (matcher.find()) {
                    //Check whether there is an Integer in the stream info?
                    stream.setInputNumber(Integer.parseInt(matcher.group()));
                } else {
                    log.error("Unable to find a digit match for stream input number");
                }
                // The match field is the lower-cased location with "camera" removed, so "Camera03"
                // becomes "03" and "Camera 3" becomes " 3", with the space kept.
                HashSet<String> retentionMatchField = new HashSet<>();
                retentionMatchField.add(streamName.toLowerCase().replace("camera", ""));
                log.debug("retentionMatchField: " + retentionMatchField);

                stream.setName(streamName);
                stream.setRetentionMatchFields(agentVmsName, retentionMatchField);
                stream.setFromVms(true);
                stream.addRefIdentifier(getDmsRef());

                // Links the stream to a storage group by matching its input number to the N of a
                // "[CameraN]" section; the group stays null when none matches.
                String group = null;
                for (Map.Entry<Integer, String> e : cameraToGroupMap.entrySet()) {
                    log.info("Camera no: " + e.getKey() + " -- Input No is: " + stream.getInputNumber());
                    if (e.getKey().equals(stream.getInputNumber())) {
                        group = e.getValue();
                        break;
                    }
                }
                log.info("Group: " + group);

                // Collects every path of the matched group; with a null group nothing matches and
                // the stream gets an empty set.
                HashSet<String> recordingPathSet = new HashSet<>();
                for (Map.Entry<String, Set<String>> e : groupToRecordingPathMap.entrySet()) {
                    if (e.getKey().equals(group)) {
                        recordingPathSet.addAll(e.getValue());
                    }
                }
                log.info("Recording Path: " + recordingPathSet);
                stream.setRecorderPaths(recordingPathSet);

                String retentionDayGoal = null;
                for (Map.Entry<String, String> e : groupToDayGoalMap.entrySet()) {
                    if (e.getKey().equals(group)) {
                        retentionDayGoal = e.getValue();
                        break;
                    }
                }
                log.info("Retention Day Goal: " + retentionDayGoal);
                // Keep-day text such as "30" becomes 30. A non-numeric value would throw
                // NumberFormatException, which is not caught here.
                if (retentionDayGoal != null) {
                    stream.setRetentionDayGoal(Long.parseLong(retentionDayGoal));
                } else {
                    log.debug("Retention Goal is null");
                }

                // No break: getStreamData adds one entry per line of a section, so the last entry
                // with this index decides the resolution and codec, for example CX=1920 and
                // CY=1080 giving "1920x1080".
                for (StreamData data : streamDataList) {
                    log.info("Index No: " + data.getIndex() + " -- Input No is: " + stream.getInputNumber());
                    if (data.getIndex().equals(stream.getInputNumber())) {
                        stream.setResolution(data.getResolutionx() + "x" + data.getResolutiony());
                        stream.setCodec(data.getCodec());
                    }
                }
            }

            // Runs inside the channel loop whether or not the channel was online, and sets model
            // and port only on cameras already present in ipToDeviceMap.
            if (!configStr.isEmpty()) {
                JsonObject jsonObject = new JsonParser().parse(configStr).getAsJsonObject();
                JsonArray devices = jsonObject.get("devices").getAsJsonArray();

                Type listType = new TypeToken<ArrayList<DeviceDto>>() {
                }.getType();
                ArrayList<DeviceDto> list = new Gson()
                        .fromJson(devices.toString(), listType);
                for (DeviceDto dto : list) {
                    Camera cam = null;
                    String ipAddr = dto.getAddress();
                    InetAddress ip;

                    try {
                        ip = InetAddressUtils.forString(ipAddr);
                        log.info("Setting model/port for camera:" + ipAddr);
                        if (ipToDeviceMap.containsKey(ip)) {
                            cam = ipToDeviceMap.get(ip);
                            cam.setModel(dto.getName());
                            // The port arrives as a string in the JSON and is parsed to an int; a
                            // non-numeric port throws NumberFormatException.
                            cam.setPort(Integer.parseInt(dto.getPort()));
                        }
                    } catch (UnknownHostException e) {
                        log.warn("Could not get ipAddress for " + ipAddr);
                    }
                }
            }
        }
        log.info("ipToDeviceMap:" + ipToDeviceMap);
        return ipToDeviceMap;
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws
            UnsupportedOperationException {

        // Video files ending in ".Avi" are grouped by the camera number from geoVisionRegex:
        // "Cam03" yields "3" and "Cam12" yields "12". FILEPATH_ONLY is passed, so the number comes
        // from the file path.
        runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType,
                geoVisionRegex,
                VmsClass.RetentionRunType.FILEPATH_ONLY);
    }

    // Builds the IP to channel map from IPMACMapping.ini. No value is cleared between sections,
    // and once any Location line has been read, every later line writes an entry from the current
    // channel, IP, MAC and location. The last write for each IP therefore holds the values seen
    // last. The map is empty if the file cannot be read.
    private HashMap<String, ChannelData> getChannelDataMap() {
        HashMap<String, ChannelData> map = new HashMap<>();

        try (BufferedReader br = new BufferedReader(new FileReader(streamDataFilePath))) {
            String line;
            String channel = null;
            String ip = null;
            String mac = null;
            String location = null;

            while ((line = br.readLine()) != null) {
                if (line.startsWith("[CH")) {
                    // "[CH1]" becomes "CH1".
                    channel = line.replace("[", "").replace("]", "");
                } else if (line.startsWith("IP")) {
                    ip = line.replace("IP=", "");
                } else if (line.startsWith("MAC")) {
                    mac = line.replace("MAC=", "");
                } else if (line.startsWith("Loc")) {
                    location = line.replace("Location=", "");
                }
                if (location != null) {
                    ChannelData channelData = new ChannelData();
                    channelData.setName(channel);
                    channelData.setLocation(location);
                    channelData.setMac(mac);
                    channelData.setIpAddr(ip);

                    map.put(ip, channelData);
                }
            }
        } catch (IOException e) {
            log.warn("Error opening the stream data file", e);
        }
        return map;
    }

    // Reads GeoRepair.ini into a list of snapshots. After the first "[cam" header, every line adds
    // a new StreamData with the values current at that line. Values are never cleared, so a field
    // missing from a section keeps the previous section's value. The list is empty if the file
    // cannot be read.
    private List<StreamData> getStreamData() {
        List<StreamData> streamDataList = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(streamInfoFilePath))) {
            String line;
            String index = null;
            String compression = null;
            String resolutionx = null;
            String resolutiony = null;
            String codec = null;

            while ((line = br.readLine()) != null) {
                if (line.startsWith("[cam")) {
                    // "[cam2]" gives "2", which is parsed to 2 below; a non-numeric header makes
                    // parseInt throw.
                    index = line.replace("[cam", "").replace("]", "");
                } else if (line.startsWith("COMP")) {
                    compression = line.replace("COMPTYPE=", "");
                } else if (line.startsWith("CX")) {
                    resolutionx = line.replace("CX=", "");
                } else if (line.startsWith("CY")) {
                    resolutiony = line.replace("CY=", "");
                } else if (line.startsWith("FOUR")) {
                    codec = line.replace("FOURCC=", "");
                }
                if (index != null) {
                    StreamData streamData = new StreamData();
                    streamData.setIndex(Integer.parseInt(index));
                    streamData.setCompression(compression);
                    streamData.setResolutionx(resolutionx);
                    streamData.setResolutiony(resolutiony);
                    // Only the three listed FOURCC values are turned into codec names; any other
                    // value leaves the codec null.
                    if (codec != null) {
                        switch (codec) {
                            case "1196444231":
                                streamData.setCodec("MGPEG");
                                break;
                            case "1129726279":
                                streamData.setCodec("H264");
                                break;
                            case "1128613959":
                                streamData.setCodec("H265");
                                break;
                            default:
                                break;
                        }
                    }

                    streamDataList.add(streamData);
                }
            }
        } catch (IOException e) {
            log.warn("Error opening the stream data file", e);
        }
        return streamDataList;
    }

    // Returns the names of cameras whose bVActivate is 1, each mapped to 1. The flag and name are
    // reset at each section header. The map is empty if the file cannot be read.
    private HashMap<String, Integer> getCameraOnlineMap() {
        HashMap<String, Integer> cameraToOnlineFlagMap = new HashMap<>();

        try (BufferedReader br = new BufferedReader(new FileReader(cameraOnlineDataFilePath))) {
            String line;
            Integer bVActivate = null;
            String cameraName = null;

            //Read out the data
            while ((line = br.readLine()) != null) {

                // A section header starts the next camera, whose flag and name are not known yet.
                if (line.startsWith("[")) {
                    bVActivate = null;
                    cameraName = null;
                }

                if (line.startsWith("bVActivate")) {
                    // Surrounding spaces are trimmed before parsing; a non-numeric flag makes
                    // parseInt throw NumberFormatException.
                    bVActivate = Integer.parseInt(line.replace("bVActivate=", "").trim());
                }

                if (line.startsWith("CameraName")) {
                    cameraName = line.replace("CameraName=", "").trim();
                }
                // The flag and the name keep their values across the lines of one section. After a
                // flag of 1 is read, every following line of the section writes the current name
                // again. That name can be null if the section has shown no CameraName line yet.
                if (bVActivate != null && bVActivate == 1) {
                    cameraToOnlineFlagMap.put(cameraName, bVActivate);
                }
            }
        } catch (IOException e) {
            log.warn("Error opening the camera online path data file", e);
        }
        return cameraToOnlineFlagMap;
    }

    // One IPMACMapping.ini section as read by getChannelDataMap; location doubles as the stream
    // name and the online lookup key.
    private class ChannelData {
        String name;
        String ipAddr;
        String mac;
        String location;

        private void setName(String name) {
            this.name = name;
        }

        private void setIpAddr(String ipAddr) {
            this.ipAddr = ipAddr;
        }

        private void setMac(String mac) {
            this.mac = mac;
        }

        private void setLocation(String location) {
            this.location = location;
        }

    }

    // One GeoRepair.ini snapshot. The resolution parts stay strings and are only joined with "x"
    // by the caller, and the codec is null unless the FOURCC value was recognised.
    private class StreamData {
        Integer index;
        String compression;
        String resolutionx;
        String resolutiony;
        String codec;

        private Integer getIndex() {
            return index;
        }

        private void setIndex(Integer index) {
            this.index = index;
        }

        private String getCompression() {
            return compression;
        }

        private void setCompression(String compression) {
            this.compression = compression;
        }

        private String getResolutionx() {
            return resolutionx;
        }

        private void setResolutionx(String resolutionx) {
            this.resolutionx = resolutionx;
        }

        private String getResolutiony() {
            return resolutiony;
        }

        private void setResolutiony(String resolutiony) {
            this.resolutiony = resolutiony;
        }

        private String getCodec() {
            return codec;
        }

        private void setCodec(String codec) {
            this.codec = codec;
        }
    }

    // One element of the "devices" array in IOModules.conf, filled by Gson from the JSON keys
    // name, address and port; the port stays text until the caller parses it.
    private class DeviceDto {
        String name;
        String address;
        String port;

        private String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }

        private String getAddress() {
            return address;
        }

        private void setAddress(String address) {
            this.address = address;
        }

        private String getPort() {
            return port;
        }

        private void setPort(String port) {
            this.port = port;
        }
    }


}
