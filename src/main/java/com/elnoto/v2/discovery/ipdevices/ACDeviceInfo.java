package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * The access-control panels of this host: those the detected access-control systems (ACMS)
 * report and those their programs are connected to, with their online state; and the programs
 * that talk to panels but belong to no detected ACMS.
 */
@ApplicationScoped
@Default
public class ACDeviceInfo {
	private static Logger log = Logger.getLogger(ACDeviceInfo.class.getName());
	/** The panel port (3001, the common controller port) and the web ports of a panel. */
	private static final int PANEL_PORT = 3001;
	/**
	 * The order matters: PANEL_PORT is passed again separately to connectedDevices.
	 */
	static final int[] PANEL_PORTS = { PANEL_PORT, 80, 443 };

	/**
	 * Static, so the result of the last getDeviceInfo call is shared by every instance and
	 * returned by getStaticUndetectedProcList.
	 */
	private static List<String> undetectedProcList = new ArrayList<>();

	@Inject
	private NetstatInfo netstatInfo;

	public Map<InetAddress, AccessControlDevice> getDeviceInfo(List<AcmsClass> acmsList) {
		Map<InetAddress, AccessControlDevice> devices = new LinkedHashMap<>();
		Set<String> acmsExes = new HashSet<>();
		if (acmsList != null) {
			for (AcmsClass acms : acmsList) {
				try {
					Map<InetAddress, AccessControlDevice> found = acms.getDeviceDataFromDms(devices);
					// An ACMS may fill the given map itself and return it. Only a separate map is
					// merged, and entries already present keep their data.
					if (found != null && found != devices) {
						found.forEach(devices::putIfAbsent);
					}
					for (String exe : acms.getConnectionProcessNames()) {
						// Lower-cased, so names reported in different case count as one program.
						acmsExes.add(exe.toLowerCase());
					}
				} catch (Exception e) {
					log.error("Could not get devices from " + acms.getClass().getSimpleName(), e);
				}
			}
		}
		// A null address from an ACMS is dropped before the connected panels are added and probed.
		devices.remove(null);
		// Panels found only through connections are created with computeIfAbsent, so a device an
		// ACMS reported keeps its data.
		undetectedProcList = CameraInfo.connectedDevices(netstatInfo.getTcpConnections(), acmsExes, PANEL_PORTS,
				PANEL_PORT, ip -> devices.computeIfAbsent(ip, AccessControlDevice::new));
		// Probing must come first, because determineOnline reads the probe results.
		getStatsNeededForOfflineCheck(devices.values());
		determineOnline(devices);
		return devices;
	}

	public List<String> getStaticUndetectedProcList() {
		return undetectedProcList;
	}

	/** Probes each panel (ping, and its panel ports) and records the result on it in place. */
	public Map<InetAddress, AccessControlDevice> getStatsNeededForOfflineCheck(
			Collection<AccessControlDevice> devices) {
		return CameraInfo.probe(devices, PANEL_PORTS);
	}

	/** Sets each panel online when its last probe reached a panel port, else offline. */
	public Map<InetAddress, AccessControlDevice> determineOnline(Map<InetAddress, AccessControlDevice> devices) {
		if (devices != null) {
			devices.values().forEach(CameraInfo::decideOnline);
		}
		return devices;
	}
}
