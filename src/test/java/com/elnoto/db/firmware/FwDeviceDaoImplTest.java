/*
 * memoryDb builds the in-memory database that FirmwareControllerTest also uses. The test stores
 * device rows for several jobs and checks the job status FwDeviceDaoImpl derives from them, the
 * pending-device list and the any-pending check.
 */
package com.elnoto.db.firmware;

import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.google.gson.Gson;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FwDeviceDaoImplTest {

	/** An in-memory database with the job and device tables. */
	public static JdbcConnectionSource memoryDb(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database for as long as the JVM runs, so the same
		// name gives the same data again; createTableIfNotExists lets a name be reused.
		JdbcConnectionSource db = new JdbcConnectionSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		TableUtils.createTableIfNotExists(db, FirmwareUpgradeDto.class);
		TableUtils.createTableIfNotExists(db, CameraTarget.getDatabaseTableConfig());
		return db;
	}

	static CameraTarget target(long jobId, JobStatus status) {
		// The same address and maker for each row; only jobId and status vary.
		CameraTarget target = new Gson().fromJson("{\"ipAddress\":\"127.0.0.9\",\"manufacturer\":\"Axis\"}", CameraTarget.class);
		target.setJobId(jobId);
		target.setStatus(status);
		return target;
	}

	@Test
	public void jobStatusIsComputedFromTheDeviceRows() throws Exception {
		FwDeviceDaoImpl dao = new FwDeviceDaoImpl(memoryDb("status"));
		dao.create(target(1, JobStatus.Pending));
		dao.create(target(1, JobStatus.Completed));
		dao.create(target(2, JobStatus.Pending));
		dao.create(target(2, JobStatus.InProgress));
		dao.create(target(2, JobStatus.Completed));
		dao.create(target(3, JobStatus.Completed));
		dao.create(target(3, JobStatus.Completed));

		// Pending plus Completed gives Pending; Pending, InProgress and Completed give InProgress;
		// all Completed gives Completed; no rows gives NotExist.
		assertEquals(JobStatus.Pending, dao.getCalculatedJobStatus(1L));
		assertEquals(JobStatus.InProgress, dao.getCalculatedJobStatus(2L));
		assertEquals(JobStatus.Completed, dao.getCalculatedJobStatus(3L));
		assertEquals(JobStatus.NotExist, dao.getCalculatedJobStatus(4L));
		// Only Pending rows are listed, so job 2's InProgress and Completed rows are left out.
		assertEquals(1, dao.getAllPendingDevices(2L).size());
		assertTrue(dao.anyPendingDevices(new Gson().fromJson("{\"id\":1}", FirmwareUpgradeDto.class)));
		assertFalse("job 3's devices are all Completed", dao.anyPendingDevices(new Gson().fromJson("{\"id\":3}", FirmwareUpgradeDto.class)));
	}
}
