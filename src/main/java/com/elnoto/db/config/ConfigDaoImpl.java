/*
 * Implements the config key-value store on an ORMLite DAO over ConfigDto rows, keyed by the key
 * string.
 */
package com.elnoto.db.config;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@ApplicationScoped
@Default
public class ConfigDaoImpl extends BaseDaoImpl<ConfigDto, String> implements ConfigDao {

	/**
	 * CDI needs a no-argument constructor to proxy an application-scoped bean. This one sets no
	 * connection source.
	 */
	public ConfigDaoImpl() throws SQLException {
		super(ConfigDto.class);
	}

	@Inject
	public ConfigDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ConfigDto.class);
	}

	@Override
	public String getValueByKey(String key) throws ValueNotInDBException, SQLException {
		ConfigDto dto = queryForId(key);
		if (dto == null) {
			// A missing row throws, so a key stored with a null value, returned as null below,
			// stays distinct from a key that was never stored.
			throw new ValueNotInDBException(key);
		}
		return dto.getValue();
	}

	@Override
	public void setValue(String key, String value) throws SQLException {
		// createOrUpdate inserts or overwrites the row with this id, so repeated stores of one key
		// keep a single row.
		createOrUpdate(new ConfigDto(key, value));
	}
}
