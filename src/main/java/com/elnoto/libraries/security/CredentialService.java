/*
 * Looks up a device's login in the table of DeviceCredentialDto rows through a DAO built on the
 * injected connection source, and wraps the row's user name and password in a Credential.
 */
package com.elnoto.libraries.security;

import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Device credentials kept in the agent's database table of {@link DeviceCredentialDto} rows: a row for the
 * device's address, else a row without address for its manufacturer.
 */
@Default
@ApplicationScoped
public class CredentialService {
	private static Logger log = Logger.getLogger(CredentialService.class);

	@Inject
	private ConnectionSource connectionSource;

	public Credential getCredentials(DeviceCredentialDto device) {
		try {
			Dao<DeviceCredentialDto, Integer> dao = DaoManager.createDao(connectionSource, DeviceCredentialDto.class);
			DeviceCredentialDto found = dao.queryBuilder().where().eq("ipAddress", device.getIpAddress()).queryForFirst();
			// The manufacturer-wide fallback runs only when no row matches the address and the
			// device names a manufacturer; the isNull check stops address-specific rows of other
			// devices from matching.
			if (found == null && device.getManufacturer() != null) {
				found = dao.queryBuilder().where().isNull("ipAddress").and()
						.eq("manufacturer", device.getManufacturer()).queryForFirst();
			}
			if (found == null)
				return null;
			String password = found.getPassword();
			// A null password becomes an empty array, because the ProtectedPassword constructor
			// clones the array it is given.
			return new Credential(found.getUsername(), password == null ? new char[0] : password.toCharArray());
		} catch (SQLException e) {
			// A read failure also gives null, so callers cannot tell it from no matching row.
			log.error("Could not read the credentials of " + device.getIpAddress(), e);
			return null;
		}
	}

	public Credential getEmptyCredentials() {
		return new Credential("", new char[0]);
	}
}
