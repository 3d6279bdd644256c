/*
 * Describes one storage controller as a Component with status, availability number, plug-and-play
 * id, maker and driver. Values are set one by one, and RecordingAgentV2.addScsiControllers adds
 * these objects as children.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * A SCSI (storage) controller of the host.
 */
public class ScsiManager extends Component {
	private static final long serialVersionUID = 1L;

	private String status;
	private Short availability;
	private String pnpDeviceId;
	private String manufacturer;
	private String driverName;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setAvailability(Short availability) {
		this.availability = availability;
	}

	public void setPnpDeviceId(String pnpDeviceId) {
		this.pnpDeviceId = pnpDeviceId;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
}
