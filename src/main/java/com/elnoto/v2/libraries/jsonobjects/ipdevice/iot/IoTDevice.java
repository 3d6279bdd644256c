package com.elnoto.v2.libraries.jsonobjects.ipdevice.iot;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;

/**
 * An IoT device on the network (not fast polled).
 */
public class IoTDevice extends IPDevice {
	private static final long serialVersionUID = 1L;

	public IoTDevice(InetAddress ipAddr) {
		super(ipAddr);
	}
}
