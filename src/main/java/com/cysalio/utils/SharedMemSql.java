package com.cysalio.utils;

import com.elnoto.v2.libraries.utils.JDBC_DRIVERS;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Queries the local SQL Server over its named pipe with the agent's Windows login (jTDS single
 * sign-on), so no database password is needed.
 */
public class SharedMemSql {
	private static final Logger log = Logger.getLogger(SharedMemSql.class.getName());

	private final String host;

	public SharedMemSql(String host) {
		this.host = host;
	}

	/**
	 * Rows as column name to text value. The database is selected when it exists; system views
	 * are read from the default database otherwise. Each ? of the SQL takes the next parameter.
	 */
	public List<HashMap<String, String>> runQuery(String sql, String database, String... parameters) throws SQLException {
		try {
			// Loads the driver class so that DriverManager can hand out its connections. A missing
			// driver surfaces as an SQLException.
			Class.forName(JDBC_DRIVERS.MSSQL.getDriverClass());
		}
		catch (ClassNotFoundException e) {
			throw new SQLException("jTDS driver missing", e);
		}
		List<HashMap<String, String>> rows = new ArrayList<>();
		// The connection is closed when the block ends, even on failure.
		try (Connection conn = DriverManager.getConnection(JDBC_DRIVERS.MSSQL.getUrlPrefix() + host + ";namedPipe=true")) {
			if (database != null) {
				try {
					// If this fails, the query runs on the login's default database.
					conn.setCatalog(database);
				}
				catch (SQLException e) {
					log.info("No database " + database + ": " + e.getMessage());
				}
			}
			try (PreparedStatement st = conn.prepareStatement(sql)) {
				for (int p = 0; p < parameters.length; p++) {
					// JDBC parameter indexes start at 1, so parameters[0] fills the first ?.
					st.setString(p + 1, parameters[p]);
				}
				ResultSet rs = st.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					HashMap<String, String> row = new HashMap<>();
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						// Keys are column labels, so an AS alias names the key. A repeated label
						// keeps the last column's value. SQL NULL is stored as null.
						row.put(meta.getColumnLabel(c), rs.getString(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
