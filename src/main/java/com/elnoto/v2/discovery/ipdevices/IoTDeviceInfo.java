package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.config.RAConfigService;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * The IoT devices the server gave this agent to watch (custom agent parameter "iotDevices", a
 * comma-separated list of addresses), with their online state.
 */
@ApplicationScoped
@Default
public class IoTDeviceInfo {
	private static Logger log = Logger.getLogger(IoTDeviceInfo.class.getName());
	/**
	 * Only the web ports are tried; IoT devices are not checked for RTSP.
	 */
	private static final int[] IOT_PORTS = { 80, 443 };

	@Inject
	private RAConfigService configService;

	public Map<InetAddress, IoTDevice> getDevices() {
		List<IoTDevice> devices = new ArrayList<>();
		// With the parameter missing, there are no devices and the result is empty.
		for (InetAddress ip : addressesFromParam(configService.getCustomAgentParamsAsMap().get("iotDevices"))) {
			devices.add(new IoTDevice(ip));
		}
		Map<InetAddress, IoTDevice> result = CameraInfo.probe(devices, IOT_PORTS);
		// The devices must be probed before this, since decideOnline reads the stats child the
		// probe adds.
		result.values().forEach(CameraInfo::decideOnline);
		return result;
	}

	/** The addresses of a comma-separated parameter value; unreadable ones are logged and skipped. */
	static List<InetAddress> addressesFromParam(Object value) {
		List<InetAddress> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		// Blank entries, such as in "a,,b" or after a trailing comma, are skipped.
		for (String addr : value.toString().split(",")) {
			if (!addr.trim().isEmpty()) {
				try {
					// Host names are accepted as well as literal addresses, and a name is resolved
					// here.
					result.add(InetAddress.getByName(addr.trim()));
				} catch (UnknownHostException e) {
					log.warn("Unknown device address " + addr);
				}
			}
		}
		return result;
	}
}
