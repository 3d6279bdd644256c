/*
 * Keeps one database row per camera in a firmware upgrade job, keyed by jobId and carrying a
 * JobStatus, and answers job-level questions from those rows. A job's overall status is not stored
 * but derived on each call from counts of its device rows. The pending-device lookups find what
 * still has to be upgraded, and updateStatusAsCompleted records a device as done. The list queries
 * log a database failure and return an empty list, while the other methods pass the SQLException
 * on to the caller.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ApplicationScoped
@Default
public class FwDeviceDaoImpl extends BaseDaoImpl<CameraTarget, Integer> implements FwDeviceDao {

	@Inject
	private Logger log;

	/**
	 * Builds the DAO from the entity class alone, with no connection source given here.
	 */
	public FwDeviceDaoImpl() throws SQLException {
		super(CameraTarget.class);
	}

	@Inject
	public FwDeviceDaoImpl(ConnectionSource connectionSource) throws SQLException {
		// Used for injection; the table layout comes from CameraTarget's own config rather than
		// from annotations read off the class.
		super(connectionSource, CameraTarget.getDatabaseTableConfig());
	}

	@Override
	public JobStatus getCalculatedJobStatus(Long jobId) throws SQLException {
		// A job id with no device rows is reported as NotExist, so the Completed check below only
		// runs on a non-empty job.
		if (queryBuilder().where().eq("jobId", jobId).countOf() == 0) {
			return JobStatus.NotExist;
		}
		// Completed only when no row of the job has any status other than Completed.
		if (queryBuilder().where().eq("jobId", jobId).and().ne("status", JobStatus.Completed).countOf() == 0) {
			return JobStatus.Completed;
		}
		// The checks run in this order, so rows {Completed, InProgress, Pending} give InProgress
		// and rows {Completed, Pending} fall through to Pending.
		if (queryBuilder().where().eq("jobId", jobId).and().eq("status", JobStatus.InProgress).countOf() > 0) {
			return JobStatus.InProgress;
		}
		return JobStatus.Pending;
	}

	@Override
	public JobStatus getCalculatedJobStatus(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException {
		return getCalculatedJobStatus(firmwareUpgradeDto.getId());
	}

	@Override
	public Boolean anyPendingDevices(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException {
		try {
			return queryBuilder().where().eq("status", JobStatus.Pending)
					.and().eq("jobId", firmwareUpgradeDto.getId()).countOf() > 0;
		}
		catch (SQLException e) {
			log.error("There was an error getting any Pending device", e);
			throw e;
		}
	}

	@Override
	public CameraTarget getFirstPendingDevice(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException {
		// queryForFirst returns null when the job has no Pending device; no ordering is set, so
		// which pending row comes back is left to the database.
		return queryBuilder().where()
				.eq("status", JobStatus.Pending)
				.and().eq("jobId", firmwareUpgradeDto.getId())
				.queryForFirst();
	}

	@Override
	public List<CameraTarget> getAllPendingDevices(Long jobId) {
		try {
			return queryBuilder().where()
					.eq("status", JobStatus.Pending)
					.and().eq("jobId", jobId)
					.query();
		}
		catch (SQLException e) {
			log.error("There was an error getting Pending devices", e);
			// On failure the caller gets an empty list, the same result as a job with no pending
			// devices.
			return new ArrayList<>();
		}
	}

	@Override
	public void updateStatusAsCompleted(CameraTarget cameraTarget) throws SQLException {
		// The status is set on the passed object first because update writes that object's current
		// fields to its row by id.
		cameraTarget.setStatus(JobStatus.Completed);
		update(cameraTarget);
	}

	@Override
	public List<CameraTarget> getAllInProgressDevices() {
		try {
			// Not limited to one job: returns in-progress devices from every job.
			return queryBuilder().where()
					.eq("status", JobStatus.InProgress)
					.query();
		}
		catch (SQLException e) {
			log.error("There was an error getting InProgress devices", e);
			return new ArrayList<>();
		}
	}

}
