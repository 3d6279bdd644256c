/*
 * Discovers the cameras configured in a Lenel recorder on Windows by reading its LNR.xml
 * configuration, which is found through a registry value or a fallback data folder.
 * getDeviceDataFromDms opens and caches the parsed document on first use. It then reads storage
 * locations and retention and walks each Channel, creating or updating a Camera keyed by IP
 * address and attaching a Stream to it. The storage folder name it reads is kept in a field and
 * later used by calculateRetentionHistogramsPerCamera to build its path regex, so discovery must
 * run before the histogram pass.
 */
package com.elnoto.v2.discovery.vms.lenel.recorder;

import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.registry.RegistryInstallStrategy;
import com.elnoto.platform.application.installed.registry.RegistryKey;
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

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * [SERVICE_NAME] = LnrCapSvc
 * [XML_NAME] = LNR.xml
 * [REG_KEY_64] = SOFTWARE\\Wow6432Node\\Lenel\\Lnr
 * [REG_VALUE] = ConfigPath
 * <p>
 * Lenel Recorder
 * This lookup checks if the Lenel installarion exists, and has a service named LnrCapSvc
 *
 */
@IsInstalled(
        strategies = {
                @Strategy(
                        strategyClass = RegistryInstallStrategy.class,
                        keys = @RegistryKey(
                                // HKEY_LOCAL_MACHINE
                                root = -2147483646, key = LenelLnvrRecorder.REG_KEY_64, value = LenelLnvrRecorder.REG_VALUE
                        )
                ),

                @Strategy(
                        strategyClass = ServiceInstallStrategy.class,
                        services = {@Service(name = "LnrCapSvc"),}
                )
        }
)
@Windows
@VMS

@ApplicationScoped
@Default
public class LenelLnvrRecorder extends VmsClass {
	
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(LenelLnvrRecorder.class.getName());
    /*** String for the register path for Lenel ***/
    static final String REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Lenel\\Lnr"; // 64
    /*** String for adress of of LNR.XML location in registry ***/
    static final String REG_VALUE = "ConfigPath";
    /*** String for the register path for the Lenel version ***/
    protected static final String PRODUCT_VERSION_REG_KEY = "SOFTWARE\\Wow6432Node\\Lenel\\LNVSuite";

    // Passed as the third Stream constructor argument for every stream this class builds.
    private static final Integer IDEN_VER = 1;

    // Top-level children of the parsed config document; null until a parse succeeds, so a failed
    // parse is tried again on the next discovery call.
    private NodeList rootNode = null;

    // Static, so once a path is resolved it is shared by all instances and the search in
    // openDBFileIfNeeded is not run again; nothing in this class resets it.
    private static String xmlFileLocation = null;

    // Returned by getConnectionProcessNames.
    private final String[] cameraProcessNames = {"LnrCapSvcu.exe"};
    private final String[] serviceNames = {"LnrCapSvc", "LnrRetrSvc", "LnrRTPServer", "LpsSearchSvc"};
    // Subset of serviceNames passed as the critical services when the service list is built.
    private final String[] critServiceNames = {"LnrCapSvc"};

    // Set from the Storage/Folder element during discovery and stays null until then; the
    // retention regex in calculateRetentionHistogramsPerCamera starts with it.
    private String storageFolderName;
    
    // Appended to the configured application or ProgramData folder when the registry lookup for
    // the config path throws.
    private static final String LENEL_XML_FILEPATH_PREFIX = "\\Lenel\\LNVSuite\\"; // \ProgramData\ is full path to dir with Lenel subdir
    private static final String LENEL_XML_FILENAME = "LNR.xml"; // will be in the Lenel subdir
    
    private static final String agentVmsName = "Lenel";
    
    @Inject
    private RAConfigService raConfig;

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    private void openDBFileIfNeeded() {

        if (rootNode == null) {
        
            // The directory search runs only while no path is cached, so at most until the first
            // call that finds a file.
            if (xmlFileLocation == null) {
            	
            	String fileParentLocation = null;
            	// getConfigPath throws when the registry key or value is absent; the catch then
            	// falls back to the default folder.
            	try {
                    fileParentLocation = getConfigPath();
            	}
            	catch (Exception e) {
            		log.warn("File location unknown, let's try using default value");
            		fileParentLocation = raConfig.getWindowsApplicationOrProgramDataFolder() + LENEL_XML_FILEPATH_PREFIX;
            	}
            	log.info("getConfigPath: " + fileParentLocation);

                Set<File> foundXMLs = null;
                try {
                    // The search may return several LNR.xml files; with exactly one it is used
                    // directly.
                    foundXMLs = FileSystemUtils.findFilesInDirectory(fileParentLocation, LENEL_XML_FILENAME);
                    if (foundXMLs.size() == 1) {
                    	xmlFileLocation = foundXMLs.iterator().next().getAbsolutePath();
                    }
                    else {
                		// With several files the youngest, i.e. smallest age in seconds, wins:
                		// ages 3600 and 60 select the second file. An empty set leaves the path
                		// null, so the next call searches again.
                		long youngestFileAge = Long.MAX_VALUE;
                    	for (File xmlFile : foundXMLs) {
                    		String filePath = xmlFile.getAbsolutePath();
                    		long fileModifiedDate = FileSystemUtils.GetFileAgeSeconds(filePath);
                    		if (youngestFileAge > fileModifiedDate) {
                    			youngestFileAge = fileModifiedDate;
                        		xmlFileLocation = filePath;
                    		}
                    	}
                    }
                }
                catch (Exception e) {
                    log.error("", e);
                }

            }
            
            if (xmlFileLocation != null) {
            
                log.info("File " + xmlFileLocation + " exists? " + FileSystemUtils.FileExists(xmlFileLocation));
        		
            	try  {
    	            DOMParser parser = new DOMParser();
    	            // do not resolve external entities or DTDs
    	            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	            // Together with the line above and below, these features keep the parser from
    	            // loading external entities and DTDs, so only the local file's content is
    	            // read.
    	            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	            parser.parse(xmlFileLocation);
    	            Document doc = parser.getDocument();
    	            // Merges adjacent text nodes so each element's value is read as one text node.
    	            doc.getDocumentElement().normalize();
    	            // Keeps the Document's children, which the discovery walk searches for the LNR
    	            // root element.
    	            rootNode = doc.getChildNodes();
    	        } 
            	catch (Exception e) {
    	            log.error("Exception in openDbFile", e);
    	            log.error("", e);
    	        }
            
            }
        }
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
        // Any exception in the walk below is caught at the end; the map is then returned with the
        // cameras added before the failure.
        try {
            openDBFileIfNeeded();

            // Channels come from LNR/Channels/Channel and storage roots from
            // LNR/Recorder/Settings/Storage/LocationGroup/Loc.
            Node LNRNode = XmlUtils.getNode("LNR", rootNode);
            Node ChannelsNode = XmlUtils.getNode("Channels", LNRNode.getChildNodes());
            List<Node> channelList = XmlUtils.getListOfNode("Channel", ChannelsNode.getChildNodes());
            Node RecorderNode = XmlUtils.getNode("Recorder", LNRNode.getChildNodes());
            Node SettingsNode = XmlUtils.getNode("Settings", RecorderNode.getChildNodes());
            Node StorageNode = XmlUtils.getNode("Storage", SettingsNode.getChildNodes());
            Node LocationGroupNode = XmlUtils.getNode("LocationGroup", StorageNode.getChildNodes());
            List<Node> LocNodes = XmlUtils.getListOfNode("Loc", LocationGroupNode.getChildNodes());
            // Folder is the storage subfolder joined to each Loc root to form the recording
            // folders.
            storageFolderName = XmlUtils.getNodeValue("Folder", StorageNode.getChildNodes());
            log.info("Storage Folder Name:" + storageFolderName, false);
            log.info("Regex: " + storageFolderName + endOfLenelRegex);
            String retentionHours = XmlUtils.getNodeValue("AutoDeleteDuration", StorageNode.getChildNodes());

            ////////////////////////////////////////////////
            ///// get full recording pathway list
            ////////////////////////////////////////////////
            
            Long vmsRetentionGoalDays = null;
            try {
                // AutoDeleteDuration is read as hours and divided down to whole days: 720 gives
                // 30, while 23 gives 0, which becomes -1. A missing or non-numeric value also
                // gives -1, used here as "unknown".
                vmsRetentionGoalDays = Long.parseLong(retentionHours) / 24L;
                if (vmsRetentionGoalDays.longValue() == 0) {
                    vmsRetentionGoalDays = -1L;
                }
            } catch (NumberFormatException e) {
                vmsRetentionGoalDays = -1L;
            }

            //declaring recordingFolderList for later use
            Set<String> recordingFolderList = new HashSet<>();
            // Each Loc root joined with the storage folder, e.g. "D:" plus separator plus "Video";
            // the set drops duplicate roots.
            for (Node locNode : LocNodes) {
                String recFolderPath = "";
                String locValue = XmlUtils.getNodeValue(locNode);
                recFolderPath = locValue + FileSystemUtils.getFS() + storageFolderName;
                recordingFolderList.add(recFolderPath);
            }
            
            ////////////////////////////////////////////////
            ///// iterate through all channel pathways
            ////////////////////////////////////////////////
            for (Node channel : channelList) {
                Set<String> fullRecordingPathList = new HashSet<>();
                Integer channelId = null;
                try {
                    // A missing or non-numeric ID attribute leaves channelId null; recording paths
                    // then end in "null" and the stream number is null.
                    channelId = Integer.parseInt(XmlUtils.getNodeAttr("ID", channel));
                } catch (NumberFormatException e) {
                }
                String streamName = XmlUtils.getNodeValue("Name", channel.getChildNodes());

                if (streamName == null) {
                    streamName = "UNNAMED";
                }

                Node VideoSourceNode = XmlUtils.getNode("VideoSource", channel.getChildNodes());
                // A channel without a VideoSource has no camera address; it alone is skipped.
                if (VideoSourceNode == null) {
                    continue;
                }
                String ipAddr = XmlUtils.getNodeValue("Address", VideoSourceNode.getChildNodes());
                String remotePort = XmlUtils.getNodeValue("Port", VideoSourceNode.getChildNodes());
                //hardware id as well as manufacturer
                String hardwareId = XmlUtils.getNodeValue("SourceType", VideoSourceNode.getChildNodes());
                String preFramerate = XmlUtils.getNodeValue("Framerate", VideoSourceNode.getChildNodes());
                // Model and hardwareId read the same SourceType element; the manufacturer is its
                // first word, so "Axis P3364" gives manufacturer "Axis" and model "Axis P3364",
                // while a single word leaves the manufacturer null.
                String model = XmlUtils.getNodeValue("SourceType", VideoSourceNode.getChildNodes());
                String inputNum = XmlUtils.getNodeValue("InputNum", VideoSourceNode.getChildNodes());
                
                String manufacturer = null;
                if (hardwareId != null && hardwareId.contains(" ")) {
                    try {
                        manufacturer = hardwareId.split(" ")[0];
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                
                Node ResolutionNode = XmlUtils.getNode("Resolution", VideoSourceNode.getChildNodes());
                // Without a Resolution element the stream's resolution stays unknown (null).
                String width = ResolutionNode == null ? null : XmlUtils.getNodeValue("Width", ResolutionNode.getChildNodes());
                String height = ResolutionNode == null ? null : XmlUtils.getNodeValue("Height", ResolutionNode.getChildNodes());
                String resolution = ResolutionNode == null ? null : width + "x" + height;
                Double framerate = null;
                try {
                    // Framerate is taken as a frame interval in milliseconds: a value of 40 gives
                    // 1000 / 40 = 25.0 fps. A missing or non-numeric value leaves the fps null.
                    framerate = 1000.0 / Double.valueOf(preFramerate);
                } catch (NullPointerException | NumberFormatException e) {
                    // nothing
                }

                //get paused status
                String paused = XmlUtils.getNodeValue("Paused", channel.getChildNodes());
                // Paused containing "1" marks the stream disabled in the VMS; with no Paused
                // element the state stays null, i.e. unknown.
                Boolean vmsEnabled = null;
                if (paused != null) {
                    vmsEnabled = !paused.contains("1");
                }

                String tempDebug = "empty sadness";

                //foreach folder location in retrievedfolderslist (which will be all the (top location) + storaged folder)
                for (String folderPath : recordingFolderList) {
                    // Every recording folder plus the channel id becomes a recorder path for the
                    // stream. Only the probe result for the last folder the set yields remains in
                    // tempDebug, which is attached as debug text.
                    fullRecordingPathList.add(folderPath + FileSystemUtils.getFS() + channelId);
                    tempDebug = huntForFileDeep(folderPath + FileSystemUtils.getFS() + channelId);
                }

                Camera camera = null;

                InetAddress ipAddress;
                try {
                    // A channel whose address cannot be turned into an InetAddress is skipped with
                    // no camera or stream.
                    ipAddress = InetAddressUtils.forString(ipAddr);
                } catch (UnknownHostException e) {
                    log.error("Could not get address for " + ipAddr);
                    continue;
                }

                // get the camera
                if (ipToCameraMap.containsKey(ipAddress)) // if entry in map exists
                {
                    camera = ipToCameraMap.get(ipAddress);
                } else {
                    camera = new Camera(ipAddress);  // create from agent
                    ipToCameraMap.put(ipAddress, camera);
                }
                
                camera.setModel(model);
                camera.setManufacturer(manufacturer);
                try {
                    // A missing or non-numeric Port is ignored, and the camera keeps its existing
                    // ports.
                    camera.addConfiguredPort(Integer.valueOf(remotePort));
                } catch (NullPointerException | NumberFormatException e) {
                    // nothing
                }
                Integer inputNumber = null;
                try {
                    inputNumber = new Integer(inputNum);
                } catch (NullPointerException | NumberFormatException e) {
                    // nothing
                }
                
                // The setters below act on whichever stream getOrAddStream returns for this input
                // number, VMS name and identifier version.
                Stream stream = camera.getOrAddStream(new Stream(inputNumber, getDmsNameFromAgent(), IDEN_VER));
                // The channel id as text is what the retention regex captures from file paths,
                // linking recorded files back to this stream.
                stream.addRetentionMatchField(channelId + "");
                stream.setStreamNumber(channelId);
                stream.setInputNumber(inputNumber);
                stream.setEnabledInVms(vmsEnabled);
                stream.setRecorderPaths(fullRecordingPathList);
                stream.setRetentionDayGoal(vmsRetentionGoalDays);
                stream.setFps(framerate);
                stream.setName(streamName);
                stream.setVmsName(getDmsNameFromAgent());
                stream.setFromVms(true);
                stream.setResolution(resolution);
                stream.addStreamSecretDebug("Temp Debug: " + tempDebug);
                stream.addRefIdentifier(getDmsRef());
            }

        } catch (Exception e) {
            log.error("Exception in parsing for cameras", e);
        }
        return ipToCameraMap;
    }

    // Descends from the channel folder into the first subdirectory not named "0" at each level, in
    // listFiles order. At the first level with none, it returns that level's first entry of any
    // kind, or the folder itself if it is empty. The result is given as a canonical path, or null
    // if that cannot be resolved. A path that is not a directory is returned as it is.
    private String huntForFileDeep(String filepath) {
        File f = new File(filepath);
        boolean directoryFound = false;
        while (f.isDirectory()) {
            directoryFound = false;
            // listFiles returns null if the path stops being a directory or cannot be read; it is
            // then taken as empty, and the folder itself is the result.
            for (File file : Objects.requireNonNullElse(f.listFiles(), new File[0])) {
                if (file.isDirectory()) {
                    // Folders named "0" are passed over during the descent, but can still be
                    // returned by the final pick below.
                    if (file.getName().equals("0")) {
                        continue;
                    } else
                    {
                        f = file;
                        directoryFound = true;
                        break;
                    }
                }
            }
            if (directoryFound) {
                continue;
            }

            // at this point, all subfolders are turned off. Look for a file
            for (File file : Objects.requireNonNullElse(f.listFiles(), new File[0])) {
                f = file;
                break;
            }

            // One pass without a deeper subdirectory ends the search.
            break;
        }

        try {
            return (f.getCanonicalPath());
        } catch (Exception e) {
            return (null);
        }
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem config = new DmsConfigItem();
        try {
            // If the version lookup throws, the product name below is never set, because it comes
            // after the lookup in the same try block.
            config.setProductVersion(getProductVersion());
            config.setProductName("Lenel LNVR");
        } catch (Exception e) {
            log.error("", e);
        }
        return config;
    }

    //retentions are based on the save location of individual channels in the software
    String videoFileType = ".lnr";

    @Override
    public void calculateRetentionHistogramsPerCamera(
            Map<InetAddress, Camera> ipToCameraMap) {
        // The regex is the storage folder name followed by endOfLenelRegex. With folder "Video", a
        // path "...Video\12\3\file.lnr" matches and group 1 gives channel "12".
        this.runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, storageFolderName + endOfLenelRegex, RetentionRunType.FILENAME_AND_PATH);
    }
    // As a regex this reads backslash, digits captured, backslash, digits, backslash: the channel
    // id and the subfolder below it.
    private static final String endOfLenelRegex = "\\\\(\\d+)\\\\\\d+\\\\";

    public String getConfigPath() throws Exception {
        // Reads ConfigPath under HKEY_LOCAL_MACHINE in the Wow6432Node key; it throws when the key
        // or value is absent, and callers handle that.
        return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, REG_VALUE);
    }

    /***
     *  Detect the Lenel version from the registy
     * @return version of the Lenel installation
     * @throws Exception
     */
    public String getProductVersion() throws Exception {
        // Reads the ProductVersion value under the LNVSuite key; a missing key or value throws,
        // which getDmsConfig catches.
        return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, PRODUCT_VERSION_REG_KEY, "ProductVersion");
    }

}
