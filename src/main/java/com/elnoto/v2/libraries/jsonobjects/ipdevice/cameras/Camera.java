/*
 * Holds a camera's identity, firmware, model names, ports and network details, and keeps its video
 * streams as Stream child components. getOrAddStream merges streams found on different passes.
 * When a stream matches an existing child by input number, VMS name and identifier version, the
 * existing child is returned and the argument is not added. Values set on the returned object
 * therefore land on the stream actually kept.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * A camera on the network. Its video streams are its Stream children.
 */
public class Camera extends IPDevice {
	private static final long serialVersionUID = 1L;

	private String manufacturer;
	private String cameraFirmwareVersion;
	private String modelFullNameRaw;
	private String modelShortNameRaw;
	private String cameraModel;
	private String model;
	private String serialNumber;
	private String buildTime;
	private String macAddr;
	private String description;
	private Integer port;
	private Set<Integer> configuredPorts;

	public Camera(InetAddress ipAddr) {
		super(ipAddr);
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getCameraFirmwareVersion() {
		return cameraFirmwareVersion;
	}

	public void setCameraFirmwareVersion(String cameraFirmwareVersion) {
		this.cameraFirmwareVersion = cameraFirmwareVersion;
	}

	public void setModelFullNameRaw(String modelFullNameRaw) {
		this.modelFullNameRaw = modelFullNameRaw;
	}

	public void setModelShortNameRaw(String modelShortNameRaw) {
		this.modelShortNameRaw = modelShortNameRaw;
	}

	public void setCameraModel(String cameraModel) {
		this.cameraModel = cameraModel;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setBuildTime(String buildTime) {
		this.buildTime = buildTime;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void addConfiguredPort(Integer configuredPort) {
		// Null ports are ignored. The set is created on first use and, being a TreeSet, keeps
		// ports in ascending order with duplicates dropped; e.g. adding 554, 80, 554 leaves [80,
		// 554].
		if (configuredPort == null) {
			return;
		}
		if (configuredPorts == null) {
			configuredPorts = new TreeSet<Integer>();
		}
		configuredPorts.add(configuredPort);
	}

	public Collection<Stream> getStreams() {
		return getComponentsSubtype(Stream.class);
	}

	/**
	 * @return the stream of this camera with the same input number, VMS name and identifier
	 *         version as the given one, or the given one after adding it when there is none
	 */
	public Stream getOrAddStream(Stream stream) {
		// Scans the streams in order with one sameStream check each, so the first match wins; the
		// given stream is added only when none matches.
		for (Stream existing : getStreams()) {
			if (existing.sameStream(stream)) {
				return existing;
			}
		}
		// Callers must carry on with the returned object, since the argument becomes a child only
		// on this path.
		addComponent(stream);
		return stream;
	}
}
