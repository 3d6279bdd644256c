/*
 * Extends the generic ORMLite DAO for CameraTarget rows, keyed by their generated Integer id, with
 * lookups taking either a job id or a whole job.
 */
package com.elnoto.db.firmware;

import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface FwDeviceDao extends Dao<CameraTarget, Integer> {

	JobStatus getCalculatedJobStatus(Long jobId) throws SQLException;

	JobStatus getCalculatedJobStatus(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException;

	Boolean anyPendingDevices(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException;

	CameraTarget getFirstPendingDevice(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException;

	/**
	 * This lookup and getAllInProgressDevices declare no SQLException, so callers get no checked
	 * database failure from them.
	 */
	List<CameraTarget> getAllPendingDevices(Long jobId);

	void updateStatusAsCompleted(CameraTarget cameraTarget) throws SQLException;

	List<CameraTarget> getAllInProgressDevices();
}
