/*
 * Fast polling job that compares cached snapshots of IP devices and critical DMS services with
 * fresh probes, and queues an alert when their state changes. After a full run, postRARunPrep
 * stores minified copies of the devices and of the critical services. childExecute then loads
 * those caches, re-probes cameras and access control devices by IP address, refreshes Windows
 * services through the injected VMS beans, and collects what changed. Changed items are added to
 * the recent recording agent shell, prepared for JSON and queued, and then the caches are written
 * back. The cachedDevices and cachedDmsCollection fields carry state from the two check methods
 * into childExecute, so those checks must run first.
 */
package com.elnoto.v2.fastpolling;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.discovery.RaDiscoveryClass;
import com.elnoto.v2.discovery.ipdevices.ACDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDeviceStats;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class CameraFastPoll extends FastPoll {
	private static Logger log = Logger.getLogger(CameraFastPoll.class.getName());

	@Inject
	private RaDiscoveryClass			raDiscoveryClass;
	@Inject
	private RAConfigService				configService;
	@Inject
	private CameraInfo					cameraInfo;
	@Inject
	private ACDeviceInfo				acDeviceInfo;
	@Inject
	private FirmwareUpgradeEventTracker	firmwareUpgradeEventTracker;
	@Inject
	private ServiceService				serviceService;
	@Inject
	private QueueDao					queueDao;
	@Inject
	private Instance<VmsClass>			vmses;

	/**
	 * Static, so the job detail and trigger are held once per class, not per bean instance, and
	 * reached through the FastPoll accessor overrides below.
	 */
	private static JobDetail			jobDetail				= null;
	private static Trigger				trigger					= null;
	/**
	 * Timeout of 1000 * 90 = 90,000 ms, named after the class and returned by getTimedLock.
	 */
	private static TimedLock			timedLock				= new TimedLock(1000 * 90, CameraFastPoll.class
																	.getSimpleName());

	@Override
	protected JobDetail getStaticJobDetail() {
		return jobDetail;
	}

	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) {
		CameraFastPoll.jobDetail = jobDetail;
	}

	@Override
	protected Trigger getStaticTrigger() {
		return trigger;
	}

	@Override
	protected void setStaticTrigger(Trigger trig) {
		// Only the first trigger is kept; later calls are ignored until wipeStaticTrigger sets it
		// back to null.
		if (trigger == null) {
			trigger = trig;
		}
	}

	@Override
	protected void wipeStaticTrigger() {
		trigger = null;
	}

	@Override
	protected TimedLock getTimedLock() {
		return timedLock;
	}

	/**
	 * Field-name lists passed to Component.getDeepCopyWithOnlyIdentifier in postRARunPrep when the
	 * minified cache entries are built; basicDevExclusion names ipAddr and online, which
	 * checkToAlertOnDevices later reads from the cache.
	 */
	public static String[]		dmsExclusion			= { "vmsNameFromAgent" };
	public static String[]		dmsServiceExclusion		= { "serviceName", "displayName", "serviceState", "online",
																"isCritical" };
	public static String[]		basicDevExclusion		= { "ipAddr", "online", "components" };
	public static String[]		basicDevStatsExclusion	= { "online" };
	/**
	 * Set by checkToAlertOnDevices; the online state of these objects is updated in place there,
	 * so storing this collection in childExecute saves the new states.
	 */
	private Collection<IPDevice>	cachedDevices;
	/**
	 * Set by alertOnDms, whose service states are changed in place before childExecute stores the
	 * collection again.
	 */
	private Collection<Dms>			cachedDmsCollection;

	@Override
	protected Long getMillisecondsBetweenPolls() {
		// The configured interval is in seconds, so 30 becomes 30 * 1000 = 30,000 ms; a missing
		// setting is returned as null instead of a number.
		Long secondInterval = configService.getCameraFastAlertIntervalInSeconds();
		if (secondInterval == null) {
			return null;
		}
		return secondInterval * 1000;
	}

	@Override
	protected String getStartDateConfigLookup() {
		return "FAST_START_DATE_CAMERA_POLL";
	}

	@Override
	public void childExecute(JobExecutionContext jec) throws JobExecutionException {
		try {
			Collection<IPDevice> devicesToAlertOn = checkToAlertOnDevices();
			Collection<Dms> dmsToAlertOn = alertOnDms();
			if ((devicesToAlertOn == null || devicesToAlertOn.isEmpty())
					&& (dmsToAlertOn == null || dmsToAlertOn.isEmpty())) {
				return;
			}

			// We need to send this off to be recorded
			RecordingAgentV2 raShell = configService.getRecentRAShell();

			// The shell gets only the components that changed: whole DMS entries with a changed
			// critical service, and changed devices or device event results.
			if (dmsToAlertOn != null && !dmsToAlertOn.isEmpty()) {
				raShell.addComponents(dmsToAlertOn);
			} else {
				log.debug("No DMS to alert on!");
			}
			if (devicesToAlertOn != null && !devicesToAlertOn.isEmpty()) {
				raShell.addComponents(devicesToAlertOn);
			} else {
				log.debug("No devices to alert on!");
			}

			log.debug("Size of deviceToAlertOn: " + (devicesToAlertOn == null ? 0 : devicesToAlertOn.size()));
			raShell.setTimeStamp(DateUtils.getDate());
			log.debug(GsonUtils.getPrettyBasicGson().toJson(raShell));
			// The shell is prepared after its timestamp is set and before it is serialized into
			// the queue entry.
			raDiscoveryClass.prepareForJson(raShell);
			log.debug("AFTER PREPARE");
			log.debug(GsonUtils.getPrettyBasicGson().toJson(raShell));

			QueueDto alertToQueue = new QueueDto();
			alertToQueue.setJsonViaObject(raShell);
			alertToQueue.setPriority(1);
			alertToQueue.setQueueDate(new Date());
			// Expires 1000 * 60 * 20 = 1,200,000 ms, that is 20 minutes, after it is queued.
			alertToQueue.setExpireDate(new Date(new Date().getTime() + 1000 * 60 * 20));
			alertToQueue.setType(QueueDto.AlertType.FAST_CAMERA);

			try {
				queueDao.addToQueue(alertToQueue);
				log.debug("QUEUEING: ");
				log.debug(GsonUtils.getPrettyBasicGson().toJson(alertToQueue));

				if (cachedDevices != null) {
					log.debug("Caching " + cachedDevices.size() + " IPDevices after fastpoll");
				} else {
					log.debug("CachedDevices was null");
				}
				// Reached only after addToQueue succeeds; if it throws SQLException, neither cache
				// is stored in this method.
				configService.storeRecentDeviceGrab(cachedDevices);
				configService.storeRecentDmsGrab(cachedDmsCollection);
			} catch (SQLException ex) {
				log.error("", ex);
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Returns null when no DMS cache exists, otherwise a possibly empty list of cached DMS entries
	 * whose critical services changed state.
	 */
	private Collection<Dms> alertOnDms() {
		// Get old services
		Collection<Dms> dmsToAlertOn = new ArrayList<Dms>();
		cachedDmsCollection = configService.getRecentDmsGrab();
		if (cachedDmsCollection == null || cachedDmsCollection.isEmpty()) {
			log.debug("No cached DMS in fastpoll");
			return null;
		}

		// Construct all new services
		serviceService.constructOrRefresh();
		Map<String, WindowsServiceItem> services = new HashMap<String, WindowsServiceItem>();
		// Services are keyed by name, so when two VMS beans report the same name the one iterated
		// later replaces the earlier.
		for (VmsClass vms : vmses) {
			for (WindowsServiceItem item : vms.getDmsServices()) {
				services.put(item.getServiceName(), item);
			}
		}

		// Compare old and new services
		for (Dms cachedDms : cachedDmsCollection) {
			boolean alert = false;
			for (WindowsServiceItem cachedService : cachedDms
					.getComponentsSubtype(WindowsServiceItem.class)) {
				if (!cachedService.isCritical()) {
					continue;
				}
				String cachedStatus = cachedService.getServiceState();

				WindowsServiceItem refreshedService = services.get(cachedService
						.getServiceName());
				String currentStatus = null;
				if (refreshedService != null) {
					currentStatus = refreshedService.getServiceState();
					log.debug("Current status for '"
							+ cachedService.getServiceName() + "' is " + currentStatus);
				}
				// A critical service no VMS reports any more is treated as "NOT INSTALLED".
				if (currentStatus == null) {
					currentStatus = "NOT INSTALLED";
				}
				// Only crossing the RUNNING boundary counts: RUNNING to STOPPED, or NOT INSTALLED
				// to RUNNING, raises an alert, while STOPPED to NOT INSTALLED does not and leaves
				// the cached state unchanged.
				if (cachedStatus.equals("RUNNING") && !currentStatus.equals("RUNNING") ||
						!cachedStatus.equals("RUNNING") && currentStatus.equals("RUNNING")) {
					log.debug("They are different");
					// The cached object is updated in place, so the stored cache holds the new
					// state and the same change does not alert again on the next poll.
					cachedService.setServiceState(currentStatus);
					if (refreshedService != null) {
						cachedService.setPid(refreshedService.getPid());
					}
					alert = true;
				}
			}
			if (alert) {
				dmsToAlertOn.add(cachedDms);
			}
		}
		log.debug("Cached services being written to disk:");
		return dmsToAlertOn;
	}

	@Override
	protected void postRARunPrep(RecordingAgentV2 raV2) {
		// Keep a minified copy of each device with only its basic stats
		Collection<IPDevice> deviceList = raV2.getComponentsSubtype(IPDevice.class, true);
		// A HashSet, so copies that are equal under IPDevice.equals are stored only once.
		Collection<IPDevice> minifiedDeviceList = new HashSet<IPDevice>();
		for (IPDevice dev : deviceList) {
			IPDevice minDevice = (IPDevice) Component.getDeepCopyWithOnlyIdentifier(
					dev, basicDevExclusion);
			Collection<IPDeviceStats> fullDeviceStats = minDevice
					.getComponentsSubtype(IPDeviceStats.class, true);
			minDevice.removeComponentsbySubtype(IPDeviceStats.class);
			minDevice.removeComponentsbySubtype(Port.class);
			// When a device has several stats entries, only the first one the iterator returns is
			// kept; one without any (an IoT device, a Mobotix camera) is kept without stats.
			if (fullDeviceStats != null && !fullDeviceStats.isEmpty()) {
				IPDeviceStats minDeviceStats = (IPDeviceStats) Component
						.getDeepCopyWithOnlyIdentifier(
								fullDeviceStats.iterator().next(), basicDevStatsExclusion);
				minDevice.addComponent(minDeviceStats);
			}
			minifiedDeviceList.add(minDevice);
		}
		configService.storeRecentDeviceGrab(minifiedDeviceList);

		// We care only about critical DMS services
		Collection<Dms> dmsList = raV2.getComponentsSubtype(Dms.class, true);
		Set<Dms> minDmsList = null;
		for (Dms dms : dmsList) {
			Set<WindowsServiceItem> dmsServices = dms.getComponentsSubtype(
					WindowsServiceItem.class, true);
			Dms minDms = (Dms) Component.getDeepCopyWithOnlyIdentifier(dms, dmsExclusion);
			for (WindowsServiceItem service : dmsServices) {
				// A null critical flag is treated as not critical.
				if (service.isCritical() == null || !service.isCritical()) {
					continue;
				}
				minDms.addComponent(Component.getDeepCopyWithOnlyIdentifier(service,
						dmsServiceExclusion));
			}
			// A DMS with no critical service is left out. minDmsList stays null until one
			// qualifies, so if none does, null is stored as the DMS cache.
			if (!minDms.getComponents().isEmpty()) {
				minDmsList = GeneralUtils.initSet(minDmsList);
				minDmsList.add(minDms);
			}
		}
		configService.storeRecentDmsGrab(minDmsList);
	}

	/**
	 * @return The list of devices that should be pushed to agent (ie - devices which have changed online status; devices whose events have just changed)
	 */
	private Collection<IPDevice> checkToAlertOnDevices() {
		Collection<IPDevice> devicesToAlertOn = new ArrayList<IPDevice>();

		log.debug(new Date() + "FASTCAMERA");
		// Returns null when the device cache is empty, otherwise a possibly empty list that may
		// hold both a cached device and its fresh probe result.
		cachedDevices = configService.getRecentDeviceGrab();
		if (cachedDevices == null || cachedDevices.isEmpty()) {
			log.info("THERE WERE NO DEVICES BEFORE, NOTHING CAN GO OFFLINE");
			return null;
		}

		Collection<IPDevice> newDeviceRun = new ArrayList<IPDevice>();
		for (IPDevice dev : cachedDevices) {
			log.debug("IPDevice: " + dev.getClass().getSimpleName());
			// Events are cleared on every cached device, so events carried over from an earlier
			// run are not sent again with a status change.
			dev.clearEvents();
			IPDevice newDev = null;
			// Only cameras and access control devices get a fresh shell to probe; any other cached
			// type, such as an IoT device, gets no fresh values and so is never alerted on.
			if (dev instanceof Camera) {
				newDev = new Camera(dev.getIpAddr());
			} else if (dev instanceof AccessControlDevice) {
				newDev = new AccessControlDevice(dev.getIpAddr());
			}
			if (newDev != null) {
				newDev.setIsPingable(null);
				newDeviceRun.add(newDev);
			}
		}
		for (IPDevice dev : cachedDevices) {
			log.debug(dev.getIpAddr().getHostAddress() + " "
					+ dev.getClass().getSimpleName() + " - "
					+ dev.getOnline());
		}
		log.debug("New");
		for (IPDevice dev : newDeviceRun) {
			log.debug(dev.getIpAddr().getHostAddress() + " "
					+ dev.getClass().getSimpleName() + " - "
					+ dev.getOnline());
		}

		// Grab all of the latest basic stats of each camera
		// CAMERAS FIRST
		Collection<Camera> camerasToProbe = new ArrayList<Camera>();
		Collection<AccessControlDevice> acDevicesToProbe = new ArrayList<AccessControlDevice>();
		for (IPDevice dev : newDeviceRun) {
			if (dev.getClass().getSimpleName().equals(Camera.class.getSimpleName())) {
				camerasToProbe.add((Camera) dev);
			} else if (dev.getClass().getSimpleName()
					.equals(AccessControlDevice.class.getSimpleName())) {
				acDevicesToProbe.add((AccessControlDevice) dev);
			}
		}
		Map<InetAddress, Camera> ipToCamMapNewValues = cameraInfo
				.getStatsNeededForOfflineCheck(camerasToProbe);
		// NOW ACCESS CONTROL
		Map<InetAddress, AccessControlDevice> ipToACMapNewValues = acDeviceInfo
				.getStatsNeededForOfflineCheck(acDevicesToProbe);

		// Now relate back to online status
		ipToCamMapNewValues = cameraInfo.determineOnline(ipToCamMapNewValues);
		ipToACMapNewValues = acDeviceInfo.determineOnline(ipToACMapNewValues);

		// Get latest firmware status
		ipToCamMapNewValues = firmwareUpgradeEventTracker
				.addFirmwareStatus(ipToCamMapNewValues);
		// Build up the new device map
		Map<InetAddress, IPDevice> ipToDeviceMapNewValues = new HashMap<InetAddress, IPDevice>();
		if (ipToCamMapNewValues != null) {
			ipToDeviceMapNewValues.putAll(ipToCamMapNewValues);
		}
		if (ipToACMapNewValues != null) {
			// Access control results are added after cameras, so if both report the same IP
			// address, the access control device is the one kept.
			ipToDeviceMapNewValues.putAll(ipToACMapNewValues);
		}

		Iterator<IPDevice> devIterator = cachedDevices.iterator();
		while (devIterator.hasNext()) {
			// Each cached device is checked against the fresh probe result by IP address; one the
			// probe did not return is skipped. The cache is rewritten after each device only while
			// no device is to be alerted on: a changed state is stored once its alert is queued.
			IPDevice cachedDev = devIterator.next();
			log.debug("Device type: " + cachedDev.getClass().getName());
			// We do not handle IoT devices in fast polling
			if (!(cachedDev instanceof IoTDevice)) {
				IPDevice newCameraValues = ipToDeviceMapNewValues.get(cachedDev.getIpAddr());
				// Online states are compared with a null-safe equals: cached true and fresh false
				// alerts, null against null does not, and a device missing from the probe results
				// is skipped.
				if (newCameraValues != null && !GeneralUtils.nullSafeEquals(newCameraValues.getOnline(), cachedDev.getOnline())) {
					log.debug("ADDING DEVICE TO ALERT BECAUSE ITS STATUS CHANGED: "
							+ cachedDev.getIpAddr().getHostAddress() + " from " + cachedDev.getOnline() + " to "
							+ newCameraValues.getOnline());
					cachedDev.setOnline(newCameraValues.getOnline());
					cachedDev.setIsPingable(newCameraValues.isPingable());
					devicesToAlertOn.add(cachedDev);
				}
				if (newCameraValues != null && newCameraValues.getEvents() != null) {
					// A fresh result that carries events is queued as a separate object, so one
					// device can be queued twice, once for its status and once for its events.
					devicesToAlertOn.add(newCameraValues);
				}
			}

			// Record what happened so that we can do the next iteration
			if (devicesToAlertOn.isEmpty()) {
				configService.storeRecentDeviceGrab(cachedDevices);
			}

		}

		return devicesToAlertOn;
	}

	/**
	 * Standalone entry point that appends a fixed string to a fixed file path; it uses no other
	 * member of the class.
	 */
	public static void main(String[] args) {
		FileSystemUtils.appendStringToFile("C:/Test.txt", "ll");
	}
}
