package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the device credential table: the device's address (none for a manufacturer's default), its
 * manufacturer, user name and password. Built from a camera it is the key of a credential lookup.
 */
@DatabaseTable(tableName = "device_credential")
public class DeviceCredentialDto {
	/**
	 * The database assigns the id on insert.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;
	/**
	 * Indexed because credentials are looked up by address.
	 */
	@DatabaseField(index = true)
	private String ipAddress;
	@DatabaseField
	private String manufacturer;
	@DatabaseField
	private String username;
	@DatabaseField
	private String password;

	/**
	 * ORMLite builds rows through a no-argument constructor.
	 */
	DeviceCredentialDto() {
	}

	public DeviceCredentialDto(Camera camera) {
		// A camera without an address gives a null ipAddress, the same key as a manufacturer's
		// default row.
		this.ipAddress = camera.getIpAddr() == null ? null : InetAddressUtils.toString(camera.getIpAddr());
		this.manufacturer = camera.getManufacturer();
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
