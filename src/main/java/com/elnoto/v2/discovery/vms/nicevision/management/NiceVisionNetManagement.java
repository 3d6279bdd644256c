/*
 * Finds whether this VMS's management server is installed by reading the Windows registry, and at
 * startup reads the SQL Server cluster instance and virtual server name from cluster WMI. Those
 * two names let getAMSSqlConnection open and cache a jTDS connection, which getRecorderIPs uses to
 * list the recorder servers. getDeviceDataFromDms pings those recorders in parallel and then sends
 * each one an HTTP command carrying the management server's IP. runDBQueries answers recorders'
 * camera-data requests and caps how many run at once with a static counter. Registry results live
 * in static fields shared by the install strategy and every instance; the SQL names live in
 * instance fields that init must fill first.
 */
package com.elnoto.v2.discovery.vms.nicevision.management;

import com.cysalio.utils.WmiUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.threading.ExtraInfoRunnable;
import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionManager;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionSqlFactory;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.RegistryUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;

/**
 * The installed check is delegated to the nested strategy class, which fills the static
 * installationPath and registryLocation fields that getDmsConfig later reads.
 */
@IsInstalled(strategyClass = NiceVisionNetManagement.NiceVisionInstallStrategy.class)
@VMS @Default @Windows
@ApplicationScoped
public class NiceVisionNetManagement extends VmsClass {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NiceVisionNetManagement.class.getName());
    private static final String queryCameraDetails = "select distinct "
            + "	deviceInfo.DeviceID as cameraID, "
            + "	deviceInfo.DeviceName as cameraName, "
            + "	deviceIPInfo.IPAddress as ipAddress, "
            + "	deviceIPInfo.MACAddress as macAddress, "
            + "	deviceIPInfo.DeviceFW as firmwareVersion, "
            + "	vendorInfo.VendorName as manufacturer, "
            + "	modelInfo.ModelName as model, "
            + "	serverInfo.IPAddress as serverIPAddress, "
            + "	serverInfo.ServerName as serverName, "
            + "	serverInfo.Version as serverVMSVersion "
            + "from VISION_DB.dbo.T_DEVICE_INFO as deviceInfo "
            + "left join VISION_DB.dbo.T_DEVICE_IP_INFO as deviceIPInfo on deviceIPInfo.DeviceID = deviceInfo.DeviceID "
            + "left join VISION_DB.dbo.T_DEVICE_TYPES as deviceTypes on deviceTypes.DeviceTypeID = deviceInfo.DeviceTypeID "
            + "left join VISION_DB.dbo.T_SERVER_INFO as serverInfo on serverInfo.ServerID = deviceInfo.ServerID "
            + "left join VISION_DB.dbo.T_DEVICE_TYPES_IP as deviceTypesIP on deviceTypesIP.DeviceTypeID = deviceInfo.DeviceTypeID "
            + "left join VISION_DB.dbo.T_VENDOR_INFO as vendorInfo on vendorInfo.VendorID = deviceTypesIP.VendorID "
            + "left join VISION_DB.dbo.T_MODEL_INFO as modelInfo on modelInfo.VendorID = deviceTypesIP.VendorID and modelInfo.ModelID = deviceTypesIP.ModelID "
            + "where deviceIPInfo.IPAddress is not null ";
    /**
     * Lists each distinct address of a server that owns at least one device with an IP. Because of
     * the left joins, a device with no server row yields a null serverIPAddress.
     */
    private static final String queryServerIPs = "select distinct "
            + "		serverInfo.IPAddress as serverIPAddress "
            + "	from VISION_DB.dbo.T_DEVICE_INFO as deviceInfo "
            + "	left join VISION_DB.dbo.T_DEVICE_IP_INFO as deviceIPInfo on deviceIPInfo.DeviceID = deviceInfo.DeviceID "
            + "	left join VISION_DB.dbo.T_SERVER_INFO as serverInfo on serverInfo.ServerID = deviceInfo.ServerID "
            + "	where deviceIPInfo.IPAddress is not null ";
    /**
     * Returned by getAgentDmsName as the agent-side name of this VMS.
     */
    private static final String agentVmsName = "NiceVisionNet Management";

    /**
     * Static, so one registry lookup serves every instance; it stays null until the install
     * strategy finds a matching key, and once set it is never cleared.
     */
    private static String installationPath = null;
    /**
     * The registry key under HKEY_LOCAL_MACHINE where installationPath was found; getDmsConfig
     * reads the version from it, and it stays null while no key has matched.
     */
    private static String registryLocation = null;

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    /**
     * Runs after injection. It makes two passes over the cluster resources, because the IP
     * resource's name is built from virtualServerName, which only the first pass finds. On a host
     * without cluster WMI both names stay null, so no SQL connection can later be made.
     * installationPath is logged as it stands and may still be null if isInstalled has not run
     * yet.
     */
    @PostConstruct
    private void init() {
        try {
            log.info("NiceVision Management installation location is: " + installationPath);

            //WMI SECTION
            try {
                Collection<WmiObject> wmiCluster = new ArrayList<>();
                try {
                    wmiCluster = WmiUtils.getQueryResults("select * from MSCluster_Resource", "root\\MSCluster");
                    log.info("Have MSCluster WMI query results");
                    for (WmiObject wmiObject : wmiCluster) {
                        String name = FormatUtils.castToString(wmiObject.get("name"));
                        // If several resources carry this name, the last one read wins.
                        if (name != null && name.equals("SQL Server Agent")) {
                            try {
                                WmiObject privateProperties = wmiObject.get("privateproperties");

                                instanceName = FormatUtils.castToString(privateProperties.get("instancename"));
                                virtualServerName = FormatUtils.castToString(privateProperties.get("virtualservername"));
                            }
                            catch (Exception e) {
                                log.error("SQL Server Agent privateproperties field is not a WmiObject", e);
                            }
                        }
                    }

                    if (virtualServerName != null) {
                        for (WmiObject wmiObject : wmiCluster) {
                            String name = FormatUtils.castToString(wmiObject.get("name"));
                            // With a virtual server name of V, the resource sought is named "SQL
                            // IP Address 1 (V)".
                            if (name != null && name.equals("SQL IP Address 1 (" + virtualServerName + ")")) {
                                try {
                                    WmiObject privateProperties = wmiObject.get("privateproperties");

                                    managementClusterIPAddress = FormatUtils.castToString(privateProperties.get("address"));
                                }
                                catch (Exception e) {
                                    log.error("SQL IP Address 1 privateproperties field is not a WmiObject", e);
                                }
                            }
                        }
                    }

                    log.info("MSCluster values grabbed: " + instanceName + ", " + virtualServerName + ", " + managementClusterIPAddress);
                }
                catch (WmiUtils.NotWindowsException e) {
                    log.error("WMI querying exceptioned", e);
                }
            }
            catch (Exception e) {
                log.error("WMI section exceptioned", e);
            }
        }
        catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * DMS checks if this VMS is installed by querying the registry
     */
    public static class NiceVisionInstallStrategy extends InstallStrategy {
        /**
         * Ignores both arguments and answers whether a registry key matched. The registry is
         * searched again only while no match has been found, so a failed lookup is retried on
         * every call and a success is kept.
         */
        @Override
        public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {

            try {
                if (installationPath == null) findInstallationInfoInRegistry();

                return installationPath != null;
            } catch (Exception e) {
                log.warn("Could not execute NiceVisionInstallStrategy", e);
            }

            return false;
        }
        
        /**
         * Tries the fixed uninstall key under the 32-bit registry view first, then scans installed
         * programs for the display name "Application Server". Errors for any single key are
         * swallowed, so a missing key or value just moves the search on.
         */
        private void findInstallationInfoInRegistry() {
            //check the usual registry location for this vms's installation
            if (installationPath == null) {
                String probableRegistryLocation = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{ADAC2BDC-E4E1-4552-8643-4F98581164FD}";
                try {
                    parseInstallationInfoFromRegistryKey(probableRegistryLocation);
                    if (installationPath != null) {
                        registryLocation = probableRegistryLocation;
                    }
                }
                catch (Exception e) {}
            }

            //check installed programs list for the program
            if (installationPath == null) {
                // Used here as a map from registry key to display name: the value is compared with
                // the name and the key is passed on for parsing.
                Map<String,String> programsInRegistry = RegistryUtils.getInstalledProgramNames();
                for (Map.Entry<String,String> entry : programsInRegistry.entrySet()) {
                    try {
                        if (entry.getValue() != null && entry.getValue().equals("Application Server")) {
                            parseInstallationInfoFromRegistryKey(entry.getKey());
                            if (installationPath != null) {
                                registryLocation = entry.getKey();
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Reads every value under the key and sets installationPath only if both the display name
         * and the publisher match. A key that lacks any of the three values throws on toString,
         * which both callers catch and skip.
         */
        private void parseInstallationInfoFromRegistryKey(String key) {
            TreeMap<String,Object> registry = Advapi32Util.registryGetValues(
                WinReg.HKEY_LOCAL_MACHINE, key);
            if (registry != null) {
                String displayName = registry.get("DisplayName").toString();
                String publisher = registry.get("Publisher").toString();
                String installLocation = registry.get("InstallLocation").toString();

                if (displayName.equals("Application Server") && publisher.equals("SecuritySystems")) {
                    installationPath = installLocation;
                }
            }
        }
    }

    /**
     * instanceName and virtualServerName are set by init; a SQL connection needs both of them.
     */
    private String instanceName = null;
    private String virtualServerName = null;
    private String managementClusterIPAddress = null;
    /**
     * The cached connection, shared by every caller of getAMSSqlConnection on this instance.
     */
    private Connection connection = null;

    /**
     * configService supplies the SQL fallback login and the recorder URL scheme and port; webUtils
     * performs the recorder GET requests.
     */
    @Inject private RAConfigService configService;
    @Inject private NiceVisionSqlFactory niceVisionSqlFactory;
    @Inject @SecureContext.Device private WebUtils webUtils;

    public Connection getAMSSqlConnection() {
    
        log.debug("<<<<Load jdbc driver class>>>>");

        // A successful connection is cached and reused while it is open. A failed attempt stores
        // null, and a cached connection that the driver has found dead (it marks it closed after a
        // network error) is dropped, so the next call tries both logins again.
        try {
            if (connection != null && !connection.isClosed()) return connection;
        } catch (SQLException e) {
            // taken as dead: a new connection is made below
        }
        
        // Without both names no URL can be built; this early return leaves the cached field
        // untouched.
        if (virtualServerName == null || instanceName == null) {
            log.info("SQL Connection cannot be made because one of the following is null: " + virtualServerName + "," + instanceName);
            return null;
        }
        
        try {
            // If the driver class is missing, this is only logged; both getConnection calls then
            // fail and null is returned.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
            log.error("", ex);
        }
        
        Connection conn = null;
        
         String url = "jdbc:jtds:sqlserver://" + virtualServerName + ";" + "instance="
             + instanceName + ";integratedSecurity=sspi";
         try {
             conn = DriverManager.getConnection(url);
         } catch (SQLException ex) {
             log.debug("<<<<Exception Logging in with default SSPI>>>> " + ex.getMessage());
             try {
                conn = DriverManager.getConnection(url, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
             } catch (SQLException ex2) {
                 log.debug("<<<<Exception Logging in with provided login>>>> " + ex2.getMessage());
             }
         }

         if (conn == null) {
             log.debug("Error logging into SQL");
         }
         else {
             log.debug("Successfully logged into SQL server");
         }
         
         // Stored even when null, so the next call retries instead of reusing a failure.
         connection = conn;
         
         return conn;
    }

    /**
     * Always throws, so callers must expect UnsupportedOperationException.
     */
    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the distinct recorder addresses after trimming. It returns an empty set when no
     * connection can be made or when any SQL error occurs; the error is logged.
     */
    private Collection<String> getRecorderIPs() {
        Collection<String> result = new HashSet<>();

        try {
            Connection conn = getAMSSqlConnection();
            if (conn != null) {
                // The statement and its result set are closed; the cached connection stays open.
                try (Statement stmt = conn.createStatement()) {

                    //Getting the recorder IPs
                    ResultSet serverList = stmt.executeQuery(queryServerIPs);
                    while (serverList.next()) {
                        String serverIPAddress = FormatUtils.attemptTrim(serverList.getString("serverIPAddress"));
                        log.info("Adding recorder IP: " + serverIPAddress);
                        result.add(serverIPAddress);
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("SQL querying exceptioned", e);
        }
        return result;
    }

    /**
     * Ignores the map it is given and always returns a new empty map. Its work is side effects: it
     * pings every recorder and logs the results, then sends each recorder its manager's IP. Any
     * exception is logged and still yields the empty map.
     */
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {

        try {
            Set<String> serverIPSet = new HashSet<>();

            //===RECORDER IP GRABS===
            serverIPSet.addAll(getRecorderIPs());

            //===PING RECORDERS===
            if (!serverIPSet.isEmpty()) {
                // Lets finishThreads relate each future to its runnable when it records errors
                // into errorLog.
                HashMap<Future, ExtraInfoRunnable> futureRunnableMap = new HashMap<>();
                Vector<String> errorLog = new Vector<>();
                // Up to 30 recorders are pinged at the same time.
                ScheduledExecutorService executor = Executors.newScheduledThreadPool(30);

                // The same 20 s budget is given to each runnable and to finishThreads.
                final int defaultTimeoutMillis = 20000;

                // Written from pool threads, hence the concurrent map; keys are host address
                // strings.
                ConcurrentHashMap<String, Integer> pingTimes = new ConcurrentHashMap<>();

                List<ExtraInfoRunnable> runnableList = new ArrayList<>();
                for (String ip : serverIPSet) {
                    if (ip != null) {
                        // An address that cannot be parsed throws out to the outer catch, which
                        // also skips tellRecordersTheirManagerIP.
                        final InetAddress ipAddress = InetAddressUtils.forString(ip);
                        if (ipAddress != null) {
                            runnableList.add(new ExtraInfoRunnable("NetworkUtils.ping(" + ipAddress +")", defaultTimeoutMillis) {
                                @Override
                                public void job() {
                                    Integer pingResult = NetworkUtils.ping(ipAddress);
                                    // A null ping result is stored as -1, so every pinged address
                                    // shows up in the logged map.
                                    if (pingResult == null) pingResult = -1;
                                    pingTimes.put(ipAddress.getHostAddress(), pingResult);
                                }
                            });
                        }
                    }
                }

               for (final ExtraInfoRunnable runnable : runnableList) {
                   Future future = executor.submit(runnable);
                   futureRunnableMap.put(future, runnable);
               }

               // A cancellation is ignored here; the errors collected in errorLog are logged just
               // below.
               try {
                   ThreadingHelpers.finishThreads(futureRunnableMap, errorLog, executor, defaultTimeoutMillis);
               } catch (ThreadingHelpers.ThreadCancellationException e) {
               }

                for (String error: errorLog) {
                    log.error("NiceVisionNetManagement recorder ping error: " + error);
                }

               // Logs, for example, {"A": 12, "B": -1} when recorder B gave no ping result.
               log.info(GsonUtils.getPrettyBasicGson().toJson(pingTimes));
            }

            //NOW TELL RECORDERS THEIR MANAGER IP
            tellRecordersTheirManagerIP();
        }
        catch (Exception e) {
            log.error("SQL querying exceptioned", e);
        }
        
        return new HashMap<>();
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        // Only the product name is set while registryLocation is null; the version comes from the
        // uninstall key's display version value, and a read failure is logged and leaves it unset.
        DmsConfigItem config = new DmsConfigItem();
        config.setProductName("NiceVision Net Management");
        
        if (registryLocation != null) {
            try {
                String ver = Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE, registryLocation, "Displayversion");

                config.setProductVersion(ver);
            }
            catch (Exception e) {
                log.error("exception getting version", e);
            }
        }
        
        return config;
    }

    /**
     * No process names and no services are reported for this VMS.
     */
    @Override
    public String[] getConnectionProcessNames() {
        return new String[0];
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return new ArrayList<>();
    }

    private void tellRecordersTheirManagerIP() throws HttpHostConnectException {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("NiceVisionNetManagement.tellRecordersTheirManagerIP");
        try {
            String httpResponse = null;
            // Set once before the loop, so each logged duration counts from the start of the whole
            // run, not from the start of that request.
            Long t1 = System.currentTimeMillis();

            if (virtualServerName == null) {
                logger.info("virtualServerName is null");
                return;
            }

            InetAddress management = null;
            try {
                // If the name cannot be resolved, no recorder is contacted.
                management = InetAddressUtils.forString(virtualServerName);
            }
            catch (UnknownHostException e) {
                logger.error(virtualServerName + " could not be read into an InetAddress");
                return;
            }

            String managementIP = management.getHostAddress();
            logger.info("Management IP is " + managementIP);

            for (String recorderIP : getRecorderIPs()) {
                // A server row without an address adds null to the set; it is skipped.
                if (recorderIP == null) {
                    continue;
                }
                URI url = null;
                try {
                    url = new URIBuilder()
                            .setScheme(configService.getScheme())
                            .setHost(recorderIP)
                            .setPort(configService.getPort())
                            .setPath("/racommand")
                            .setCustomQuery("COMMAND=NICEVISION_REC&NICEVISION_COMMAND=setManagementContact&managementIP=" + managementIP + "&"
                                    + "recorderIP" + "=" + recorderIP)
                            .build();
                } catch (URISyntaxException e) {
                    log.error("Error building URI: ", e);
                }


                try {
                    // Each request may take up to DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS (120 s).
                    // Timeouts and refused connections are logged and the loop moves on; any other
                    // exception leaves the loop through the outer catch, so the remaining
                    // recorders are not contacted.
                    httpResponse = IOUtils.toString(webUtils.httpGet(url, DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS).getEntity().getContent());
                    httpResponse = null;
                } catch (SocketTimeoutException e) {
                    double secsTaken = (System.currentTimeMillis() - t1) / 1000.0;
                    logger.info(String.format("Cam Grab GET timed out (socket timeout) after %f secs - %s", secsTaken, url));
                } catch (HttpHostConnectException e) {
                    logger.error("http host exception in query manager for cam", e);
                    double secsTaken = (System.currentTimeMillis() - t1) / 1000.0;
                    logger.info(String.format("Cam Grab GET HttpHostConnectException after %f secs - %s", secsTaken, url));
                }
            }

        } catch (Exception e) {
            logger.error("Highest level catch", e);
        }
    }
    
    /**
     * Static, so the limit applies across all instances; it counts runDBQueries calls that are in
     * progress.
     */
    private static final AtomicInteger numRunAtOnce = new AtomicInteger();
    private static final int MAX_NUM_QUERIES_AT_ONCE = 10;
    
    /**
     * Parameter names and the command value that runDBQueries reads from the recorder's request.
     */
    public static final String GET_CAM_DATA_COMMAND = "getCameraData";
    public static final String PARAMETER_FOR_NICEVISION_COMMAND = "NICEVISION_COMMAND";
    public static final String PARAMETER_FOR_HOST_IP = "HOST_IP";

    /**
     * Used as the timeout of each recorder GET in tellRecordersTheirManagerIP.
     */
    private static final Integer DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS = 120_000;

    /**
     * Answers a recorder's request. It returns null when no database connection is detected, the
     * camera string for HOST_IP on getCameraData, and "" when the request is refused, has no host,
     * names another command or throws. The connection is detected before the counter is touched,
     * so the null return needs no decrement.
     */
    public String runDBQueries(HttpServletRequest request) {
        try {
            String commandName = request.getParameter(PARAMETER_FOR_NICEVISION_COMMAND);
            String hostIP = request.getParameter(PARAMETER_FOR_HOST_IP);

            long t1 = System.currentTimeMillis();

            // Implement a "factory pattern"
            NiceVisionManager detectedConnection = niceVisionSqlFactory.detectSqlConnection(instanceName, virtualServerName);
            if (detectedConnection == null) {
                log.info("For " + hostIP + ": NO MANAGEMENT SQL CONNECTION");
                return null;
            } else {
                log.info("For " + hostIP + ": Detected NiceVision DB Connection: " + detectedConnection.getClass().getSimpleName());
            }

            // At most MAX_NUM_QUERIES_AT_ONCE (10) queries are counted as running at once; the
            // 11th is refused with "". The counter is updated atomically, as recorders ask at the
            // same time. Every return or throw after this increment must first decrement the
            // counter, or the limit shrinks for good.
            if (numRunAtOnce.incrementAndGet() > MAX_NUM_QUERIES_AT_ONCE) {
                log.info("For " + hostIP + ": Had to turn down a query, too many at once");
                numRunAtOnce.decrementAndGet();
                log.info("For " + hostIP + ": QUERIES AT ONCE--: " + numRunAtOnce);
                return "";
            }
            log.info("QUERIES AT ONCE++: " + numRunAtOnce);

            // Any other command, or none, falls through to the "" at the end after releasing its
            // slot.
            if (commandName != null && commandName.equals(GET_CAM_DATA_COMMAND)) {
                if (hostIP == null) {
                    numRunAtOnce.decrementAndGet();
                    return "";
                }

                log.info("For " + hostIP + ": In GET_CAM_DATA_COMMAND");

                String queryResult;
                try {
                    queryResult = detectedConnection.getCamerasString(hostIP);
                } finally {
                    // A failed query releases its slot too.
                    numRunAtOnce.decrementAndGet();
                }
                log.info("For " + hostIP + ": QUERIES AT ONCE--: " + numRunAtOnce);
                // Whole seconds by integer division, so 2999 ms logs as 2. The time also covers
                // the connection detection, since t1 was taken before it.
                log.info("For " + hostIP + ": Query1 Time Taken: " + (System.currentTimeMillis() - t1) / 1000);
                // A null result throws here; the catch below then returns "", and the slot has
                // already been released.
                log.info("For " + hostIP + ": Query result string length: " + queryResult.length());
                return queryResult;
            }

            numRunAtOnce.decrementAndGet();
            return "";
        }
        catch (Exception e) {
            // Catches failures from anywhere in the method, including detection, which happens
            // before any slot is taken.
            log.error("Highest level catch", e);
        }
        return "";
    }
}
