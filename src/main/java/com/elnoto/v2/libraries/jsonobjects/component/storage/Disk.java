/*
 * Describes one drive as a Storage node. It adds identification (OS and V1 identifiers, serial,
 * model, maker, family, firmware, plug-and-play id), location (address, slot, enclosure), geometry
 * (rpm, sector sizes), a spare flag and SMART data to the shared size, state and counter fields.
 * Values are set one by one, and DiskGroup holds disks as its Disk children.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

/**
 * A disk: a physical drive or a logical RAID drive as the OS sees it.
 */
public class Disk extends Storage {
	private static final long serialVersionUID = 1L;

	/** "PHYSICAL", "LOGICAL_RAID"... */
	private String type;
	private String osIdentifier;
	private String identifierV1;
	private String serialNumber;
	private String model;
	private String manufacturer;
	private String family;
	private String firmware;
	private String pnpDeviceId;
	private String address;
	private String slot;
	private String enclosure;
	private Integer rpm;
	/**
	 * Logical and physical sector sizes are kept apart, as they can differ.
	 */
	private Integer sectorSizeLogical;
	private Integer sectorSizePhysical;
	private Boolean isSpare;
	private Smart smart;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** Reports the disk under another type name (e.g. "RemovableDisk"). */
	public void setClassTypeOverride(String classType) {
		// Writes the classType field inherited from Component, so the disk reports the given type
		// name.
		this.classType = classType;
	}

	public void setOSIdentifier(String osIdentifier) {
		this.osIdentifier = osIdentifier;
	}

	public void setIdentifierV1(String identifierV1) {
		this.identifierV1 = identifierV1;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public void setPnpDeviceId(String pnpDeviceId) {
		this.pnpDeviceId = pnpDeviceId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSlot() {
		return slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public String getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;
	}

	public void setRpm(Integer rpm) {
		this.rpm = rpm;
	}

	public void setSectorSizeLogical(Integer sectorSizeLogical) {
		this.sectorSizeLogical = sectorSizeLogical;
	}

	public void setSectorSizePhysical(Integer sectorSizePhysical) {
		this.sectorSizePhysical = sectorSizePhysical;
	}

	public void setIsSpare(boolean isSpare) {
		// Takes a primitive, so once set the flag is never null; before any call it is null.
		this.isSpare = isSpare;
	}

	public void setSmart(Smart smart) {
		// The Smart object is kept by reference, so later changes to it show in this disk.
		this.smart = smart;
	}
}
