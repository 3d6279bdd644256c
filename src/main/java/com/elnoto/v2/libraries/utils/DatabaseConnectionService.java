package com.elnoto.v2.libraries.utils;

import com.elnoto.config.RAConfigService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Opens connections to the databases of the video and access-control systems on this host.
 */
@ApplicationScoped
public class DatabaseConnectionService {
	private static final Logger log = Logger.getLogger(DatabaseConnectionService.class.getName());

	@Inject
	private RAConfigService configService;

	/**
	 * Connects to a SQL Server database. A null server means this host and a null instance the
	 * default instance. With no user given, the Windows login of the agent is tried first and then
	 * the VMS login that the agent is configured with.
	 *
	 * @return an open connection, which the caller closes
	 * @throws IllegalStateException when the driver is missing or no login is accepted
	 */
	public Connection getSQLServerConnection(JDBC_DRIVERS driver, String server, String instance, String user,
			String password, String databaseName) {
		try {
			// Loading the class registers the jTDS driver with DriverManager before the first
			// getConnection.
			Class.forName(driver.getDriverClass());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("JDBC driver " + driver.getDriverClass() + " is not available", e);
		}
		String url = driver.getUrlPrefix() + (server == null ? "localhost" : server)
				+ (databaseName == null ? "" : "/" + databaseName)
				+ (instance == null ? "" : ";instance=" + instance);
		SQLException last = null;
		// With an explicit user, only that login is tried and there is no fallback.
		if (user != null) {
			try {
				return DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				last = e;
			}
		} else {
			try {
				// the agent's own Windows login
				return DriverManager.getConnection(url);
			} catch (SQLException e) {
				log.debug("Integrated login to " + url + " failed: " + e.getMessage());
				// The failure is kept, so the final exception carries the last error as its cause.
				last = e;
			}
			String vmsLogin = configService.getVmsLogin();
			// Without a configured VMS login, only the integrated attempt is made.
			if (vmsLogin != null) {
				try {
					return DriverManager.getConnection(url, vmsLogin, configService.getVmsUnencryptedPass());
				} catch (SQLException e) {
					last = e;
				}
			}
		}
		// The cause is the last failed attempt, which is null only if no attempt was made.
		throw new IllegalStateException("Could not log into " + url, last);
	}
}
