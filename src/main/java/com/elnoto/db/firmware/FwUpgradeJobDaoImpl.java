/*
 * Gives the job table its ORMLite DAO as one application-scoped CDI bean, with a lookup of the
 * oldest job.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ApplicationScoped
@Default
public class FwUpgradeJobDaoImpl extends BaseDaoImpl<FirmwareUpgradeDto, Long> implements FwUpgradeJobDao {

	@Inject
	private Logger log;

	public FwUpgradeJobDaoImpl() throws SQLException {
		super(FirmwareUpgradeDto.class);
	}

	@Inject
	public FwUpgradeJobDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, FirmwareUpgradeDto.class);
	}

	@Override
	public FirmwareUpgradeDto getFirstJobByDate() {
		try {
			// Sorting by createdDate and then by id keeps the order fixed when two jobs share a
			// timestamp; queryForFirst yields null on an empty table.
			return queryBuilder().orderBy("createdDate", true).orderBy("id", true).queryForFirst();
		}
		catch (SQLException e) {
			log.error("There was an error getting the first job", e);
			// A database error ends in the same null as an empty table.
			return null;
		}
	}
}
