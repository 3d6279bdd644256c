package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDeviceStats;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * The cameras of this host: those the detected video systems (VMS) report and those their
 * programs are connected to, with their online state; and the programs that pull camera streams
 * but belong to no detected VMS.
 */
@ApplicationScoped
@Default
public class CameraInfo {
	private static Logger log = Logger.getLogger(CameraInfo.class.getName());
	/** Ports a camera serves on: web, secure web, RTSP. */
	static final int[] CAMERA_PORTS = { 80, 443, 554 };
	private static final int RTSP_PORT = 554;
	private static final int probeTimeoutMs = 1000;

	/** Programs streaming from cameras that no detected VMS accounts for, from the last getDeviceInfo. */
	private static List<String> undetectedProcList = new ArrayList<>();

	@Inject
	private NetstatInfo netstatInfo;

	/**
	 * Asks each VMS for its cameras, adds the hosts its programs reach on a camera port, and probes
	 * them all. The programs with RTSP connections that no VMS names become the undetected list.
	 */
	public Map<InetAddress, Camera> getDeviceInfo(List<VmsClass> vmsList) {
		// Insertion order is kept, so cameras stay in the order the VMSs report them, followed by
		// those found only through connections.
		Map<InetAddress, Camera> cams = new LinkedHashMap<>();
		Set<String> vmsExes = new HashSet<>();
		if (vmsList != null) {
			for (VmsClass vms : vmsList) {
				try {
					// A VMS may fill the given map or return a new one; both are kept.
					Map<InetAddress, Camera> found = vms.getDeviceDataFromDms(cams);
					// When a VMS fills the given map there is nothing to merge. For a new map, the
					// first camera seen for an address is kept.
					if (found != null && found != cams) {
						found.forEach(cams::putIfAbsent);
					}
				} catch (Exception e) {
					// A failing VMS loses only its own cameras. Its program names are still
					// collected below.
					log.error("Could not get cameras from " + vms.getClass().getSimpleName(), e);
				}
				try {
					for (String exe : vms.getConnectionProcessNames()) {
						// These are lower-cased because connectedDevices compares lower-cased
						// program names.
						vmsExes.add(exe.toLowerCase());
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
		// A camera with no address can't be probed or matched to a connection.
		cams.remove(null);
		// A host reached on a camera port gets a new Camera only when no VMS already reported that
		// address. The undetected list is replaced on every call.
		undetectedProcList = connectedDevices(netstatInfo.getTcpConnections(), vmsExes, CAMERA_PORTS, RTSP_PORT,
				ip -> cams.computeIfAbsent(ip, Camera::new));
		// The probe must come first: decideOnline reads the IPDeviceStats child that the probe
		// adds.
		getStatsNeededForOfflineCheck(cams.values());
		determineOnline(cams);
		return cams;
	}

	/**
	 * Hands each remote host that a known program reaches on one of the device ports to
	 * {@code addDevice}, and returns the names of the other programs (once each; "" when the owner
	 * is unknown) that hold a connection to {@code watchedPort}.
	 */
	static List<String> connectedDevices(List<NetstatInfo.TcpConnection> connections, Set<String> knownExes,
			int[] devicePorts, int watchedPort, Consumer<InetAddress> addDevice) {
		List<String> undetected = new ArrayList<>();
		for (NetstatInfo.TcpConnection c : connections) {
			// Only open connections to a definite remote host count. A wildcard remote address
			// says nothing about a device.
			if (!"ESTABLISHED".equals(c.state) || c.remoteIp == null || c.remoteIp.isAnyLocalAddress()) {
				continue;
			}
			// A connection with no owner name counts under "", so it can still be listed as
			// undetected.
			String exe = c.exe == null ? "" : c.exe;
			// knownExes must hold lower-case names to match here.
			if (knownExes.contains(exe.toLowerCase())) {
				for (int port : devicePorts) {
					if (c.remotePort == port) {
						addDevice.accept(c.remoteIp);
					}
				}
			} else if (c.remotePort == watchedPort && !undetected.contains(exe)) {
				undetected.add(exe);
			}
		}
		return undetected;
	}

	/** Every camera of the record gets a definite online state before it is sent. */
	public void prepareForJson(RecordingAgentV2 ri) {
		for (Camera cam : ri.getComponentsSubtype(Camera.class, true)) {
			// Cameras that already have a state keep it. Only those still without one are decided
			// here.
			if (cam.getOnline() == null) {
				determineOnline(cam);
			}
		}
	}

	public List<String> getStaticUndetectedProcList() {
		return undetectedProcList;
	}

	/**
	 * Probes each camera (ping, and its camera ports) and records the result on it in place: the
	 * pingable flag and one IPDeviceStats child whose online is whether a camera port answered.
	 */
	public Map<InetAddress, Camera> getStatsNeededForOfflineCheck(Collection<Camera> cameras) {
		return probe(cameras, CAMERA_PORTS);
	}

	public Map<InetAddress, Camera> determineOnline(Map<InetAddress, Camera> cameras) {
		if (cameras != null) {
			cameras.values().forEach(CameraInfo::decideOnline);
		}
		return cameras;
	}

	/** Sets the camera online when its last probe reached a camera port, else offline (never null). */
	public void determineOnline(Camera camera) {
		decideOnline(camera);
	}

	static void decideOnline(IPDevice device) {
		// This stays false when the device has no stats child, for example when it has no address
		// or its probe did not finish in time.
		Boolean online = false;
		for (IPDeviceStats stats : device.getComponentsSubtype(IPDeviceStats.class)) {
			// If several stats children exist, the last one decides.
			online = Boolean.TRUE.equals(stats.getOnline());
		}
		device.setOnline(online);
	}

	static <T extends IPDevice> Map<InetAddress, T> probe(Collection<T> devices, int[] ports) {
		Map<InetAddress, T> result = new LinkedHashMap<>();
		if (devices == null || devices.isEmpty()) {
			return result;
		}
		// At most 16 probes run at once. The earlier empty check matters because a pool of 0
		// threads can't be created.
		ExecutorService pool = Executors.newFixedThreadPool(Math.min(16, devices.size()));
		for (T device : devices) {
			if (device.getIpAddr() == null) {
				continue;
			}
			// Two devices with the same address are both probed, but only the later one is in the
			// result.
			result.put(device.getIpAddr(), device);
			pool.execute(() -> {
				InetAddress ip = device.getIpAddr();
				boolean pingable = false;
				try {
					pingable = ip.isReachable(probeTimeoutMs);
				} catch (IOException e) {
					// not reachable
				}
				boolean portOpen = false;
				// Probing stops at the first port that accepts a connection. A closed or filtered
				// port can cost a full timeout each.
				for (int i = 0; i < ports.length && !portOpen; i++) {
					try (Socket s = new Socket()) {
						s.connect(new InetSocketAddress(ip, ports[i]), probeTimeoutMs);
						portOpen = true;
					} catch (IOException e) {
						// closed or filtered
					}
				}
				IPDeviceStats stats = new IPDeviceStats();
				stats.setIdentifier(ip.getHostAddress());
				stats.setOnline(portOpen);
				// The old stats child is removed first, so the device carries only this probe's
				// result.
				synchronized (device) {
					device.setIsPingable(pingable);
					device.removeComponentsbySubtype(IPDeviceStats.class);
					device.addComponent(stats);
				}
			});
		}
		// Tasks already queued still run, but no more are accepted.
		pool.shutdown();
		try {
			// Each task takes at most (ports + 1) timeouts, and the wait allows double that for
			// every device. For example, 3 ports and 10 devices give 2 * 1000 * 4 * 10 = 80000 ms.
			// When the wait ends first, devices that haven't been probed keep their earlier stats.
			pool.awaitTermination(2L * probeTimeoutMs * (ports.length + 1) * devices.size(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// The interrupt is kept for the caller. The result is returned even if probes are
			// unfinished.
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
