/*
 * Builds one snapshot of the host in a RecordingAgentV2 object by running many hardware, OS,
 * device-management, camera, storage and network probes, then stores a copy of it and passes that
 * copy to the fast-poll factory. A pass runs startCollection, then construct, then
 * fullGrabAndSave, then runFullRAGrab, which calls discoverAllSystemData. That method runs the
 * prerequisite, general, Windows, Linux, disk/network, StorStac and debug steps in that order, and
 * serialization preparation, identifier checks and log/event gathering follow it. The running flag
 * and endTime are static, so every instance of the class sees the same gate. Most probes sit in
 * their own try block, so one failing probe logs an error and the rest of the pass goes on.
 */
package com.elnoto.v2.discovery;

import com.google.gson.Gson;
import com.cysalio.utils.OpenHardwareMonitorService;
import com.cysalio.utils.RAInit;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.generictools.RandomDebuggingUtils;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.scopes.process.event.ProcessFinishedEvent;
import com.elnoto.v2.discovery.debug.DebugInfo;
import com.elnoto.v2.discovery.devicemanagement.acms.UnsupportedAcms;
import com.elnoto.v2.discovery.generic.BoardInfo;
import com.elnoto.v2.discovery.generic.HardwareInfo;
import com.elnoto.v2.discovery.generic.IscsiInfo;
import com.elnoto.v2.discovery.generic.MemoryInfo;
import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.discovery.generic.NetworkInfo;
import com.elnoto.v2.discovery.generic.NmapInfo;
import com.elnoto.v2.discovery.generic.OperatingSystemInfo;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.discovery.ipdevices.ACDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.discovery.ipdevices.IoTDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.MobotixInfo;
import com.elnoto.v2.discovery.linux.RunnerUtil;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.discovery.managment.AcmsFactory;
import com.elnoto.v2.discovery.managment.DmsUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.discovery.storstac.StorStacDiscovery;
import com.elnoto.v2.discovery.vms.UnsupportedVms;
import com.elnoto.v2.fastpolling.FastPollFactory;
import com.elnoto.v2.fastpolling.VulnerableCameraPoll;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.NetworkConnection;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.SystemData;
import com.elnoto.v2.libraries.jsonobjects.component.network.Connections;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.LoggingUtils;
import com.elnoto.viakoolibraries.utils.RestartService;
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.enterprise.event.Event;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@Dependent
@Default
public class RaDiscoveryClass implements Serializable {
	private static Logger log = Logger.getLogger(RaDiscoveryClass.class.getName());
	/**
	 * Static, so every instance checks this one flag. It is true only between a successful
	 * compareAndSet in startCollection and the reset in postCollection.
	 */
	private static AtomicBoolean running;
	/**
	 * This is the object every step of a pass writes into. construct replaces it at the start of
	 * each pass, so data from one pass never carries into the next.
	 */
	private RecordingAgentV2 remoteInformation;
	/**
	 * Static time at which the last pass finished, or null if no pass has finished yet.
	 * isRunTimeClose compares the current time against it to hold off a new pass.
	 */
	private static Date endTime = null;

	private static final String[] recordingAgentShellExclusions = { "online" };

	/**
	 * Sets the cool-down after a pass ends. One minute becomes 60000 ms in isRunTimeClose.
	 */
	private static final int recentRunTimeCheckinMinutes = 1;
	private static final String RA_GRAB_LOG = "Full RA Grab";
	private static final String VMS_LOG = "VMS TIME";
	private static final String WMI_LOG = "WMI TIME";
	private static final String SWITCH_LOG = "SWITCH TIME";
	private static final String SIGAR_LOG = "SIGAR TIME";
	private static final String GENERIC_LOG = "GENERIC TIME";
	private static final String STORSTAC_LOG = "STORSTAC TIME";
	private static final String RAID_LOG = "RAID TIME";
	private static final String DISCOVER_LOG = "DISCOVER TIME";
	static {
		// The flag is created once, when the class loads, starting as false.
		if (running == null)
			running = new AtomicBoolean(false);
	}

	@Inject
	private NetworkInfo networkInfo;

	@Inject
	private ProcessInfo processInfo;

	@Inject
	private ProcessorInfo processorInfo;

	@Inject
	private MemoryInfo memoryInfo;

	@Inject
	private VolumeInfo volumeInfo;

	@Inject
	private BoardInfo boardInfo;

	@Inject
	private CameraInfo cameraInfo;

	@Inject
	private SystemInfo systemInfo;

	@Inject
	private NmapInfo nmapInfo;

	@Inject
	private TaskInfo taskInfo;

	@Inject
	private OperatingSystemInfo operatingSystemInfo;

	@Inject
	private HardwareInfo hardwareInfo;

	@Inject
	private EventInfo eventInfo;

	@Inject
	private IscsiInfo iscsiInfo;

	@Inject
	private ConfigDao dao;

	/**
	 * Static and created with new rather than injected, so all instances share this one helper for
	 * building the VMS and ACMS lists.
	 */
	private static final DmsUtils dmsUtils = new DmsUtils();

	@Inject
	private RAInit raInit;

	@Inject
	private RestartService restartService;

	@Inject
	private RAConfigService configService;

	@Inject
	private StorStacDiscovery storStacDiscovery;

	@Inject
	private AcmsFactory acmsFac;

	@Inject
	private VmsFactory vmsFac;

	@Inject
	private ACDeviceInfo acDeviceInfo;

	@Inject
	private NetstatInfo netstatInfo;

	@Inject
	private FastPollFactory fastPollFactory;

	@Inject
	private OpenHardwareMonitorService openHardwareMonitorService;

	@Inject
	private IoTDeviceInfo iotDeviceInfo;

	@Inject
	private Event<ProcessFinishedEvent> processEvent;

	@Inject
	private MobotixInfo mobotixInfo;

	@Inject
	private VulnerableCameraPoll vulnPoll;

	@Inject
	private SharedUpdateUtils sharedUpdateUtils;

	@Inject
	private DebugInfo debugInfo;

	/**
	 * Not injected; construct creates a new one for each pass. Its timers and checkpoints
	 * therefore cover only the current pass.
	 */
	private RuntimeService runtimeService;

	@PostConstruct
	private void construct() {
		// Runs both from @PostConstruct and again at the start of each pass. The second call
		// discards the previous pass's timers and agent object.
		runtimeService = new RuntimeService();
		remoteInformation = new RecordingAgentV2();

		// First determine OS and set generics
		if(SystemUtils.IS_OS_WINDOWS) {
			remoteInformation.setServerType("WINDOWS");
		}
		else {
			remoteInformation.setServerType("LINUX");
		}
		
		// Server type and the online flag are the only values set before discovery begins.
		// Everything else is filled in by the probes.
		remoteInformation.setOnline(true);
	}

	/**
	 * Starts one collection pass unless one is running or the last one ended less than
	 * recentRunTimeCheckinMinutes ago. isRunning and the compareAndSet are separate steps, so two
	 * callers can both get past the check; the second compareAndSet then fails, logs "Run state
	 * mismatch" and returns, leaving the pass to the first. A step that throws still ends the pass
	 * (postCollection in the finally), so running is never left set.
	 */
	public void startCollection() {
		if(!isRunning()){
			if(!running.compareAndSet(false, true)){
				log.warn("Run state mismatch");
				return;
			}
			try {
				// Calling construct here resets remoteInformation, so the stored copy and the
				// fast-poll input contain only this pass's data.
				this.construct();
				this.fullGrabAndSave();
			} finally {
				this.postCollection();
			}
		}
	}

	/**
	 * endTime is set before running is cleared. isRunning ORs the recent-end check with the flag,
	 * so there is no moment where both read false and a new pass can slip in right after this one.
	 */
	private void postCollection() {
		RaDiscoveryClass.endTime = new Date();
		if(!running.compareAndSet(true, false)){
			log.error("Collection already stopped");
		}
		// The event fires even when the pass threw, because this method runs from the finally
		// block in startCollection.
		processEvent.fire(new ProcessFinishedEvent(this.getClass()));
	}

	/* Run the full grab, then store a copy of it */
	private void fullGrabAndSave() {
		// Gathering must finish before cloning. If cloning throws or returns null, nothing is
		// stored and fast polling is not told about the pass.
		log.debug(new Date() + " _ " + RA_GRAB_LOG);
		runFullRAGrab();

		// Clone the remote information
		RecordingAgentV2 raV2Copy = null;
		try {
			raV2Copy = (RecordingAgentV2) GeneralUtils.getDeepClone(remoteInformation);
		} catch (Exception e) {
			log.error("Exception cloning full RA grab post collection", e);
		}

		if (raV2Copy == null) {
			return;
		}

		// Store the copy as the most recent RA send
		configService.storeRecentRASend(raV2Copy);

		// Fast Poll stuff
		try {
			// A failure in fast-poll processing is logged and does not affect the stored copy.
			fastPollFactory.postRaCollection(raV2Copy);
		} catch(Exception e) {
			log.error("Exception from FastPollFactory postRaCollection", e);
		}

	}

	/**
	 * Reports true either during a pass or for a short time after one. For example, a pass that
	 * ended 30 s ago gives 30000 < 60000, so this returns true and startCollection does nothing.
	 */
	public boolean isRunning() {
		return this.isRunTimeClose() || running.get();
	}

	private boolean isRunTimeClose() {
		if(endTime != null){
			long diff = new Date().getTime() - endTime.getTime();
			// Converts the one-minute window to milliseconds (60000) and checks whether the time
			// since the last end is below it. A clock moved backwards gives a negative diff, which
			// also counts as close.
			return diff < TimeUnit.MILLISECONDS.convert(recentRunTimeCheckinMinutes, TimeUnit.MINUTES);
		}
		return false;
	}

	/**
	 * Walks the component tree depth first. Every component with a null or empty identifier gets
	 * one "Missing Identifier" event in RockonTracker and has its JSON logged, and the walk goes
	 * on rather than stopping at the first one.
	 */
	private void recursivelyCheckComponentsForIdentifier(Set<Component> components) {
		for (Component comp : components) {

			if (comp.getIdentifier() == null || comp.getIdentifier().isEmpty()) {

				Events event = new Events("Missing Identifier", "23123132556", "error",
						"Missing identifier for component '" + comp.getName() + "' of type '"
								+ comp.getClass().getSimpleName() + "'");
				RockonTracker.addEvent(event);
				log.info(GsonUtils.getVnnformatGson().toJson(comp));
				log.debug(event.getEventDesc());
			}

			// recurse to children
			if (comp.getComponents() != null && !comp.getComponents().isEmpty()) {
				// Recurses only into a non-empty child set, so leaf components end the recursion.
				recursivelyCheckComponentsForIdentifier(comp.getComponents());
			}

		}
	}

	/**
	 * The order matters. raInit and volumeInfo are initialized before any probe, and
	 * prepareForJson runs after discovery so it sees the finished data. The identifier check runs
	 * before grabLogFilesAndRockonEvents, so its events are picked up in this same pass.
	 */
	private void runFullRAGrab() {
		runtimeService.startTimer(RA_GRAB_LOG);

		raInit.init();
		volumeInfo.init();
		runtimeService.printTime(RA_GRAB_LOG, "RAInit complete");

		discoverAllSystemData();
		runtimeService.printTime(RA_GRAB_LOG, "discoverAllSystemData complete");

		prepareForJson(remoteInformation);
		runtimeService.printTime(RA_GRAB_LOG, "prepareForJson complete");

		recursivelyCheckComponentsForIdentifier(remoteInformation.getComponents());
		runtimeService.printTime(RA_GRAB_LOG, "recursivelyCheckComponentsForIdentifier");

		grabLogFilesAndRockonEvents();
		runtimeService.printTime(RA_GRAB_LOG, "grabLogFilesAndRockonEvents complete");

		Gson gson = GsonUtils.getVnnformatGson();
		// The size is measured last so it covers everything collected, except this size state
		// itself. It is the character length of the serialized JSON formatted by Double.toString,
		// so 12345 becomes "12345.0".
		try {
			remoteInformation.addState(new HostState(null, "RA JSON Size", "RA",
					Double.toString(gson.toJson(remoteInformation).length()), "Bytes", "RA",
					remoteInformation.getTimeStamp()));
		} catch (Exception e) {
			log.warn("Exception adding json size to ra blob", e);
		}
		runtimeService.printTime(RA_GRAB_LOG, "RA JSON Size added");


		runtimeService.printTime(RA_GRAB_LOG, "RAInit.postSend complete");
	}

	/**
	 * The outer check returns at once on non-Windows hosts. Each probe below is guarded on its
	 * own, so for example a failing wmic call still lets the event-log reads run.
	 */
	private void discoverAllWindowsData() {
		if(!SystemUtils.IS_OS_WINDOWS) {
			return;
		}

		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				restartService.createRARestartScheduledTask();
				restartService.createCARestartScheduledTask();
			}
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.checkpoint("Restart Schedule");
		try {
			// wmic gets 1000 ms. The header word is stripped and the reply trimmed, so
			// "SerialNumber\r\nABC123  " becomes "ABC123". A null reply stores a null serial
			// number.
			String winSerialNumReply = Executor.ThreadedTimeoutExec("wmic bios get serialnumber", 1000);
			String  winSerialNum = null;
			if (winSerialNumReply != null) {
				winSerialNum = winSerialNumReply.replace("SerialNumber", "").trim();
			}
			remoteInformation.setWinSerialNum(winSerialNum);
		} catch (ThreadingHelpers.ThreadCancellationException e) {
			log.debug("Exceptioned grabbing bios serialNum (fine)");
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			// Same pattern as the serial number above, but the "Name" header word is removed
			// instead.
			String winModelNumReply = Executor.ThreadedTimeoutExec("wmic csproduct get name", 1000);
			String  winModelNum = null;
			if (winModelNumReply != null) {
				winModelNum = winModelNumReply.replace("Name", "").trim();
			}
			remoteInformation.setWinModelNum(winModelNum);
		} catch (ThreadingHelpers.ThreadCancellationException e) {
			log.debug("Exceptioned grabbing bio serialNum (fine)");
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			taskInfo.populateTaskSchedulerStatus(remoteInformation);
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			remoteInformation.setPendingReboot(operatingSystemInfo.getDoesOsNeedRestart());
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			remoteInformation.setOpenHardwareMonitorRunning(openHardwareMonitorService.detectOhmRunning());
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.checkpoint("Windows Basic Info");

		try {
			remoteInformation.addWmiHwMonitor(hardwareInfo.ipmi());
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.checkpoint("Windows IPMI Info");

		try {
			// Reads the System, Application and Security logs one at a time. Because each read is
			// guarded separately, one failing log does not keep the others out.
			remoteInformation.addAllEvents(eventInfo.events("System", 1));
		} catch (Exception e1) {
			log.error("", e1);
		}
		try {
			remoteInformation.addAllEvents(eventInfo.events("Application", 1));
		} catch (Exception e1) {
			log.error("", e1);
		}
		try {
			remoteInformation.addAllEvents(eventInfo.events("Security", 1));
		} catch (Exception e1) {
			log.error("", e1);
		}
		runtimeService.checkpoint("Windows Events");
	}

	/**
	 * Runs on every OS. The VMS and ACMS lists detected at the top are used again later for camera
	 * and access-control device lookup, so they must be found first. Either list stays null if its
	 * factory throws.
	 */
	private void discoverAllGeneralData() {

		List<VmsClass> detectedVmsList = null;
		List<AcmsClass> detectedAcmsList = null;

		try {
			detectedVmsList = vmsFac.createDmsClassObjects();
		} catch (Exception e) {
			log.error("", e);
		}
		try {
			detectedAcmsList = acmsFac.createDmsClassObjects();
		} catch (Exception e) {
			log.error("", e);
		}

		// get VMS list of camera managment class objects
		runtimeService.startTimer(VMS_LOG);
		// The VMS and ACMS lists are set outside any try block, so an exception here is not caught
		// in this method.
		remoteInformation.setVmsList(dmsUtils.getDmsList(detectedVmsList));
		runtimeService.printTime(VMS_LOG, "After getting VMS Service and config");
		runtimeService.checkpoint("VMS Info");

		// get ACMS list of the systems access control managment class objects
		remoteInformation.setAcmsList(dmsUtils.getDmsList(detectedAcmsList));
		runtimeService.printTime(VMS_LOG, "After getting ACMS Service and config");
		runtimeService.checkpoint("ACMS Info");

		try {
			remoteInformation.addState(new HostState(null, "RA Version", "SYSTEM",
					sharedUpdateUtils.readRAVersionNumber() + "", "Version", "RA Version",
					remoteInformation.getTimeStamp()));
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			// String concatenation turns a null version into the text "null". The equals check
			// therefore treats that result as "no CA installed" and sets isCA to false.
			String caVersion = sharedUpdateUtils.readCAVersionNumber() + "";
			if (caVersion != null && !caVersion.equals("null")) {
				remoteInformation.addState(new HostState(null, "CA Version", "SYSTEM", caVersion, "Version",
						"CA Version", remoteInformation.getTimeStamp()));
				remoteInformation.setCaVersion(caVersion);
				remoteInformation.setIsCA(true);
			} else {
				remoteInformation.setIsCA(false);
			}
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.checkpoint("Agent Versions");

		try {
			// A null list adds no state. An empty list adds a restart count of "0".
			List<Date> dateList = restartService.getNumberOfRARestartsSinceLastCheck();
			Integer raRestartCount = null;
			if (dateList != null) {
				raRestartCount = dateList.size();
			}

			if (raRestartCount != null) {
				remoteInformation.addState(
						new HostState(null, "Tomcat Recovery", "RA", Integer.toString(raRestartCount), "Restarts",
								"RA Restart Count", remoteInformation.getTimeStamp()));
			}
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			// isCA was set by the version check above, so this block and the CA out-of-memory
			// block later depend on that check running first.
			if (remoteInformation.isCA()) {
				List<Date> dateList = restartService.getNumberOfCARestartsSinceLastCheck();
				Integer caRestartCount = null;
				if (dateList != null) {
					caRestartCount = dateList.size();
				}
				if (caRestartCount != null) {
					remoteInformation.addState(new HostState(null, "Tomcat Recovery", "RA",
							Integer.toString(caRestartCount), "Restarts", "CA Restart Count",
							remoteInformation.getTimeStamp()));
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.checkpoint("Restart Count");

		try {
			String vmsLogin = configService.getVmsLogin();
			// A missing login is reported as "NOT_SET". If either lookup throws, both login and
			// password are reported as "NOT_SET".
			if (vmsLogin == null) {
				vmsLogin = "NOT_SET";
			}
			remoteInformation.setVmsLogin(vmsLogin);
			remoteInformation.setVmsPass(configService.getVmsLoggablePassword());

		} catch (Exception e) {
			remoteInformation.setVmsLogin("NOT_SET");
			remoteInformation.setVmsPass("NOT_SET");
		}
		runtimeService.checkpoint("VMS Login");

		try {
			// Each date returned becomes its own critical event. Three out-of-memory dates since
			// the last check produce three events.
			List<Date> dateList = restartService.getNumberOfRAOomSinceLastCheck();
			if (dateList != null) {
				for (Date date : dateList) {
					remoteInformation.addEvents(new Events("RA Java Out Of Memory", "12318053214",
							"critical", "RA Java OOM", date));
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}

		log.debug("About to do the CA events for OOM");

		try {
			if (remoteInformation.isCA()) {
				List<Date> dateList = restartService.getNumberOfCAOomSinceLastCheck();
				if (dateList != null) {
					for (Date date : dateList) {
						log.debug("Adding event for " + date);
						remoteInformation.addEvents(new Events("CA Java Out Of Memory", "28132193810923",
								"critical", "CA Java OOM", date));
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.checkpoint("OOM Count");

		try {
			long raLogSize = FileSystemUtils.getSizeOfFileOrFolder(new File(BasicConfig.logDirName()));

			// A zero size, such as an empty log folder, adds no state.
			if (raLogSize > 0) {
				remoteInformation.addState(new HostState(null, "Log Size", "RA", Long.toString(raLogSize), "Bytes",
						"RA Log", remoteInformation.getTimeStamp()));
			}

		} catch (Exception e) {
			log.error("", e);
		}
		try {
			// A missing CA log directory is expected when there is no CA. It is silently skipped,
			// while other errors are logged.
			long caLogSize = FileSystemUtils.getSizeOfFileOrFolder(new File(BasicConfig.getCALogDir()));

			if (caLogSize > 0) {
				remoteInformation.addState(new HostState(null, "Log Size", "RA", Long.toString(caLogSize), "Bytes",
						"CA Log", remoteInformation.getTimeStamp()));
			}
		} catch (FileNotFoundException e) {
			/* Could not get logs for CA */
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.checkpoint("Log Size");

		runtimeService.startTimer(WMI_LOG);

		try {
			remoteInformation.setBios(boardInfo.getBios());
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.printTime(WMI_LOG, "After setWmiBios");
		runtimeService.checkpoint("BIOS Info");

		try {
			if(SystemUtils.IS_OS_WINDOWS) {
				remoteInformation.addWmiHwMonitor(hardwareInfo.openHardwareMonitor());
			}
		} catch (HardwareInfo.OpenHardwareMonitorException e) {
			// Events are added only on systems other than Windows XP. A message containing
			// "OpenHardwareMonitor not running" produces the not-running event; any other message
			// produces a general issue event that includes the message.
			if(!SystemUtils.IS_OS_WINDOWS_XP) {
				// OHM is windows only
				if(e != null && e.getMessage()!= null && e.getMessage().contains("OpenHardwareMonitor not running")){
					remoteInformation.addEvents(new Events("OpenHardwareMonitor Not Running", "18292230", "error", "OpenHardwareMonitor not installed or running"));
				} else {
					remoteInformation.addEvents(new Events("OpenHardwareMonitor Issue", "182930", "error", "OpenHardwareMonitor erroring: " + e.getMessage()));
					log.info(FormatUtils.formatExceptionToString(e));
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(WMI_LOG, "After openHardwareMonitor");

		runtimeService.checkpoint("OHM Info");

		// Switch Info
		runtimeService.startTimer(SWITCH_LOG);
		try {
			remoteInformation.addSwitches(nmapInfo.grabSwitches());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(SWITCH_LOG, "After Switches Grabbed");
		runtimeService.checkpoint("Switch Info");

		// Uptime
		runtimeService.startTimer(SIGAR_LOG);
		try {
			SystemData systemDataInfo = new SystemData();
			systemDataInfo.Uptime = systemInfo.getUptime();
			remoteInformation.setSystemInfo(systemDataInfo);
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(SIGAR_LOG, "After Uptime");
		runtimeService.printTime(SIGAR_LOG, "After setSystemInfo");
		runtimeService.checkpoint("System Info");

		// ISCSI Info
		try {
			remoteInformation.addIscsiInfo(iscsiInfo.getIscsiList());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(SIGAR_LOG, "After addIscsiInfo");
		runtimeService.checkpoint("ISCSI Info");

		// Processor Info
		try {
			remoteInformation.addCpuInfo(processorInfo.getCpuInventory());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(SIGAR_LOG, "After addCpuInfo");
		runtimeService.checkpoint("CPU Info");

		// Memory Info
		try {
			remoteInformation.addMemories(memoryInfo.getMemory());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(SIGAR_LOG, "After setMemoryAndSwap");
		runtimeService.checkpoint("Memory Info");
		runtimeService.printTime(SIGAR_LOG, "After setOperatingSystemInfo");
		// The oshi bitness is stored as text, for example 64 becomes "64". The OS name below is
		// built from it.
		try {
			// This is the system architecture
			remoteInformation.setOsArchitecture("" + new oshi.SystemInfo().getOperatingSystem().getBitness());
		} catch (Exception e) {
			log.error("", e);
		}

		// On success the name becomes the OS name plus the architecture, such as a name followed
		// by " 64". If that throws, the fallback stores the bare OS name, and a second failure is
		// logged.
		try {
			if (remoteInformation.getOsArchitecture() != null) {
				remoteInformation.setOsName(
						operatingSystemInfo.getOperatingSystemName() + " " + remoteInformation.getOsArchitecture());
			}
		} catch (Exception e) {
			try {
				remoteInformation.setOsName(operatingSystemInfo.getOperatingSystemName());
			} catch (Exception e2) {
				log.error("", e2);
			}
		}

		runtimeService.checkpoint("OS Info");
		try {
			// A trap port that is not in the database is left unset without logging.
			remoteInformation.setSnmpTrapPort(dao.getValueByKey("CONFIG_SNMP_TRAP_PORT"));
		} catch (ConfigDao.ValueNotInDBException e) {

		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.checkpoint("SNMP Port");
		runtimeService.printTime(SIGAR_LOG, "After setResourceLimitInfo");

		runtimeService.checkpoint("Resource Limits");
		runtimeService.printTime(SIGAR_LOG, "After setTcpStatsInfo");
		runtimeService.checkpoint("Resource Limits");

		runtimeService.printTime(SIGAR_LOG, "After setThreadCpuInfo");
		runtimeService.checkpoint("CPU Thread Info");

		runtimeService.printTime(SIGAR_LOG, "SigarDone");
		runtimeService.checkpoint("User Info");

		// Host name
		try {
			remoteInformation.setName(BasicConfig.getHostName());
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.startTimer(GENERIC_LOG);

		try {
			remoteInformation.setTimeZoneID(DateUtils.getTimezoneID());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "getTimezoneID");
		try {
			remoteInformation.setTimeZoneOffset(DateUtils.getTimezoneOffsetInMs());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "getTimezoneOffsetInMs");

		try {
			remoteInformation.setRaVersion(sharedUpdateUtils.readRAVersionNumber() + "");
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "readRAVersionNumber");

		try {
			remoteInformation.setTomcatVersion(BasicConfig.getTomcatVersion());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "readTomcatVersion");

		try {
			remoteInformation.setFastPollCameraSeconds(configService.getCameraFastAlertIntervalInSeconds());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "addCameraPoll");

		runtimeService.checkpoint("Basic Info");

		// Histograms
		try {
			remoteInformation.addHistograms(configService.getHistogramDataFromDB());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "getHistogramDataFromDB");

		runtimeService.checkpoint("Histogram Data");

		// TCP stats
		try {
			remoteInformation.addStates(netstatInfo.getTCPStats());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "Netstat TCP Info");
		runtimeService.checkpoint("Netstat TCP Info");		

		try {
			// The camera and Mobotix lookups share one try block, so a failure in the first skips
			// the second.
			Map<InetAddress, Camera> cams = cameraInfo.getDeviceInfo(detectedVmsList);
			remoteInformation.addComponents(cams.values());
			log.info("Got " + cams.size() + " cameras");
			runtimeService.printTime(GENERIC_LOG, "getCameraInfo");

			Map<InetAddress, MobotixCamera> mobotixCams = mobotixInfo.getMobotixCameraInfo();
			remoteInformation.addComponents(mobotixCams.values());
			log.info("Got " + mobotixCams.size() + " mobotix cameras");
			runtimeService.printTime(GENERIC_LOG, "getMobotixCameraInfo");
		} catch (Exception e) {
			log.error("Exception getting Camera Info", e);
		}

		runtimeService.checkpoint("Camera Info");

		// The job starts only when the custom parameter is exactly the string "true" and
		// RandomDebuggingUtils.canRun("VULN_CHECK") also returns true.
		if(GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("forceVulnCheck"), "true")){
			if(RandomDebuggingUtils.canRun("VULN_CHECK")){
				vulnPoll.startJobAndRunNow();
				runtimeService.checkpoint("Vulnerability Job");
			}
		}

		// IoT Devices
		try {
			Map<InetAddress, IoTDevice> devices = iotDeviceInfo.getDevices();
			// An empty device map adds nothing.
			if (!devices.isEmpty()) {
				remoteInformation.addIoTDevices(devices.values());
			}

		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(GENERIC_LOG, "getIoTDeviceInfo");
		runtimeService.checkpoint("IoTDevice Info");

		try {
			// Access control devices
			if(SystemUtils.IS_OS_WINDOWS) {
				// Access control devices are read only on Windows, using the ACMS list detected at
				// the top of this method. A null collection is logged as 0 devices.
				Collection<AccessControlDevice> acDevices = acDeviceInfo.getDeviceInfo(detectedAcmsList).values();
				remoteInformation.addAccessControlDevices(acDevices);
				int numACDevices = 0;
				if(acDevices != null) {
					numACDevices = acDevices.size();
				}
				log.info("Got " + numACDevices + " AC Devices");
			}
		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.printTime(GENERIC_LOG, "getACDeviceInfo");
		runtimeService.checkpoint("ACDevice Info");

		try {
			// Each undetected process name gets the key "CAMsecProcName" plus its index. Names
			// that are null, empty or blacklisted get the prefix "OK-" and raise no event. For
			// example, ["", "x.exe"] gives {"OK-CAMsecProcName0": "", "CAMsecProcName1": "x.exe"}
			// and one critical event, assuming x.exe is not blacklisted.
			HashMap<String, Object> secretProcessTable = new HashMap<>();
			List<String> camSecretProcNameList = cameraInfo.getStaticUndetectedProcList();
			if (camSecretProcNameList != null) {
				for (int k = 0; k < camSecretProcNameList.size(); k++) {
					String processName = camSecretProcNameList.get(k);
					String key = "CAMsecProcName" + k;
					if(processName==null
							|| processName.isEmpty()
							|| UnsupportedVms.isTcpExeBlacklisted(processName)){
						// Empty or blacklisted process names are marked OK
						key = "OK-" + key;
					}else{
						remoteInformation.addEvents(new Events("New VMS Proc Detected", "349939023",
								"critical", "New VMS Proc Detected '"+processName+"'"));

					}
					secretProcessTable.put(key, processName);
				}
				// A null list, or an empty one, adds nothing to the debug data.
				if (!secretProcessTable.isEmpty()) {
					remoteInformation.addMapToDebug(secretProcessTable);
				}
			}

		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.checkpoint("VMS Process Info");

		try {
			HashMap<String, Object> secretProcessTable = new HashMap<>();
			// Works the same way as the camera table above, with the "ACMSsecProcName" prefix and
			// the ACMS blacklist. Here the event text does not include the process name.
			List<String> acDeviceSecretProcNameList = acDeviceInfo.getStaticUndetectedProcList();
			if (acDeviceSecretProcNameList != null) {
				for (int k = 0; k < acDeviceSecretProcNameList.size(); k++) {
					String processName = acDeviceSecretProcNameList.get(k);
					String key = "ACMSsecProcName" + k;
					if(processName==null
							|| processName.isEmpty()
							|| UnsupportedAcms.isTcpExeBlacklisted(processName)){
						// Empty or blacklisted process names are marked OK
						key = "OK-" + key;
					}else{
						remoteInformation.addEvents(new Events("New ACMS Proc Detected", "3499390232",
								"critical", "New ACMS Proc Detected"));

					}
					secretProcessTable.put(key, processName);
				}
				if (!secretProcessTable.isEmpty()) {
					remoteInformation.addMapToDebug(secretProcessTable);
				}
			}

		} catch (Exception e) {
			log.error("", e);
		}

		runtimeService.checkpoint("ACMS Process Info");




	}

	/**
	 * Returns at once on hosts other than Linux. On Linux the same serial and model fields used by
	 * the Windows probes are filled in from DMI data.
	 */
	private void discoverAllLinuxData() {
		if(!SystemUtils.IS_OS_LINUX) {
			return;
		}

		try {
			String winSerialNumReply = null;
			// Every line of the DMI output is tested, and the last matching line wins. "\tSerial
			// Number: XYZ " yields "XYZ " and is stored as "XYZ".
			Pattern serialNumberRegex = Pattern.compile("\\s*Serial Number: (.*)");
			for(String line : RunnerUtil.getDmi("system").split("\n")) {
				Matcher m;
				if((m = serialNumberRegex.matcher(line)).matches()) {
					winSerialNumReply = m.group(1);
				}
			}

			String winSerialNum = null;
			if (winSerialNumReply != null) {
				winSerialNum = winSerialNumReply.trim();
			}
			remoteInformation.setWinSerialNum(winSerialNum);
		} catch (Exception e) {
			log.error("", e);
		}

		try {
			// The product name is read with a 1000 ms timeout. The same "Name" stripping as on
			// Windows is applied before trimming.
			String winModelNumReply = Executor.ThreadedTimeoutExec("cat /sys/devices/virtual/dmi/id/product_name", 1000);
			String  winModelNum = null;
			if (winModelNumReply != null) {
				winModelNum = winModelNumReply.replace("Name", "").trim();
			}
			remoteInformation.setWinModelNum(winModelNum);
		} catch (ThreadingHelpers.ThreadCancellationException e) {
			log.debug("Exceptioned grabbing bio serialNum (fine)");
		} catch (Exception e) {
			log.error("", e);
		}



		// Unlike the probes above, this call is not inside a try block. An exception here leaves
		// discoverAllSystemData before the disk, network and StorStac steps.
		remoteInformation.addState(
				new HostState(null, "Runner version", "RA",
						RunnerUtil.getInstallVersion() + "", "Version", "Runner Version",
						remoteInformation.getTimeStamp()));
		runtimeService.checkpoint("Linux Basic Info");

	}

	/**
	 * Public and returns the live object being built, not a copy. Callers outside startCollection
	 * share it with any pass that is running.
	 */
	public RecordingAgentV2 discoverAllSystemData() {
		// Clears the checkpoints of any earlier call on this runtimeService.
		runtimeService.reset();
		log.debug("RemoteInformationV2 fsadStarted at: " + new Date());

		// This start time is used only to log how long collection took, in seconds, at the end.
		remoteInformation.setCollectionStartTime(System.currentTimeMillis());


		// Get prereq info
		this.getPrereqData();

		// General data collection
		discoverAllGeneralData();

		// The Windows and Linux methods each check the OS themselves, so it is safe to call both.
		// At most one does any work.
		discoverAllWindowsData();

		discoverAllLinuxData();

		// This runs after getPrereqData, whose network utilization devices are used here to update
		// NIC ports.
		discoverData(remoteInformation);

		// storstac
		discoverStorstac(remoteInformation);

		debugInfo.addGeneralDebug(remoteInformation);
		runtimeService.checkpoint("Debug Info");
		log.debug("RemoteInformation Data CollectionV2 - Time taken: "
				+ (System.currentTimeMillis() - remoteInformation.getCollectionStartTime()) / 1000.0 + " seconds");
		return remoteInformation;
	}

	private void grabLogFilesAndRockonEvents(){
		//Logging, RockOnTracker Events, and State Messages
		//Custom Agent Parameters for Logging
		Integer logLineCount = null;
		String logLineString = null;
		try {
			// A value that is not a String fails the cast and is caught here, the same way as a
			// failed lookup.
			logLineString = (String) configService.getCustomAgentParamsAsMap().get("logLines");
		} catch (Exception e1) {
			log.warn("exception getting logLines custom param", e1);
		}

		if(logLineString != null) {
			try {
				// For example, "200" gives 200. A value that is not a number leaves the count
				// null, and it is passed on as null.
				logLineCount = Integer.parseInt(logLineString);
			} catch (Exception e) {
				log.warn("exception parsing logLineString", e);
			}
		}

		LoggingUtils.addRACALogging(remoteInformation, logLineCount);

		//Additional Logging
		remoteInformation.setCustomAgentParams(configService.getCustomAgentParamsAsMap());
		remoteInformation.setTriggeredEvents(configService.getTriggeredEvents());

		//RockOn Events and Information States
		for(Events event : RockonTracker.getEvents()) {
			// These include the "Missing Identifier" events that the identifier check added
			// earlier in this pass.
			remoteInformation.addEvents(event);
		}
		remoteInformation.addStates(RockonTracker.getInfoStates());

	}

	/**
	 * Must run before any other step. The timestamp set here is read by every HostState built
	 * later in the pass.
	 */
	public void getPrereqData() {

		log.debug("Before Timestamp");
		remoteInformation.setTimeStamp(DateUtils.getDate());

		log.debug("Before v1SerialNum");
		remoteInformation.setSerialNumber(BasicConfig.getHostV1SerialNumber());

		log.debug("Before v2SerialNum");
		remoteInformation.setIdentifier(BasicConfig.getHostV2SerialNumber());

		log.debug("Before getNetworkDevicesAndUsage");
		// Not guarded, unlike the process list below. These utilization devices are used later by
		// discoverData to update NIC ports.
		remoteInformation.addNetworkUtilizationDevices(networkInfo.getNetworkDevicesAndUsage());

		log.debug("Before processes");
		try {
			remoteInformation.setProcesses(processInfo.getProcesses());
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Asks each info helper, and the static DmsUtils, to prepare its part of the given object for
	 * JSON. runFullRAGrab calls it after discovery.
	 */
	@Deprecated
	public void prepareForJson(RecordingAgentV2 raV2) {
		memoryInfo.prepareForJson(raV2);
		volumeInfo.prepareForJson(raV2);
		processorInfo.prepareForJson(raV2);
		boardInfo.prepareForJson(raV2);
		cameraInfo.prepareForJson(raV2);
		systemInfo.prepareForJson(raV2);
		nmapInfo.prepareForJson(raV2);
		DmsUtils.prepareForJson(raV2);
	}

	/**
	 * The parameter has the same name as the field. discoverAllSystemData passes the field itself,
	 * so both refer to the same object.
	 */
	private void discoverStorstac(RecordingAgentV2 remoteInformation) {
		runtimeService.startTimer(STORSTAC_LOG);
		try {
			storStacDiscovery.discoverAllStorStac(remoteInformation);
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(STORSTAC_LOG, "After DiscoverStorstac");
		runtimeService.checkpoint("Storstac Info");
	}

	/**
	 * Fills in volumes, iSCSI connections, shares, NICs and disk throughput, each step guarded so
	 * one failure does not stop the others.
	 */
	private void discoverData(RecordingAgentV2 remoteInformation) {

		runtimeService.startTimer(DISCOVER_LOG);

		// RAID TIME
		runtimeService.startTimer(RAID_LOG);

		try {
			// Volumes and such
			remoteInformation.addVolumes(volumeInfo.getVolumes());
			remoteInformation.addPartitions(volumeInfo.getUnmappedPartitions());
			remoteInformation.addScsiControllers(volumeInfo.getScsiControllers());

			// Initiators are stored first because the targets lookup on the next line reads them
			// back from remoteInformation.
			remoteInformation.setInitiators(volumeInfo.getIscsiInitiators());
			Collection<NetworkConnection> connections = networkInfo
					.getIscsiConnections(volumeInfo.getTargets(remoteInformation.getInitiators()));
			Connections connectionsObj = new Connections();
			connectionsObj.setIscsi(connections);
			remoteInformation.setConnections(connectionsObj);
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(RAID_LOG, "After getVolumes and getIscsiInitiators");
		runtimeService.checkpoint("Volume Info");

		// Getting shares
		try {
			remoteInformation.addDirectoryShares(volumeInfo.getShares());
		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(RAID_LOG, "After getShares");
		runtimeService.checkpoint("Share Info");

		try {
			// Network adapters, with ports updated from the utilization devices
			Collection<NIC> nics = networkInfo.getNetworkAdapters();
			// Uses the utilization devices gathered in getPrereqData to fill in the ports on the
			// freshly read adapters before they are added.
			networkInfo.updateNICPorts(remoteInformation.getNetworkUtilizationDevices(), nics);
			remoteInformation.addNetworkCards(nics);

		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(DISCOVER_LOG, "After addWmiNetworkDevices");

		runtimeService.checkpoint("Network Info");

		try {
			Collection<Partition> partIops = volumeInfo.getPartitionIops();
			Collection<Volume> volIops = volumeInfo.getVolumeIops();

			// Add IOPs values to volumes
			if (remoteInformation.getVolumes() != null) {
				// Volumes are copied into a Storage collection so they can be passed to
				// updatePartitionInfo together with the IOPS data read above.
				Collection<Storage> storage = new ArrayList<Storage>();
				for (Volume volume : remoteInformation.getVolumes()) {
					storage.add(volume);
				}
				volumeInfo.updatePartitionInfo(storage, partIops, volIops, false);
			}

			remoteInformation.addPartitionIOPS(partIops);

			// Total read and write throughput across partitions
			Double totalWriteThroughput = 0.0d;
			// The totals start at zero and add up every partition's read and write throughput. For
			// example, write values of 100.0 and 250.5 give a state of "350.5".
			Double totalReadThroughput = 0.0d;
			for (Partition partition : partIops) {

				totalWriteThroughput += partition.getThroughputWrite();
				totalReadThroughput += partition.getThroughputRead();
			}
			// With no partitions both totals stay 0.0 and are still reported, as "0.0".
			remoteInformation.addState(new ValueDescState("Total Write Throughput", "VOLUME",
					totalWriteThroughput + "", "Bytes per Second"));
			remoteInformation.addState(new ValueDescState("Total Read Throughput", "VOLUME",
					totalReadThroughput + "", "Bytes per Second"));

		} catch (Exception e) {
			log.error("", e);
		}
		runtimeService.printTime(DISCOVER_LOG, "After addWmiDisks");
		runtimeService.checkpoint("Disk Info");
	}
}
