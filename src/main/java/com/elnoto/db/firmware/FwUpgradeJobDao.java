package com.elnoto.db.firmware;

import com.j256.ormlite.dao.Dao;

/**
 * Job rows, keyed by the server's job id.
 */
public interface FwUpgradeJobDao extends Dao<FirmwareUpgradeDto, Long> {

	/** The job received first, or null when there is none. */
	FirmwareUpgradeDto getFirstJobByDate();
}
