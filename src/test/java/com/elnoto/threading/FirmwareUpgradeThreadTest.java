/*
 * Runs FirmwareUpgradeThread inside the started test agent, against its job, device and credential
 * tables, and reads the outcomes back as event names from FirmwareUpgradeEventTracker. Most tests
 * swap the camera driver for FakeDriver through detailsFactory, so no camera is contacted and an
 * upload only sets a flag. These cover a missing or matching version, a target aborted while
 * queued, and the VMS notices around an interrupted upgrade. The last test sends firmware through
 * the controller to Axis and Sony cameras from CameraStandInProcess and polls until the job
 * completes.
 */
package com.elnoto.threading;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.api.controllers.FirmwareControllerTest;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.firmwareUpgrade.CameraDetailsFactory;
import com.elnoto.firmwareUpgrade.manufacturer.AxisCameraService;
import com.elnoto.firmwareUpgrade.manufacturer.CameraStandInProcess;
import com.elnoto.firmwareUpgrade.manufacturer.SonyCameraService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.TestAgent;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.discovery.vms.GeoVisionInfo;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class FirmwareUpgradeThreadTest {

	/** The names of the events held for the camera at this address (taking them from the tracker). */
	private static List<String> events(String ip) throws Exception {
		// The tracker fills in the events of the cameras in the map it is given; a camera left
		// with null events yields an empty list.
		Camera camera = new Camera(InetAddress.getByName(ip));
		Map<InetAddress, Camera> cameras = Collections.singletonMap(camera.getIpAddr(), camera);
		TestAgent.bean(FirmwareUpgradeEventTracker.class).addFirmwareStatus(cameras);
		List<String> names = new ArrayList<>();
		for (Events event : camera.getEvents() == null ? new ArrayList<Events>() : camera.getEvents())
			names.add(event.getEventDesc().replaceFirst(".*: ", ""));
		return names;
	}

	@Test
	public void threadStopsWithoutStartVersionAndWhenTheVersionAlreadyMatches() throws Exception {
		TestAgent.ensureStarted();
		FwUpgradeJobDao jobs = TestAgent.bean(FwUpgradeJobDao.class);
		FwDeviceDao devices = TestAgent.bean(FwDeviceDao.class);
		jobs.create(new Gson().fromJson("{\"id\":9111,\"firmware\":{\"version\":\"3.0\",\"filePath\":\"fw_3.0.bin\"}}",
				FirmwareUpgradeDto.class));
		try {
			assertEquals(List.of("NO_CREDENTIALS", "NO_START_VERSION"), runThread(devices, "127.0.0.31", null));
			// Here the driver reports 3.0, the job's own version, so the thread stops with
			// MATCHES_EXPECTED before any upload.
			assertEquals(List.of("NO_CREDENTIALS", "MATCHES_EXPECTED"), runThread(devices, "127.0.0.32", "3.0"));
		} finally {
			jobs.deleteById(9111L);
			devices.delete(devices.queryForEq("jobId", 9111L));
		}
	}

	/** A worker handed the copy read while its target was Pending does not work it once requestAbort has. */
	@Test
	public void aTargetAbortedWhileQueuedIsNotWorked() throws Exception {
		TestAgent.ensureStarted();
		FwUpgradeJobDao jobs = TestAgent.bean(FwUpgradeJobDao.class);
		FwDeviceDao devices = TestAgent.bean(FwDeviceDao.class);
		jobs.create(new Gson().fromJson("{\"id\":9112,\"firmware\":{\"version\":\"3.0\",\"filePath\":\"fw_3.0.bin\"}}",
				FirmwareUpgradeDto.class));
		try {
			// queued is the copy in memory, still Pending; the abort below changes only the stored
			// row, so the thread must consult the database before working.
			CameraTarget queued = pending(devices, 9112L, "127.0.0.33");
			FirmwareControllerTest.status("requestAbort", 9112);
			// The driver's version does not matter, since the thread must stop before asking the
			// camera.
			FirmwareUpgradeThread thread = thread(null, new AtomicBoolean());
			thread.workObj = queued;

			thread.call();
			CameraTarget stored = devices.queryForSameId(queued);
			assertTrue(stored.isAborted());
			assertEquals(JobStatus.Completed, stored.getStatus());
			// The abort is reported to the tracker as one CANCELLED event and nothing else.
			assertEquals(List.of("CANCELLED"), events("127.0.0.33"));
		} finally {
			jobs.deleteById(9112L);
			devices.delete(devices.queryForEq("jobId", 9112L));
		}
	}

	/** A worker interrupted (as its timeout does) in the waits after the upgrade still sends the VMS postUpgrade. */
	@Test
	public void anInterruptedWorkerStillEndsTheVmsNotice() throws Exception {
		TestAgent.ensureStarted();
		FwUpgradeJobDao jobs = TestAgent.bean(FwUpgradeJobDao.class);
		FwDeviceDao devices = TestAgent.bean(FwDeviceDao.class);
		jobs.create(new Gson().fromJson("{\"id\":9113,\"firmware\":{\"version\":\"3.0\",\"filePath\":\"fw_3.0.bin\"}}",
				FirmwareUpgradeDto.class));
		try {
			AtomicBoolean flashed = new AtomicBoolean();
			// The driver reports 2.0 against the job's 3.0, so the thread goes on to upload and
			// flashed becomes true.
			FirmwareUpgradeThread thread = thread("2.0", flashed);
			thread.workObj = pending(devices, 9113L, "127.0.0.34");
			// Written from the worker thread and read from this one, hence a thread-safe list.
			List<String> notices = new CopyOnWriteArrayList<>();
			VmsClass vms = new GeoVisionInfo() {
				@Override
				public void preUpgrade(String ip) {
					notices.add("pre " + ip);
				}

				@Override
				public void postUpgrade(String ip) {
					notices.add("post " + ip);
				}
			};
			// Replaces the thread's VMS lookup with a single GeoVisionInfo whose preUpgrade and
			// postUpgrade only record the address.
			FirmwareUpgradeRunnerTest.set(thread, "vmsFactory", new VmsFactory() {
				@Override
				public List<VmsClass> createDmsClassObjects() {
					return List.of(vms);
				}
			});
			Thread worker = new Thread(() -> {
				try {
					thread.call();
				} catch (Exception e) {
					// the interrupt ends the call
				}
			});
			worker.start();
			// Waits up to 200 × 50 ms, ten seconds, for the upload, so that the interrupt lands in
			// the waits that follow it.
			for (int i = 0; i < 200 && !flashed.get(); i++)
				Thread.sleep(50);
			worker.interrupt();
			// The bounded join keeps the test from hanging if the worker ignores the interrupt.
			worker.join(10000);

			assertTrue(flashed.get());
			assertEquals(List.of("pre 127.0.0.34", "post 127.0.0.34"), notices);
		} finally {
			jobs.deleteById(9113L);
			devices.delete(devices.queryForEq("jobId", 9113L));
		}
	}

	private static CameraTarget pending(FwDeviceDao devices, long jobId, String ip) throws Exception {
		CameraTarget target = new Gson().fromJson("{\"ipAddress\":\"" + ip + "\",\"manufacturer\":\"Test\"}", CameraTarget.class);
		target.setJobId(jobId);
		target.setStatus(JobStatus.Pending);
		devices.create(target);
		return target;
	}

	private static FirmwareUpgradeThread thread(String cameraVersion, AtomicBoolean flashed) throws Exception {
		FirmwareUpgradeThread thread = new FirmwareUpgradeThread();
		// Every camera the thread looks up gets a new FakeDriver that shares this version and
		// flag.
		FirmwareUpgradeRunnerTest.set(thread, "detailsFactory", new CameraDetailsFactory() {
			@Override
			public CameraDetailService getCameraDetailService(Camera camera) {
				return new FakeDriver(cameraVersion, flashed);
			}
		});
		return thread;
	}

	private static List<String> runThread(FwDeviceDao devices, String ip, String cameraVersion) throws Exception {
		CameraTarget target = pending(devices, 9111L, ip);
		AtomicBoolean flashed = new AtomicBoolean();
		FirmwareUpgradeThread thread = thread(cameraVersion, flashed);
		thread.workObj = target;

		// The worker's result, the stored job status and the unset flag together show the target
		// ended without an upload.
		assertEquals(JobStatus.Completed, thread.call().getStatus());
		assertEquals(JobStatus.Completed, devices.getCalculatedJobStatus(9111L));
		assertFalse(flashed.get());
		return events(ip);
	}

	/**
	 * Serves as both detail and upgrade service: addDetails reports the configured version,
	 * possibly null, and upgradeFirmware only records that it was called.
	 */
	private static class FakeDriver implements CameraDetailService, FirmwareUpgradeService {
		private final String version;
		private final AtomicBoolean flashed;

		FakeDriver(String version, AtomicBoolean flashed) {
			this.version = version;
			this.flashed = flashed;
		}

		@Override
		public void addDetails(Camera camera, Credential credential) {
			camera.setCameraFirmwareVersion(version);
		}

		@Override
		public void upgradeFirmware(CameraTarget camera, String filePath) {
			flashed.set(true);
		}
	}

	/** sendFirmware for an Axis and a Sony camera at the stand-in: a few minutes, for the thread's fixed waits. */
	@Test
	public void upgradesAnAxisAndASonyCameraAtTheStandIn() throws Exception {
		TestAgent.ensureStarted();
		// Logins are stored before the upgrade so the thread finds credentials for both cameras;
		// they match the user and password in the camera specs below.
		Dao<DeviceCredentialDto, Integer> credentials = DaoManager.createDao(TestAgent.bean(ConnectionSource.class),
				DeviceCredentialDto.class);
		List<DeviceCredentialDto> logins = List.of(login("127.0.0.21", "root", "pass21"), login("127.0.0.22", "admin", "pass22"));
		credentials.create(logins);
		try (CameraStandInProcess standIn = new CameraStandInProcess(
				"127.0.0.21,Axis,P1375,ACCC8E000021,AC:CC:8E:00:00:21,9.80.1,root,pass21",
				"127.0.0.22,Sony,SNC-VB640,5000022,08:00:46:00:00:22,2.7.0,admin,pass22")) {
			File file = FirmwareControllerTest.firmwareFile("10.2.0");
			JsonObject reply = FirmwareControllerTest.sendFirmware(file, FirmwareControllerTest.job(9120, file, "10.2.0"),
					FirmwareControllerTest.targets("127.0.0.21", "Axis", "127.0.0.22", "Sony"));
			// The reply is the failure message, so a refused request shows its body.
			assertEquals(reply.toString(), 200, reply.get("httpStatus").getAsInt());

			String jobStatus = null;
			// Polls once a second for up to 360 seconds; the status comes back as a JSON array, so
			// completion is the text ["Completed"].
			for (int i = 0; i < 360 && !"[\"Completed\"]".equals(jobStatus); i++) {
				Thread.sleep(1000);
				jobStatus = FirmwareControllerTest.status("getJobStatus", 9120).get("jobStatus").toString();
			}
			assertEquals("[\"Completed\"]", jobStatus);
			assertEquals(List.of("STARTED", "SUCCESS"), events("127.0.0.21"));
			assertEquals(List.of("STARTED", "SUCCESS"), events("127.0.0.22"));
			Camera axis = new Camera(InetAddress.getByName("127.0.0.21"));
			// Reading each camera's version back confirms the file was applied, not only that the
			// job reported success.
			new AxisCameraService().addDetails(axis, new Credential("root", "pass21".toCharArray()));
			assertEquals("10.2.0", axis.getCameraFirmwareVersion());
			Camera sony = new Camera(InetAddress.getByName("127.0.0.22"));
			new SonyCameraService().addDetails(sony, new Credential("admin", "pass22".toCharArray()));
			assertEquals("10.2.0", sony.getCameraFirmwareVersion());
		} finally {
			credentials.delete(logins);
		}
	}

	private static DeviceCredentialDto login(String ip, String user, String password) throws Exception {
		DeviceCredentialDto login = new DeviceCredentialDto(new Camera(InetAddress.getByName(ip)));
		login.setUsername(user);
		login.setPassword(password);
		return login;
	}
}
