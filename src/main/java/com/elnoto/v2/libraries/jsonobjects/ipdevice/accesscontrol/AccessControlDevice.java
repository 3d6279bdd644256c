package com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.util.Objects;

/**
 * An access-control panel on the network. Its readers and sensors are its ACSensor children.
 */
public class AccessControlDevice extends IPDevice {
	private static final long serialVersionUID = 1L;

	private Integer number;
	private String firmwareVersion;

	public AccessControlDevice(InetAddress ipAddr) {
		super(ipAddr);
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * @return the sensor of this device with the given sensor's id, or the given one after adding
	 *         it when there is none
	 */
	public ACSensor getOrAddACSensor(ACSensor sensor) {
		// Objects.equals lets two null ids match, so a second sensor without an id returns the
		// first one.
		for (ACSensor existing : getComponentsSubtype(ACSensor.class)) {
			if (Objects.equals(existing.getIdentifier(), sensor.getIdentifier())) {
				return existing;
			}
		}
		// A sensor is added only when no sensor has its id, so ids stay unique among this device's
		// sensors.
		addComponent(sensor);
		return sensor;
	}
}
