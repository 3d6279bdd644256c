/*
 * Reads Lenel access-control panels and their readers from the local SQL Server "AccessControl"
 * database and merges them into the caller's map of IP address to AccessControlDevice. Each query
 * row describes one reader on one panel. The panel's IP finds or creates the device, and the
 * reader is attached to it as an ACSensor tagged with this DMS reference. The class also supplies
 * the service and process names used to check the DMS, and a product name for its config.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.elnoto.annotation.dms.ACMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.ACSensor;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.DatabaseConnectionService;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.JDBC_DRIVERS;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@IsInstalled(strategyClass=ServiceInstallStrategy.class, services={@Service(name="LS Communication Server")})
@Windows
@ACMS
@Default
@Dependent
public class LenelACInfo extends AcmsClass
{
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(LenelACInfo.class.getName());
	
	@Inject
	private DatabaseConnectionService databaseConnectionService;
	
	// These arrays are passed to getDmsServicesByName as the monitored and the critical services.
	private static final String[] serviceNames = {"LS Communication Server"};
	private static final String[] critServiceNames = {"LS Communication Server"};
	// Returned by getConnectionProcessNames as the process names that belong to this DMS.
	private static final String[] accessControlProcessNames = {"Lnlcomsrvr.exe"};
	
	// This is the only connection setting getSqlConnection passes; every other connection argument
	// is null.
	private final String DEFAULT_DATABASE = "AccessControl";

	@Inject
	private RAConfigService configService;
	
	private static String agentDmsName = "LenelACInfo";	
	@Override
	protected String getAgentDmsName()
	{
		return agentDmsName;
	}

	// Built once at class load. It keeps only panels whose TERMINALNA equals the host name at that
	// moment, and returns one row per reader. A panel with three readers gives three rows.
	private static final String QUERY = "Select AccessPane.NAME as 'AccessPanelName', "
						+ "Reader.READERDESC as 'ReaderName', "
						+ "AccessPane.PANELID, "
						+ "Reader.READERID, "
						+ "FIRMWARE_REVISION, "
						+ "AccessPane.PRIMARYIP "
						+ "FROM Reader "
						+ "JOIN AccessPane on AccessPane.PANELID = Reader.PANELID "
						+ "WHERE AccessPane.TERMINALNA = '"
						+ BasicConfig.getHostName() + "'";
	
	@Override
	public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(Map<InetAddress, AccessControlDevice> ipToDeviceMap)
	{
		// When no connection is available, the caller's map is returned untouched.
		Connection conn = getSqlConnection();
		if (conn == null)
		{
			log.debug("getVmsCameraData Error logging into SQL");
			return ipToDeviceMap;
		}

		log.debug("CONNECTION WAS MADE!!!");


		/// Execute query
		PreparedStatement st = null;
		ResultSet rs = null;

		log.info("QUERY: " + QUERY);
		try
		{
			// execute the query
			st = conn.prepareStatement(QUERY);
			rs = st.executeQuery();
			
			while (rs.next())
			{
				// PRIMARYIP is stored as an integer and converted to a dotted string; rows where
				// the conversion gives null are skipped.
				String ipAddr = ParseTools.convertIntIPToString(rs.getInt("PRIMARYIP"));
				String accessPanelName = rs.getString("AccessPanelName");
				String readerName = rs.getString("ReaderName");
				int panelID = rs.getInt("PANELID");
				int readerID = rs.getInt("READERID");
				String firmwareVer = rs.getString("FIRMWARE_REVISION");
				
				if(ipAddr == null)
				{
					log.info("IP addr was null " + accessPanelName + " - " + readerName, true);
					continue;
				}
				
				AccessControlDevice acDev = null;
				InetAddress ipAddress = null;
				try {
					ipAddress = InetAddressUtils.forString(ipAddr);
				}
				catch(UnknownHostException e) {
					log.warn("Could not get ipAddress for "+ipAddr);
				}
				
				// Repeated rows for the same panel reuse one device, so a panel with three readers
				// ends up as one device with three sensors. Its number, firmware and name are
				// rewritten by each row.
				if(ipToDeviceMap.containsKey(ipAddress)) 
				{
					//already exists, update old one
					acDev = ipToDeviceMap.get(ipAddress);
				}
				else
				{
					acDev = new AccessControlDevice(ipAddress);
					ipToDeviceMap.put(ipAddress, acDev);
				}
								
				acDev.setNumber(panelID);
				acDev.setFirmwareVersion(firmwareVer);
				acDev.setName(accessPanelName);
				
				// The reader ID string keys the sensor. The instance returned by getOrAddACSensor
				// is the one named and tagged.
				ACSensor reader = acDev.getOrAddACSensor(new ACSensor(readerID+""));
				reader.setName(readerName);
				reader.setNumber(readerID);
				reader.addRefIdentifier(getDmsRef());
			}
		}
		catch (Exception e)
		{
			log.error("Error in Lenel AC", e);
		}
		finally
		{
			// Each close has its own catch so a failure on one still lets the others run.
			try{conn.close();}catch(Exception e){}
			try{st.close();}catch(Exception e){}
			try{rs.close();}catch(Exception e){}
		}

		log.debug(GsonUtils.getPrettyBasicGson().toJson(ipToDeviceMap));
		return ipToDeviceMap;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices()
	{
		return getDmsServicesByName(serviceNames, critServiceNames);
	}

	@Override
	public String[] getConnectionProcessNames()
	{
		return accessControlProcessNames;
	}

	@Override
	public DmsConfigItem getDmsConfig()
	{
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("Lenel Access Control");
		return config;
	}
	
	// Only IllegalStateException is caught. In that case this returns null, which
	// getDeviceDataFromDms treats as a failed login.
	private Connection getSqlConnection()
	{
		Connection directoryDBConnection = null;
		
		try
		{
			directoryDBConnection = databaseConnectionService.getSQLServerConnection(		JDBC_DRIVERS.MSSQL,
																		null,
																		null,
																		null,
																		null,
																		DEFAULT_DATABASE);
		}
		catch(IllegalStateException e)
		{
			log.error("Failed to connect to database", e);
		}
		return directoryDBConnection;
	}
}
