/*
 * Exercises the fast poll inside a started agent. A baseline of cameras and critical services is
 * stored through postRARunPrep or the post-collection hook. Each execute then compares the current
 * state with it and queues a FAST_CAMERA entry holding only the changed components. pollOnce
 * compares the queue size before and after to tell whether an alert was queued, so no other writer
 * may add queue rows during a poll. Cameras are simulated by binding port 80 on loopback
 * addresses, and each test's stored baselines are cleared afterwards.
 */
package com.elnoto.v2.fastpolling;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.platform.TestAgent;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDeviceStats;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The camera fast poll in the started agent. The cameras are loopback addresses whose port 80
 * this test opens and closes.
 */
public class CameraFastPollTest {
	private static RAConfigService config;
	private static CameraFastPoll poll;
	private static QueueDao queue;
	/**
	 * JUnit creates a new instance per test, so each test closes only its own sockets.
	 */
	private final List<ServerSocket> cameras = new ArrayList<>();

	@BeforeClass
	public static void startAgent() {
		TestAgent.ensureStarted();
		config = TestAgent.bean(RAConfigService.class);
		poll = TestAgent.bean(CameraFastPoll.class);
		queue = TestAgent.bean(QueueDao.class);
	}

	@After
	public void closeCameras() throws Exception {
		for (ServerSocket s : cameras) {
			s.close();
		}
		// Clearing both baselines keeps one test's devices and services out of the next test's
		// comparison.
		config.storeRecentDeviceGrab(null);
		config.storeRecentDmsGrab(null);
	}

	private ServerSocket openCamera(String ip) throws Exception {
		ServerSocket s = new ServerSocket();
		// Each test uses its own address, so a socket left open by one test cannot block another.
		s.bind(new InetSocketAddress(ip, 80));
		cameras.add(s);
		return s;
	}

	/** A collected record with these cameras, probed as the collection probes them, as its baseline. */
	private static RecordingAgentV2 baseline(String... ips) throws Exception {
		RecordingAgentV2 ra = new RecordingAgentV2();
		ra.setIdentifier("fast-poll-test");
		Map<InetAddress, Camera> cams = new HashMap<>();
		for (String ip : ips) {
			cams.put(InetAddress.getByName(ip), new Camera(InetAddress.getByName(ip)));
		}
		CameraInfo cameraInfo = TestAgent.bean(CameraInfo.class);
		// Probes the cameras the way a collection does, so the baseline's online states match what
		// the poll will see and the first poll finds no change.
		cameraInfo.determineOnline(cameraInfo.getStatsNeededForOfflineCheck(cams.values()));
		ra.addComponents(cams.values());
		config.storeRecentRASend(ra);
		// The record is stored as the most recent send and handed to the post-collection hook,
		// which builds the poll's baseline from it.
		TestAgent.bean(FastPollFactory.class).postRaCollection(ra);
		return ra;
	}

	/** Runs one poll; the components of the alert it queued, by identifier, or null for none. */
	private static Map<String, JsonObject> pollOnce() throws Exception {
		// Counting before execute lets an unchanged count mean that no alert was queued.
		long before = queue.countOf();
		poll.execute(null);
		List<QueueDto> all = queue.queryForAll();
		if (all.size() == before) {
			return null;
		}
		assertEquals(before + 1, all.size());
		// The last row is taken as the new one, which relies on queryForAll returning rows in
		// insertion order.
		JsonObject dto = GsonUtils.getBasicGson().toJsonTree(all.get(all.size() - 1)).getAsJsonObject();
		assertEquals("FAST_CAMERA", dto.get("type").getAsString());
		JsonObject ra = JsonParser.parseString(dto.get("json").getAsString()).getAsJsonObject();
		assertEquals("fast-poll-test", ra.get("identifier").getAsString());
		Map<String, JsonObject> byId = new HashMap<>();
		for (JsonElement c : ra.getAsJsonArray("components")) {
			byId.put(c.getAsJsonObject().get("identifier").getAsString(), c.getAsJsonObject());
		}
		return byId;
	}

	@Test
	public void stoppedCameraIsQueuedOfflineThenFirmwareEventsFollow() throws Exception {
		openCamera("127.0.77.21");
		ServerSocket second = openCamera("127.0.77.22");
		baseline("127.0.77.21", "127.0.77.22");
		assertNull("nothing changed", pollOnce());

		// Only the second camera's port closes, so the alert holds only that component.
		second.close();
		Map<String, JsonObject> alert = pollOnce();
		assertEquals(1, alert.size());
		assertFalse(alert.get("127.0.77.22").get("online").getAsBoolean());

		Camera first = new Camera(InetAddress.getByName("127.0.77.21"));
		// A firmware event makes the next poll alert the first camera even though its online state
		// has not changed.
		TestAgent.bean(FirmwareUpgradeEventTracker.class).addEvent(first, CFUMEvents.SUCCESS, "7", "info");
		alert = pollOnce();
		assertEquals(1, alert.size());
		assertTrue(alert.get("127.0.77.21").get("events").toString().contains(CFUMEvents.SUCCESS.getEventCode()));
		assertNull("events are sent once", pollOnce());
	}

	@Test
	public void onlineChangesAlertBothWays() throws Exception {
		// No socket is open yet, so the baseline has the camera offline and the first poll sees no
		// change.
		baseline("127.0.77.23");
		assertNull(pollOnce());
		ServerSocket cam = openCamera("127.0.77.23");
		// Going online alerts once and then becomes the new baseline.
		assertTrue(pollOnce().get("127.0.77.23").get("online").getAsBoolean());
		assertNull("the new state is the baseline now", pollOnce());
		cam.close();
		assertFalse(pollOnce().get("127.0.77.23").get("online").getAsBoolean());
	}

	/**
	 * A device the probe does not return is passed over, and a camera that went offline while its
	 * alert could not be queued is alerted by the next poll.
	 */
	@Test
	public void noStatusChangeIsLostToAnUnprobedDeviceOrAFailedQueue() throws Exception {
		ServerSocket cam = openCamera("127.0.77.25");
		RecordingAgentV2 ra = baseline("127.0.77.25");
		// The added plain IPDevice has no probe result, and the poll skips it instead of failing.
		ra.addComponent(new IPDevice(InetAddress.getByName("127.0.77.26")));
		poll.postRARunPrep(ra);
		cam.close();
		// Renaming the queue table makes this poll's insert fail, and the finally block restores
		// the table even if execute throws. The next poll still reports the camera offline, so the
		// failed insert left the baseline unchanged.
		queue.executeRaw("ALTER TABLE queue RENAME TO queue_off");
		try {
			poll.execute(null);
		} finally {
			queue.executeRaw("ALTER TABLE queue_off RENAME TO queue");
		}
		Map<String, JsonObject> alert = pollOnce();
		assertEquals(1, alert.size());
		assertFalse(alert.get("127.0.77.25").get("online").getAsBoolean());
	}

	@Test
	public void criticalServiceLeavingRunningAlertsOnce() throws Exception {
		RecordingAgentV2 ra = new RecordingAgentV2();
		ra.setIdentifier("fast-poll-test");
		// Only CapSvc is critical, so only its state is watched.
		ra.setVmsList(Arrays.asList(dms("VmsA", service("CapSvc", true, "RUNNING"), service("Other", false, "RUNNING"))));
		config.storeRecentRASend(ra);
		poll.postRARunPrep(ra);

		// No video system runs here, so the critical service is now NOT INSTALLED.
		Map<String, JsonObject> alert = pollOnce();
		// The alert has one component: the DMS entry with its changed critical service.
		JsonObject dms = alert.values().iterator().next();
		assertEquals("VmsA", dms.get("vmsNameFromAgent").getAsString());
		assertEquals("NOT INSTALLED",
				dms.getAsJsonArray("components").get(0).getAsJsonObject().get("serviceState").getAsString());
		assertNull("NOT INSTALLED to NOT INSTALLED is no change", pollOnce());
	}

	@Test
	public void baselineKeepsOnlyWhatThePollCompares() throws Exception {
		Camera cam = new Camera(InetAddress.getByName("127.0.77.24"));
		cam.setManufacturer("Axis");
		cam.setOnline(true);
		// The Port, the manufacturer and the second, empty stats component are dropped from the
		// stored baseline.
		cam.addComponent(new Port());
		IPDeviceStats stats = new IPDeviceStats();
		stats.setOnline(true);
		stats.setName("first");
		cam.addComponent(stats);
		cam.addComponent(new IPDeviceStats());
		RecordingAgentV2 ra = new RecordingAgentV2();
		ra.addComponent(cam);
		// The DMS with no critical service is dropped. VmsB keeps only its critical service, with
		// its name and state but no pid.
		ra.setVmsList(Arrays.asList(dms("Noncritical", service("Other", false, "RUNNING")),
				dms("VmsB", service("CapSvc", true, "STOPPED"))));
		poll.postRARunPrep(ra);

		Collection<IPDevice> devices = config.getRecentDeviceGrab();
		assertEquals(1, devices.size());
		Camera min = (Camera) devices.iterator().next();
		assertEquals(InetAddress.getByName("127.0.77.24"), min.getIpAddr());
		assertTrue(min.getOnline());
		assertNull(min.getManufacturer());
		assertEquals(1, min.getComponents().size());
		IPDeviceStats minStats = (IPDeviceStats) min.getComponents().iterator().next();
		assertTrue(minStats.getOnline());
		assertNull(minStats.getName());

		Collection<Dms> dmsList = config.getRecentDmsGrab();
		assertEquals(1, dmsList.size());
		Dms minDms = dmsList.iterator().next();
		assertEquals("VmsB", minDms.getVmsNameFromAgent());
		WindowsServiceItem svc = (WindowsServiceItem) minDms.getComponents().iterator().next();
		assertEquals("CapSvc", svc.getServiceName());
		assertEquals("STOPPED", svc.getServiceState());
		assertNull(svc.getPid());

		ra.setVmsList(Arrays.asList(dms("Noncritical", service("Other", false, "RUNNING"))));
		// With no critical service left, the DMS baseline is null rather than an empty list.
		poll.postRARunPrep(ra);
		assertNull("no critical service, no DMS baseline", config.getRecentDmsGrab());
	}

	private static Dms dms(String name, WindowsServiceItem... services) {
		Dms dms = new Dms();
		dms.setIdentifier(name);
		dms.setVmsNameFromAgent(name);
		dms.addComponents(Arrays.asList(services));
		return dms;
	}

	private static WindowsServiceItem service(String name, boolean critical, String state) {
		WindowsServiceItem s = new WindowsServiceItem();
		s.setIdentifier(name);
		s.setServiceName(name);
		s.setIsCritical(critical);
		s.setServiceState(state);
		// A pid is set so the baseline test can see that pids are not kept.
		s.setPid(42L);
		return s;
	}
}
