/*
 * Tests the firmware API in two ways: over HTTP against the agent that TestAgent starts, and by
 * calling FirmwareController directly with its fields set by reflection over an in-memory
 * database. The static helpers build a firmware file, job JSON carrying that file's SHA-256, a
 * target list, and a POST whose reply JSON gets the HTTP status added. The HTTP tests use job IDs
 * from 9101 upward in the agent's shared database and check stored rows through TestAgent beans.
 * The direct test counts runner executions to show when a job is stored and run.
 */
package com.elnoto.api.controllers;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.api.json.FirmwareRequest;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwDeviceDaoImpl;
import com.elnoto.db.firmware.FwDeviceDaoImplTest;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.db.firmware.FwUpgradeJobDaoImpl;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.platform.TestAgent;
import com.elnoto.threading.FirmwareUpgradeRunner;
import com.elnoto.threading.FirmwareUpgradeRunnerTest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.jdbc.JdbcConnectionSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.quartz.JobExecutionContext;

public class FirmwareControllerTest {

	/** A firmware file whose name carries the version, as the camera stand-in reads it. */
	public static File firmwareFile(String version) throws IOException {
		// A fresh temporary folder per call keeps two files of the same version from overwriting
		// each other.
		File file = new File(Files.createTempDirectory("fw").toFile(), "fw_" + version + ".bin");
		// The content holds the version, so files of different versions hash differently, which
		// the signature test relies on.
		Files.write(file.toPath(), ("firmware " + version).getBytes());
		return file;
	}

	/**
	 * The hash is taken from the given file, so passing a different file than the one sent gives a
	 * mismatch: job(9102, firmwareFile("1.3"), "1.2") hashes "firmware 1.3" while the uploaded
	 * file holds "firmware 1.2".
	 */
	public static String job(long id, File file, String version) throws IOException {
		return "{\"id\":" + id + ",\"batchSize\":2,\"firmware\":{\"version\":\"" + version + "\",\"sha256\":\""
				+ DigestUtils.sha256Hex(Files.readAllBytes(file.toPath())) + "\"}}";
	}

	/**
	 * Arguments come in address and manufacturer pairs; an odd count fails at ipAndMaker[i + 1].
	 * With no arguments the result is {"targets":[]}.
	 */
	public static String targets(String... ipAndMaker) {
		StringBuilder json = new StringBuilder("{\"targets\":[");
		for (int i = 0; i < ipAndMaker.length; i += 2)
			json.append(i == 0 ? "" : ",").append("{\"ipAddress\":\"").append(ipAndMaker[i]).append("\",\"manufacturer\":\"")
					.append(ipAndMaker[i + 1]).append("\"}");
		return json.append("]}").toString();
	}

	/**
	 * A null file or target leaves that part out of the multipart body, which is how the "not
	 * received" errors are triggered.
	 */
	public static JsonObject sendFirmware(File file, String job, String target) throws IOException {
		MultipartEntityBuilder body = MultipartEntityBuilder.create().addTextBody("job", job, ContentType.APPLICATION_JSON);
		if (file != null)
			body.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName());
		if (target != null)
			body.addTextBody("target", target, ContentType.APPLICATION_JSON);
		return post("sendFirmware", body.build());
	}

	public static JsonObject post(String api, HttpEntity entity) throws IOException {
		// The port comes from the agent's configuration, so this reaches the agent started by
		// TestAgent.
		HttpPost post = new HttpPost("http://127.0.0.1:" + BasicConfig.getHttpPort() + "/firmware?api=" + api);
		post.setEntity(entity);
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse reply = client.execute(post)) {
			// Every reply, errors included, must be a JSON object; httpStatus is added so tests
			// can check the status next to the reply fields.
			JsonObject json = JsonParser.parseString(EntityUtils.toString(reply.getEntity())).getAsJsonObject();
			json.addProperty("httpStatus", reply.getStatusLine().getStatusCode());
			return json;
		}
	}

	/**
	 * Sends {"jobId":id}; used for both getJobStatus and requestAbort.
	 */
	public static JsonObject status(String api, long jobId) throws IOException {
		return post(api, new StringEntity("{\"jobId\":" + jobId + "}", ContentType.APPLICATION_JSON));
	}

	@Test
	public void sendFirmwareStoresTheJobAndRunsIt() throws Exception {
		TestAgent.ensureStarted();
		File file = firmwareFile("1.1");
		JsonObject reply = sendFirmware(file, job(9101, file, "1.1"), targets("127.0.0.1", "Acme"));

		assertEquals(reply.toString(), 200, reply.get("httpStatus").getAsInt());
		assertNull(reply.get("error"));
		FirmwareUpgradeDto stored = TestAgent.bean(FwUpgradeJobDao.class).queryForId(9101L);
		assertTrue(stored.getFirmware().isFileVerified());
		// One device row is stored for each target.
		assertEquals(1, TestAgent.bean(FwDeviceDao.class).queryForEq("jobId", 9101L).size());
		// the camera's maker is not supported, so its thread ends at once and the job completes
		String jobStatus = null;
		// Polls every 200 ms, up to 100 times (about 20 s), until the status serialised as a JSON
		// array reads Completed.
		for (int i = 0; i < 100 && !"[\"Completed\"]".equals(jobStatus); i++) {
			Thread.sleep(200);
			jobStatus = status("getJobStatus", 9101).get("jobStatus").toString();
		}
		assertEquals("[\"Completed\"]", jobStatus);
		// An ID with no job rows answers NotExist, not an error.
		assertEquals("[\"NotExist\"]", status("getJobStatus", 9199).get("jobStatus").toString());
	}

	@Test
	public void sendFirmwareAndGetJobStatusAnswerBadRequests() throws Exception {
		TestAgent.ensureStarted();
		File file = firmwareFile("1.2");
		JsonObject reply = sendFirmware(file, job(9102, firmwareFile("1.3"), "1.2"), targets("127.0.0.1", "Acme"));
		// A hash mismatch is rejected before anything is stored, as the next assertion checks.
		assertEquals("Failed to verify firmware file signature", reply.get("error").getAsString());
		assertNull(TestAgent.bean(FwUpgradeJobDao.class).queryForId(9102L));

		reply = sendFirmware(file, job(9102, file, "1.2"), null);
		assertEquals(400, reply.get("httpStatus").getAsInt());
		assertEquals("Target not received in MultiPart request", reply.get("error").getAsString());
		// An empty target list is present, so the error comes from the missing file.
		assertEquals("File not received in MultiPart request",
				sendFirmware(null, job(9102, file, "1.2"), targets()).get("error").getAsString());

		// An empty JSON body has no jobId, which gives a 400.
		reply = post("getJobStatus", new StringEntity("{}", ContentType.APPLICATION_JSON));
		assertEquals(400, reply.get("httpStatus").getAsInt());
		assertEquals("Job Id not received in Status command request", reply.get("error").getAsString());
	}

	@Test
	public void requestAbortCompletesThePendingDevices() throws Exception {
		TestAgent.ensureStarted();
		FwUpgradeJobDao jobs = TestAgent.bean(FwUpgradeJobDao.class);
		FwDeviceDao devices = TestAgent.bean(FwDeviceDao.class);
		// The agent's database is shared, so the finally block removes both jobs and their devices
		// even when an assertion fails.
		try {
			store(jobs, devices, 9103, JobStatus.Pending, JobStatus.Pending);
			store(jobs, devices, 9104, JobStatus.Pending, JobStatus.InProgress);

			// A job whose devices are all Pending is aborted: the reply and the computed status
			// both become Completed.
			JsonObject reply = status("requestAbort", 9103);
			assertNull(reply.get("error"));
			assertEquals("[\"Completed\"]", reply.get("jobStatus").toString());
			assertEquals(JobStatus.Completed, devices.getCalculatedJobStatus(9103L));

			// A job with a device InProgress is not aborted, and the reply keeps its current
			// status.
			reply = status("requestAbort", 9104);
			assertEquals("Failed to abort, job status is not Completed", reply.get("error").getAsString());
			assertEquals("[\"InProgress\"]", reply.get("jobStatus").toString());
		} finally {
			for (long id : new long[] { 9103, 9104 }) {
				jobs.deleteById(id);
				devices.delete(devices.queryForEq("jobId", id));
			}
		}
	}

	/**
	 * Stores a job with empty firmware and two devices. Each device takes the status at the index
	 * equal to the number of devices already stored for this ID: the first gets statuses[0], the
	 * second statuses[1]. It therefore needs at least two statuses and an ID with no device rows
	 * yet.
	 */
	private static void store(FwUpgradeJobDao jobs, FwDeviceDao devices, long id, JobStatus... statuses) throws Exception {
		jobs.create(new Gson().fromJson("{\"id\":" + id + ",\"firmware\":{}}", FirmwareUpgradeDto.class));
		for (CameraTarget target : new Gson().fromJson(targets("127.0.0.1", "Acme", "127.0.0.1", "Acme"),
				FirmwareUpgradeDto.RATarget.class).getTargets()) {
			target.setJobId(id);
			target.setStatus(statuses[devices.queryForEq("jobId", id).size()]);
			devices.create(target);
		}
	}

	@Test
	public void sendFirmwareStoresOnlyJobsThatAreNotPendingAndRemovesFinishedOnes() throws Exception {
		// Named in-memory database, separate from the agent's.
		JdbcConnectionSource db = FwDeviceDaoImplTest.memoryDb("controller");
		FwUpgradeJobDaoImpl jobs = new FwUpgradeJobDaoImpl(db);
		FwDeviceDaoImpl devices = new FwDeviceDaoImpl(db);
		AtomicInteger runs = new AtomicInteger();
		FirmwareController controller = new FirmwareController();
		FirmwareUpgradeRunnerTest.set(controller, "log", Logger.getLogger(FirmwareControllerTest.class));
		FirmwareUpgradeRunnerTest.set(controller, "firmwareUpgradeDao", jobs);
		FirmwareUpgradeRunnerTest.set(controller, "deviceDao", devices);
		FirmwareUpgradeRunnerTest.set(controller, "firmwareUpgradeEventTracker", new FirmwareUpgradeEventTracker());
		// The runner only counts its executions, so no upgrade is attempted.
		FirmwareUpgradeRunnerTest.set(controller, "firmwareUpgradeRunner", new FirmwareUpgradeRunner() {
			@Override
			public void execute(JobExecutionContext context) {
				runs.incrementAndGet();
			}
		});
		File file = firmwareFile("2.0");

		// null means the reply had no error field.
		assertNull(send(controller, file, 1, targets("127.0.0.2", "Axis")));
		// a job still Pending is left as it is
		assertNull(send(controller, file, 1, targets("127.0.0.2", "Axis", "127.0.0.3", "Axis")));
		assertEquals(1, devices.queryForEq("jobId", 1L).size());
		assertEquals(2, runs.get());

		// a finished job goes, with its devices, when the next job comes
		devices.updateStatusAsCompleted(devices.queryForEq("jobId", 1L).get(0));
		jobs.create(new Gson().fromJson("{\"id\":2,\"firmware\":{}}", FirmwareUpgradeDto.class));
		// Sending job 3 removes job 1 with its devices and also job 2, then stores job 3 with a
		// Pending device.
		assertNull(send(controller, file, 3, targets("127.0.0.4", "Sony")));
		assertNull(jobs.queryForId(1L));
		assertNull(jobs.queryForId(2L));
		assertTrue(devices.queryForEq("jobId", 1L).isEmpty());
		assertNotNull(jobs.queryForId(3L));
		assertEquals(JobStatus.Pending, devices.getCalculatedJobStatus(3L));

		// a finished job sent again is stored again
		devices.updateStatusAsCompleted(devices.queryForEq("jobId", 3L).get(0));
		// Job 3 is finished, so sending it again stores its two new targets as Pending devices.
		assertNull(send(controller, file, 3, targets("127.0.0.4", "Sony", "127.0.0.5", "Sony")));
		assertEquals(2, devices.getAllPendingDevices(3L).size());
	}

	/**
	 * Builds the request from JSON with the file given as a path string. validate() runs before
	 * sendFirmware, as the servlet path would run it. Returns "error" when the reply carries an
	 * error field, else null.
	 */
	private static String send(FirmwareController controller, File file, long id, String targets) throws Exception {
		FirmwareController.FirmwareCommand command = new FirmwareController.FirmwareCommand();
		command.request = new Gson().fromJson("{\"file\":" + new Gson().toJson(file.getPath()) + ",\"job\":" + job(id, file, "2.0")
				+ ",\"target\":" + targets + "}", FirmwareRequest.class);
		command.validate();
		return new Gson().toJsonTree(controller.sendFirmware(command)).getAsJsonObject().has("error") ? "error" : null;
	}
}
