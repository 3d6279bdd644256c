package com.elnoto.db.config;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface ConfigDao extends Dao<ConfigDto, String> {

	/**
	 * Checked, so that callers can tell a missing key from a stored null.
	 */
	class ValueNotInDBException extends Exception {
		public ValueNotInDBException(String key) {
			super("No value stored for " + key);
		}
	}

	/** The stored value, null included; ValueNotInDBException when the key has no row. */
	String getValueByKey(String key) throws ValueNotInDBException, SQLException;

	/** Stores the value under the key, replacing any earlier one. */
	void setValue(String key, String value) throws SQLException;
}
