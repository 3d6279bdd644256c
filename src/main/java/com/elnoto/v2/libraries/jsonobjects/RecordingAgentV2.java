/*
 * Collects everything one collection run learns about a host into a single Component: scalar host
 * facts, loose lists and maps, and child components. Hardware and storage items (CPUs, memory,
 * volumes, partitions, disk groups, controllers, initiators, targets, shares, NICs, devices) go
 * through the Component child methods. iSCSI sessions, partition I/O, sampled ports, processes,
 * sensors, switches, histograms and debug data sit in plain fields instead. The add methods append
 * and create their list on first use, while the set methods replace. getSearchedChildren merges
 * the children with the two management-system lists so searches also reach them.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.v2.libraries.jsonobjects.component.network.Connections;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DirectoryShare;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Initiator;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.component.system.CPU;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.Memory;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record of one collection on the host ("RA"): host data, states, events, and as children
 * every component found (volumes, unmapped partitions, disk groups, controllers, iSCSI initiators
 * and targets, shares, network cards, CPUs, memory, cameras and other devices). The video and
 * access-control systems are kept in their own lists and searched as children too. It is stored
 * and sent as JSON.
 */
public class RecordingAgentV2 extends Component {
	private static final long serialVersionUID = 1L;

	/**
	 * timeStamp is a Date, while collectionStartTime is a primitive long, so the latter reads 0
	 * until set and is never null.
	 */
	private Date timeStamp;
	private long collectionStartTime;
	private String serverType;
	private String serialNumber;
	private String winSerialNum;
	private String winModelNum;
	private String osName;
	private String osArchitecture;
	private String timeZoneID;
	private Long timeZoneOffset;
	private String raVersion;
	private String caVersion;
	/**
	 * Boxed so it can be absent; isCA() turns an absent value into false.
	 */
	private Boolean isCA;
	private String tomcatVersion;
	private String snmpTrapPort;
	private Long fastPollCameraSeconds;
	private Boolean pendingReboot;
	private Boolean openHardwareMonitorRunning;
	private String vmsLogin;
	private String vmsPass;
	private SystemData systemInfo;
	/**
	 * bios, the sensor, switch and histogram lists and triggeredEvents are typed Object, so
	 * whatever shape the collectors build is stored as is.
	 */
	private Object bios;
	private List<Object> wmiHwMonitors;
	private List<Object> switches;
	private List<Object> histograms;
	private Object triggeredEvents;
	/**
	 * Created by the first addIscsiInfo call with a non-null argument; null until then.
	 */
	private List<Iscsi> iscsiInfo;
	private List<Dms> vmsList;
	private List<Dms> acmsList;
	private List<Port> networkUtilizationDevices;
	private List<Partition> partitionIOPS;
	private Connections connections;
	private Collection<ProcessItem> processes;
	private String[] routingTable;
	private Map<String, Object> customAgentParams;
	private Map<String, Object> debug;

	@Override
	protected Collection<Component> getSearchedChildren() {
		// Copies the child list first so that adding the management systems never changes the
		// stored children. The result lists children first, then video systems, then
		// access-control systems.
		Collection<Component> all = new ArrayList<Component>(getComponents());
		if (vmsList != null) {
			all.addAll(vmsList);
		}
		if (acmsList != null) {
			all.addAll(acmsList);
		}
		return all;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getCollectionStartTime() {
		return collectionStartTime;
	}

	public void setCollectionStartTime(long collectionStartTime) {
		this.collectionStartTime = collectionStartTime;
	}

	/** "WINDOWS" or "LINUX". */
	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setWinSerialNum(String winSerialNum) {
		this.winSerialNum = winSerialNum;
	}

	public void setWinModelNum(String winModelNum) {
		this.winModelNum = winModelNum;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsArchitecture() {
		return osArchitecture;
	}

	public void setOsArchitecture(String osArchitecture) {
		this.osArchitecture = osArchitecture;
	}

	public void setTimeZoneID(String timeZoneID) {
		this.timeZoneID = timeZoneID;
	}

	/**
	 * Takes a primitive long, so once set the offset is never null; it is stored boxed.
	 */
	public void setTimeZoneOffset(long timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public void setRaVersion(String raVersion) {
		this.raVersion = raVersion;
	}

	public void setCaVersion(String caVersion) {
		this.caVersion = caVersion;
	}

	public boolean isCA() {
		// Boolean.TRUE.equals gives false both for false and for a flag that was never set (null).
		return Boolean.TRUE.equals(isCA);
	}

	public void setIsCA(boolean isCA) {
		this.isCA = isCA;
	}

	public void setTomcatVersion(String tomcatVersion) {
		this.tomcatVersion = tomcatVersion;
	}

	public void setSnmpTrapPort(String snmpTrapPort) {
		this.snmpTrapPort = snmpTrapPort;
	}

	public void setFastPollCameraSeconds(Long fastPollCameraSeconds) {
		this.fastPollCameraSeconds = fastPollCameraSeconds;
	}

	public void setPendingReboot(Boolean pendingReboot) {
		this.pendingReboot = pendingReboot;
	}

	public void setOpenHardwareMonitorRunning(Boolean openHardwareMonitorRunning) {
		this.openHardwareMonitorRunning = openHardwareMonitorRunning;
	}

	public void setVmsLogin(String vmsLogin) {
		this.vmsLogin = vmsLogin;
	}

	public void setVmsPass(String vmsPass) {
		this.vmsPass = vmsPass;
	}

	public SystemData getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(SystemData systemInfo) {
		this.systemInfo = systemInfo;
	}

	public void setBios(Object bios) {
		this.bios = bios;
	}

	/** Adds sensor readings (IPMI, OpenHardwareMonitor); a collection adds each of its elements. */
	public void addWmiHwMonitor(Object monitor) {
		wmiHwMonitors = addTo(wmiHwMonitors, monitor);
	}

	/** Adds network switches; a collection adds each of its elements. */
	public void addSwitches(Object switchesToAdd) {
		switches = addTo(switches, switchesToAdd);
	}

	/** Adds histograms; a collection adds each of its elements. */
	public void addHistograms(Object histogramsToAdd) {
		histograms = addTo(histograms, histogramsToAdd);
	}

	public void setTriggeredEvents(Object triggeredEvents) {
		this.triggeredEvents = triggeredEvents;
	}

	/**
	 * Shared by the sensor, switch and histogram adders. A null input returns the list untouched,
	 * still null if it was never created. Otherwise the list is created on first use and a
	 * Collection is unpacked one level. Example: adding [a, b] and then c yields [a, b, c]. A Map
	 * is not a Collection, so adding one adds the map as a single element. An empty collection
	 * still creates an empty list.
	 */
	private static List<Object> addTo(List<Object> list, Object toAdd) {
		if (toAdd == null) {
			return list;
		}
		if (list == null) {
			list = new ArrayList<Object>();
		}
		if (toAdd instanceof Collection) {
			list.addAll((Collection<?>) toAdd);
		} else {
			list.add(toAdd);
		}
		return list;
	}

	public void addIscsiInfo(Collection<? extends Iscsi> sessions) {
		if (sessions != null) {
			if (iscsiInfo == null) {
				iscsiInfo = new ArrayList<Iscsi>();
			}
			// Appends, so calling twice keeps both batches, including any duplicates.
			iscsiInfo.addAll(sessions);
		}
	}

	public void setVmsList(Collection<? extends Dms> vmsList) {
		// Copies the caller's collection so later changes to it do not reach the record; null
		// clears the list.
		this.vmsList = vmsList == null ? null : new ArrayList<Dms>(vmsList);
	}

	public void setAcmsList(Collection<? extends Dms> acmsList) {
		this.acmsList = acmsList == null ? null : new ArrayList<Dms>(acmsList);
	}

	/**
	 * This and the device and hardware adders below all hand their items to the Component child
	 * store, where getSearchedChildren finds them.
	 */
	public void addCpuInfo(Collection<CPU> cpus) {
		addComponents(cpus);
	}

	/** Adds physical and swap memory entries. */
	public void addMemories(Collection<Memory> memories) {
		addComponents(memories);
	}

	public void addIoTDevices(Collection<IoTDevice> devices) {
		addComponents(devices);
	}

	public void addAccessControlDevices(Collection<AccessControlDevice> devices) {
		addComponents(devices);
	}

	/** The volumes (a copy); never null. */
	public Collection<Volume> getVolumes() {
		// Filters the children by type and copies them, so editing the returned list never alters
		// the record.
		return new ArrayList<Volume>(getComponentsSubtype(Volume.class));
	}

	public void addVolumes(Collection<Volume> volumes) {
		addComponents(volumes);
	}

	/** Adds partitions that belong to no volume. */
	public void addPartitions(Collection<Partition> partitions) {
		addComponents(partitions);
	}

	/** Adds partitions carrying the latest I/O counters (kept apart from the component tree). */
	public void addPartitionIOPS(Collection<Partition> partitions) {
		if (partitions != null) {
			if (partitionIOPS == null) {
				partitionIOPS = new ArrayList<Partition>();
			}
			partitionIOPS.addAll(partitions);
		}
	}

	public void setDiskGroups(Collection<DiskGroup> diskGroups) {
		// Uses setComponentsSubtype on the DiskGroup children instead of appending through
		// addComponents as the add methods do.
		setComponentsSubtype(DiskGroup.class, diskGroups);
	}

	public void addScsiControllers(Collection<ScsiManager> controllers) {
		addComponents(controllers);
	}

	/** The iSCSI initiators (a copy); never null. */
	public Collection<Initiator> getInitiators() {
		return new ArrayList<Initiator>(getComponentsSubtype(Initiator.class));
	}

	public void setInitiators(Collection<Initiator> initiators) {
		setComponentsSubtype(Initiator.class, initiators);
	}

	public void setTargets(Collection<Target> targets) {
		setComponentsSubtype(Target.class, targets);
	}

	public void setConnections(Connections connections) {
		this.connections = connections;
	}

	public void addDirectoryShares(Collection<DirectoryShare> shares) {
		addComponents(shares);
	}

	public void addNetworkCards(Collection<NIC> nics) {
		addComponents(nics);
	}

	/** The ports sampled for network usage; never null. */
	public Collection<Port> getNetworkUtilizationDevices() {
		// Returns the live list when present, so changes to it change the record. When absent, it
		// returns a fresh empty list that is not stored.
		if (networkUtilizationDevices == null) {
			return new ArrayList<Port>();
		}
		return networkUtilizationDevices;
	}

	public void addNetworkUtilizationDevices(Collection<Port> ports) {
		if (ports != null) {
			if (networkUtilizationDevices == null) {
				networkUtilizationDevices = new ArrayList<Port>();
			}
			networkUtilizationDevices.addAll(ports);
		}
	}

	public void setProcesses(Collection<ProcessItem> processes) {
		// Copied like the management-system lists; null clears.
		this.processes = processes == null ? null : new ArrayList<ProcessItem>(processes);
	}

	public void setRoutingTable(String[] routingTable) {
		// The array is kept as given, not copied.
		this.routingTable = routingTable;
	}

	public void setCustomAgentParams(Map<String, Object> customAgentParams) {
		// The map is kept as given, not copied, unlike the debug data.
		this.customAgentParams = customAgentParams;
	}

	/** Adds every entry of the map to the debug data. */
	public void addMapToDebug(Map<String, ?> map) {
		if (map != null) {
			// Each entry goes through addObjectToDebug, so collection values are copied and
			// existing keys are overwritten.
			for (Map.Entry<String, ?> e : map.entrySet()) {
				addObjectToDebug(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Adds one debug entry. A collection is stored as a list copy, so a view (such as a map's
	 * values) neither changes afterwards nor stops the record from being copied or stored.
	 */
	public void addObjectToDebug(String key, Object value) {
		// The map is created on first use and keeps entries in insertion order.
		if (debug == null) {
			debug = new LinkedHashMap<String, Object>();
		}
		// Only a Collection is copied, and only one level deep; maps, arrays and other values are
		// stored as they are. Putting a key that already exists replaces its value.
		debug.put(key, value instanceof Collection ? new ArrayList<Object>((Collection<?>) value) : value);
	}
}
