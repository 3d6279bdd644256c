/*
 * Tests FirmwareUpgradeRunner's scheduled entry point against an in-memory database with real job
 * and device DAOs, which are injected into the runner's fields by reflection. The first test
 * replaces the batch execution to capture the targets that would start. It checks that a job
 * without targets is deleted and the next job's Pending targets are picked up. The second test
 * replaces the worker and its future so that workers block on a latch. It then triggers the runner
 * twice and checks that each target was worked exactly once.
 */
package com.elnoto.threading;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FwDeviceDaoImpl;
import com.elnoto.db.firmware.FwDeviceDaoImplTest;
import com.elnoto.db.firmware.FwUpgradeJobDaoImpl;
import com.google.gson.Gson;
import com.j256.ormlite.jdbc.JdbcConnectionSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.JobExecutionContext;

public class FirmwareUpgradeRunnerTest {

	/**
	 * The runners here are anonymous subclasses, so the search walks up from the object's own
	 * class; the first class that declares the name wins, and NoSuchFieldException is thrown if
	 * none does.
	 */
	public static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	@Test
	public void removesTheFirstJobWithoutTargetsAndRunsTheNext() throws Exception {
		JdbcConnectionSource db = FwDeviceDaoImplTest.memoryDb("runner");
		FwUpgradeJobDaoImpl jobs = new FwUpgradeJobDaoImpl(db);
		FwDeviceDaoImpl devices = new FwDeviceDaoImpl(db);
		Gson gson = new Gson();
		jobs.create(gson.fromJson("{\"id\":7,\"firmware\":{}}", FirmwareUpgradeDto.class));
		// Gives job 7 an earlier creation moment than job 3, so job 7 is the first job the runner
		// meets.
		Thread.sleep(20);
		// Of the three targets below (Pending, Completed, Pending), only the two Pending ones are
		// expected back; batchSize 2 allows both.
		jobs.create(gson.fromJson("{\"id\":3,\"batchSize\":2,\"firmware\":{}}", FirmwareUpgradeDto.class));
		for (JobStatus status : new JobStatus[] { JobStatus.Pending, JobStatus.Completed, JobStatus.Pending }) {
			CameraTarget target = gson.fromJson("{\"ipAddress\":\"127.0.0.9\"}", CameraTarget.class);
			target.setJobId(3L);
			target.setStatus(status);
			devices.create(target);
		}

		List<CameraTarget> started = new ArrayList<>();
		FirmwareUpgradeRunner runner = new FirmwareUpgradeRunner() {
			@Override
			protected void execute(Collection<CameraTarget> targets) {
				started.addAll(targets);
			}
		};
		set(runner, "fwUpgradeJobDao", jobs);
		set(runner, "deviceDao", devices);
		runner.execute((JobExecutionContext) null);

		// Job 7 had no targets, so the run deleted it and went on to job 3 instead of stopping.
		assertNull(jobs.queryForId(7L));
		assertEquals(2, started.size());
		for (CameraTarget target : started) {
			assertEquals(Long.valueOf(3), target.getJobId());
			assertEquals(JobStatus.Pending, target.getStatus());
		}
	}

	@Test
	public void aSecondTriggerDuringARunStartsNoSecondWorker() throws Exception {
		JdbcConnectionSource db = FwDeviceDaoImplTest.memoryDb("runner-once");
		FwUpgradeJobDaoImpl jobs = new FwUpgradeJobDaoImpl(db);
		FwDeviceDaoImpl devices = new FwDeviceDaoImpl(db);
		Gson gson = new Gson();
		jobs.create(gson.fromJson("{\"id\":5,\"batchSize\":1,\"firmware\":{}}", FirmwareUpgradeDto.class));
		for (String ip : new String[] { "127.0.0.10", "127.0.0.11" }) {
			CameraTarget target = gson.fromJson("{\"ipAddress\":\"" + ip + "\"}", CameraTarget.class);
			target.setJobId(5L);
			target.setStatus(JobStatus.Pending);
			devices.create(target);
		}

		Map<String, Integer> worked = new ConcurrentHashMap<>();
		// release holds every worker inside call until both triggers have returned; reported
		// counts the two successful results.
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch reported = new CountDownLatch(2);
		FirmwareUpgradeRunner runner = new FirmwareUpgradeRunner() {
			@Override
			protected WorkerThread<CameraTarget> getWorkerThread() {
				return new WorkerThread<CameraTarget>() {
					@Override
					public CameraTarget call() throws Exception {
						worked.merge(workObj.getIpAddress().getHostAddress(), 1, Integer::sum);
						release.await();
						return workObj;
					}
				};
			}

			@Override
			protected TimedFuture<CameraTarget> getTimedFuture(WorkerThread<CameraTarget> thread) {
				return new TimedFuture<CameraTarget>(thread) {
					@Override
					protected void onSuccess(CameraTarget target) {
						reported.countDown();
					}
				};
			}
		};
		set(runner, "fwUpgradeJobDao", jobs);
		set(runner, "deviceDao", devices);
		runner.execute((JobExecutionContext) null);
		// This trigger fires while the first run's worker is still blocked, so a second worker for
		// the same target would show up as a count of 2 in worked.
		runner.execute((JobExecutionContext) null);
		release.countDown();

		assertTrue(reported.await(10, TimeUnit.SECONDS));
		// Gives any duplicate worker time to reach worked before the map is compared.
		Thread.sleep(500);
		assertEquals(Map.of("127.0.0.10", 1, "127.0.0.11", 1), worked);
	}
}
