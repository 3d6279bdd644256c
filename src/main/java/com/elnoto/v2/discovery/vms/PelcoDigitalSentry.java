package com.elnoto.v2.discovery.vms;

import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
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

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, 
		services = { 
		@Service(name = "DSVideoServer"),
		@Service(name = "DSStorageService"),
		@Service(name = "DSVSSUtility") })
@Windows 
@Default 
@VMS
@ApplicationScoped
public class PelcoDigitalSentry extends VmsClass {
	private static Logger log = Logger.getLogger(PelcoDigitalSentry.class.getName());
	
	private static final Integer IDEN_VER = 1;
	private static final String agentVmsName = "PelcoDigitalSentry";
	
	@Inject private RAConfigService configService;
	
	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}
	
	// These match the services listed in @IsInstalled; only DSVideoServer is treated as critical.
	private final String serviceNames[] = {"DSVideoServer", "DSStorageService", "DSVSSUtility"};
	
	private final String critServiceNames[] = {"DSVideoServer"};
	
	private final String cameraProcessNames[] = {"DSVideoServer.exe"};
	
	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
	
	/**
	 * Attempts to establish a basic connection to the Pelco Digital Sentry product via Microsoft SQL Server
	 * @return Basic JDBC connection to Pelco, or null if both login attempts failed
	 */
	private Connection getPelcoDSSqlConnection()
	{
		//Load driver class
		log.debug("<<<<Load jdbc driver class>>>>");
		try {
			// A missing driver is only logged; the connect attempts below then fail and the method
			// returns null.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException ex) {
			log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
			log.error("", ex);
		}
		
		//Establish connection
		Connection conn = null;
		
		//Connection string is utilizing a trusted domain account
		String url = "jdbc:jtds:sqlserver://localhost//DigitalSENTRY;instance=DS_MSSQLSERVER;integratedSecurity=sspi";
		
		// Integrated Windows authentication is tried first. Only its failure falls through to the
		// configured SQL Server login.
		try {
			//First, let's try using the JTDS library with integrated sspi
			conn = DriverManager.getConnection(url);
			
		} catch(SQLException sspiEx) {
			
			log.debug("<<<<Exception Logging in with default SSPI>>>> " + sspiEx.getMessage());
			//If that failed, try logging in via the SQL Server username and password
			try {
				// Credentials come from the config service in plain form, as the driver needs
				// them.
				conn = DriverManager.getConnection(url, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
			} catch(SQLException loginEx) {
				log.debug("<<<<Exception Logging in with provided login>>>> " + loginEx.getMessage());
			}
		}
		
		//Log information about our connection success or failure
		if(conn == null)
			log.debug("Error logging into SQL");
		else
			log.debug("Successfully logged into SQL server");
		
		return conn;
	}
	
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		
		Connection conn = getPelcoDSSqlConnection();
		// When neither login works, the map comes back unchanged and no file lookup runs.
		if(conn == null) {
			log.debug("getVmsCameraData Error logging into SQL");
			return ipToCameraMap;
		}
		
		//Using the connection, run the queries and store the data in the camera map; both are closed at the end
		try (conn; Statement stmt = conn.createStatement()) {
			String storageLocation = null;
			// Only drives flagged ReservedForStorage become recorder paths, and every stream gets
			// the same set.
			ResultSet rs_drive = stmt.executeQuery("SELECT Drive, ReservedForStorage FROM StorageLocations");
			Set<String> recorderPaths = new HashSet<>();
			while (rs_drive.next()) {
				if(rs_drive.getBoolean("ReservedForStorage")) {
					recorderPaths.add(rs_drive.getString("Drive"));
				}
			}
			rs_drive.close();
			
			Long retentionDaysWarning = null;
			// A failure here leaves the warning days null, and camera discovery still goes on.
			try{
				//So far we have only one value and its via the subkey
				ResultSet rs_retention = stmt.executeQuery("Select DISTINCT (HoursToKeep/24) as DaysToKeep, Subkey, Description from RecordRule JOIN ConfigurationParameters ON RecordRule.HoursToKeep LIKE ConfigurationParameters.Value WHERE Value<>'0' AND Value <> '-1' AND Subkey='StorageWarningHours'");
				while(rs_retention.next()) {
					// If several rows come back, the last one read wins.
					retentionDaysWarning = rs_retention.getLong("DaysToKeep");
				}
			} catch(Exception e) {
				//This might not be vital
			}
			
			//Build the query
			String query = "SELECT \n" +
					"CASE WHEN NormalFileRetensionDays = '-1'\n" +
					"THEN '-1'\n" +
					"ELSE (NormalFileRetensionDays/24)\n" +
					"END AS NormalFileRetensionDays,\n" +
					"IPCameras.CameraID, InputNumber, IPAddress, Width, Height, MaxFrameRate/60 as FPS, MotionDetectionDoneInCamera, StreamNumber, CompressionType.Description " +
					"as 'CompressionDescription', IpCameraDescription.Description as 'CamDescription', CameraAssignment.DisplayText " +
					"as 'CamName', PTZCamera, Disabled " +
					"FROM IPCameras " +
					"LEFT JOIN CompressionType " +
						"ON CompressionType.CompressionTypeID = IPCameras.CompressionTypeId " +
					"LEFT JOIN IPCameraDescription " +
					 "ON IPCameraDescription.ID = IPCameras.IPType " +
					"LEFT JOIN CameraAssignment " +
					 "ON CameraAssignment.CameraID = IPCameras.CameraID";
			
			ResultSet rs_hw = stmt.executeQuery(query);
			while(rs_hw.next()) {
				String ipAddr = null;         // IPAddress
				String streamName = null;
				String vmsCamId = null;
				String recorderPath = null;
				Double fps = null;
				String resolution = null;
				String description = null;
				Boolean motionDetectInCam = null;
				Boolean isPtz = null;
				String compressionType = null;
				Boolean vmsEnabled = null;
				Long retentionDayGoal = null;
				Integer inputNum = null;
				Integer streamNum = null;
					
				//DB does not store logicalpath
				recorderPath = storageLocation;
				
				vmsCamId = rs_hw.getString("CameraID");
				
				try {
					// A null IPAddress throws here and is caught, which leaves ipAddr null for the
					// lookup below.
					ipAddr = rs_hw.getString("IPAddress").trim();
				} catch (Exception e) {
					log.error("PelcoDigitalSentry Error - IPAddress failed to trim: " + ipAddr);
				} 
				
				// resolution string concatenation 
				resolution = rs_hw.getString("Width") + "x" + rs_hw.getString("Height");
				
				// FPS is MaxFrameRate divided by 60 in the query, for example 1800 gives 30.0.
				fps = rs_hw.getDouble("FPS");
				
				motionDetectInCam = rs_hw.getBoolean("MotionDetectionDoneInCamera");
				compressionType = rs_hw.getString("CompressionDescription");
				
				description = rs_hw.getString("CamDescription");
				streamName = rs_hw.getString("CamName");

				isPtz = rs_hw.getBoolean("PTZCamera");
				// The database stores Disabled, so it is inverted to get the enabled flag.
				vmsEnabled = !rs_hw.getBoolean("Disabled");
				
				inputNum = rs_hw.getInt("InputNumber");
				streamNum = rs_hw.getInt("StreamNumber");
										
				Long tempRetentionDayGoal = null;
				try{
					//A negative retention falls back to the storage warning days
					tempRetentionDayGoal = rs_hw.getLong("NormalFileRetensionDays");
					// The query returns '-1' unchanged for "no retention", while other values are
					// divided by 24. A negative value takes the storage warning days, which may be
					// null. For example, 168 hours gives 7 days.
					if(tempRetentionDayGoal < 0)
						retentionDayGoal = retentionDaysWarning;
					else
						retentionDayGoal = tempRetentionDayGoal;
				}catch (Exception e) {
					//Something happened retrieving/calculating the retention day goal
					//All it needs to do is do nothing
				}
				
				Camera camera = null;
				InetAddress ipAddress = null;
				
				//Pelco doesn't report instance name, so we're falling back onto ip
				try {
					ipAddress = InetAddressUtils.forString(ipAddr);
				} catch (UnknownHostException e) {
					log.warn("Could not get ipAddress for " + ipAddr);
				}
				// A failed address parse leaves ipAddress null, so every such row falls under the
				// same null key and shares one Camera.
				if(ipToCameraMap.containsKey(ipAddress)) {
					camera = ipToCameraMap.get(ipAddress);
				}
				else {
					camera = new Camera(ipAddress);
					ipToCameraMap.put(ipAddress, camera);
				}
				
				/////////////////////////////////////////////////////////////////////////////////////////////////////////
				//CAMERA FIELD UPDATES
				/////////////////////////////////////////////////////////////////////////////////////////////////////////
				
				//Set the description
				camera.setDescription(description);		
				
				//Now add the stream(s)
				Stream stream = camera.getOrAddStream(new Stream (inputNum, getDmsNameFromAgent(), IDEN_VER));
				
				/////////////////////////////////////////////////////////////////////////////////////////////////////////
				//STREAM FIELD UPDATES
				/////////////////////////////////////////////////////////////////////////////////////////////////////////
				stream.setInputNumber(inputNum);
				stream.setStreamNumber(streamNum);
				stream.setRecorderPaths(recorderPaths);
				stream.setIsPTZ(isPtz);
				stream.setEnabledInVms(vmsEnabled);
				stream.setIsOnboardMotionDetectionEnabled(motionDetectInCam);
				stream.setCodec(compressionType);
				stream.setResolution(resolution);
				stream.setRetentionDayGoal(retentionDayGoal);
				stream.setFps(fps);
				stream.setName(streamName);
				
				//Don't forget to add the reference to this object
				stream.setFromVms(true);
				// This marks the stream as reported by this VMS, alongside setFromVms.
				stream.addRefIdentifier(getDmsRef());
			}
		}catch(Exception e)
		{
			log.error("", e);
		}	
		
		// This runs after the camera loop so that streams created from this query are already in
		// the map and can receive their file names.
		populateHistLookup(ipToCameraMap);
		
		return ipToCameraMap;
		
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		
		DmsConfigItem config = new DmsConfigItem();
		
		Connection conn = getPelcoDSSqlConnection();
		if(conn == null) {
			return config;
		}
		
		//Using the connection, run the queries and store the data in the config object; both are closed at the end
		try (conn; Statement stmt = conn.createStatement()) {
			
			ResultSet rs_version = stmt.executeQuery("SELECT Value FROM ConfigurationParameters WHERE SubKey = 'Version' AND ParentKey = 'Database'");
			if(rs_version.next()) {
				config.setProductVersion(rs_version.getString("Value"));
			}
			
			rs_version.close();
			ResultSet rs_serverName = stmt.executeQuery("SELECT ComputerName FROM Computer");
			if(rs_serverName.next()) {
				config.setServerName(rs_serverName.getString("ComputerName"));
			}
			rs_serverName.close();
			
			// The product name is set only when both version and server name were found, so a
			// partial read leaves it unset.
			if(config.getProductVersion() != null && config.getServerName() != null)
				config.setProductName("Pelco Digital Sentry");
			
			stmt.close();
			
		} catch (SQLException ex){
			log.debug("<<<<Exception in the in Pelco getVMSConfig>>>> " + ex.getMessage());
			log.error("", ex);
		
		} catch (Exception e) {
			log.error("", e);
		}
		return config;
	}

	// Matches eight uppercase hex digits followed by .XPA, for example 0000001A.XPA.
	protected String videoFileType = ".XPA",  pelcoRegex = "([0-9A-F]{8})\\.XPA";
	
	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		
		// The lookup is rebuilt here so the retention match fields exist before the filename
		// histogram runs.
		NtfsHistogramJob.getVmsHistLogger().info("Running Pelco Hist");
		populateHistLookup(ipToCameraMap);
		
		//filename matching only
		//Run the regular expression histogram
		runVmsRegexHistogram(ipToCameraMap,
				getDmsNameFromAgent(),
				videoFileType,
				pelcoRegex,
				RetentionRunType.FILENAME_ONLY);
	}
	
	/**
	 * Retrieve all of the cameras from the database and cross reference them with their corresponding files
	 * @param ipToCamMap map of all cameras by ip address
	 */
	private void populateHistLookup(Map<InetAddress, Camera> ipToCamMap) {
		
		//Lookup from camera ip and stream number to the Stream that gets the file names
		HashMap<String, Stream> ipAndStreamToCam = new HashMap<>();
		
		for(Camera cam : ipToCamMap.values()) {
			// A camera without an address (its row's IPAddress was null or unparseable) has no files to look up
			if(cam.getIpAddr() == null)
				continue;
			for(Stream stream : cam.getStreams()) {
				
				String hashLookup = generateHashLookupForStreamNumAndIP(cam.getIpAddr().getHostAddress(), stream.getStreamNumber() + "");
				ipAndStreamToCam.put(hashLookup, stream);
			}
		}
		
		//Get the filename and corresponding camera id in a result set
		String query = "Select VideoFile.VideoFileId, CONVERT(varbinary,VideoFile.FileNumber) as HexFileName, IpCameras.IPAddress, StreamNumber from VideoFile" 
				+ " LEFT JOIN VideoArchive2 ON VideoArchive2.VideoFileId = VideoFile.VideoFileId" 
				+ " LEFT JOIN IPCameras ON IPCameras.CameraId = VideoArchive2.CameraId;";
		
		Connection conn = getPelcoDSSqlConnection();
		if(conn == null) {
			NtfsHistogramJob.getVmsHistLogger().info("Pelco connection was null");
			return;
		}
			
		//Run the query and attach the file names to their streams; connection and statement are closed at the end
		try (conn; Statement stmt = conn.createStatement()) {
			ResultSet fileNameGrabberRS = stmt.executeQuery(query);
			
			int count = 0;
			while(fileNameGrabberRS.next()) {
				String cameraIp = fileNameGrabberRS.getString("IPAddress");
				String streamNum = fileNameGrabberRS.getString("StreamNumber");
				String filename = fileNameGrabberRS.getString("HexFileName");
				
				if(cameraIp != null)
					cameraIp = cameraIp.trim();
				if(streamNum != null)
					streamNum = streamNum.trim();
				if(filename != null)
					filename = filename.trim();
				
				//CamIp, stream here is what is needed to generate the hash key
				//Use each Stream object as the final value
				Stream stream = ipAndStreamToCam.get(generateHashLookupForStreamNumAndIP(cameraIp, streamNum));
				if(stream != null) {
					stream.addRetentionMatchField(filename);
					
					if(count < 20) {
						count++;
					}
				}
			}
			fileNameGrabberRS.close();
			
		} catch(Exception e) {
			log.error("", e);
		}
	}
	
	private String generateHashLookupForStreamNumAndIP(String camIp, String streamNum) {
		// The separator keeps the two parts apart in one map key; it is shared by the build side
		// and the lookup side, so both must use this method.
		return camIp + "__--__" + streamNum;
	}
}
