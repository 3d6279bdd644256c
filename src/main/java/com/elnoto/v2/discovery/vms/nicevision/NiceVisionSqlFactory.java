package com.elnoto.v2.discovery.vms.nicevision;

import com.elnoto.v2.libraries.utils.DatabaseConnectionService;
import com.elnoto.v2.libraries.utils.JDBC_DRIVERS;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Finds the NiceVision management database on the SQL Server cluster and hands out the manager
 * that reads it. The manager is kept while its connection stays open (the jTDS driver has no
 * isValid; it marks a connection closed after a network error).
 */
@ApplicationScoped
public class NiceVisionSqlFactory {
	private static final Logger log = Logger.getLogger(NiceVisionSqlFactory.class.getName());

	private static final String DATABASE = "VISION_DB";

	@Inject
	private DatabaseConnectionService databaseConnectionService;

	private NiceVisionManager manager;

	/**
	 * @param instanceName SQL Server instance of the cluster, may be null (default instance)
	 * @param virtualServerName the cluster's virtual server name; null means no cluster was found
	 * @return the manager, or null when the management database cannot be reached
	 */
	public synchronized NiceVisionManager detectSqlConnection(String instanceName, String virtualServerName) {
		if (virtualServerName == null) {
			return null;
		}
		try {
			// Any exception from the cached connection falls through to opening a new one.
			if (manager != null && !manager.getConnection().isClosed()) {
				return manager;
			}
		} catch (Exception e) {
			log.debug("Cached NiceVision connection is unusable: " + e.getMessage());
		}
		// Cleared before reconnecting so a failed attempt leaves no earlier manager behind.
		manager = null;
		Connection conn;
		try {
			conn = databaseConnectionService.getSQLServerConnection(JDBC_DRIVERS.MSSQL, virtualServerName,
					instanceName, null, null, DATABASE);
		} catch (IllegalStateException e) {
			log.warn("No NiceVision management database on " + virtualServerName + ": " + e.getMessage());
			return null;
		}
		// Only a database holding dbo.T_DEVICE_INFO counts as the management database.
		try (ResultSet tables = conn.getMetaData().getTables(DATABASE, "dbo", "T_DEVICE_INFO", null)) {
			if (tables.next()) {
				manager = new NiceVisionManager(conn);
				return manager;
			}
			log.warn(DATABASE + " on " + virtualServerName + " has no T_DEVICE_INFO table");
		} catch (Exception e) {
			log.warn("Could not read the tables of " + DATABASE, e);
		}
		// Reached only when the connection was opened but not given to a manager; errors while
		// closing are not logged.
		try {
			conn.close();
		} catch (Exception e) {
		}
		return null;
	}
}
