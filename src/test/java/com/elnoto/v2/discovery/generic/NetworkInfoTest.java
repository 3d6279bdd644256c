/*
 * Checks how NetworkInfoWindows.updateNICPorts copies usage data from a flat list of ports onto
 * the ports inside NIC components. Two small builders make a port from MAC, address, gateway and
 * link speed, and wrap one port in a NIC.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.discovery.generic.windows.NetworkInfoWindows;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class NetworkInfoTest {

	private static Port port(String mac, String ip, String gateway, long speed) throws Exception {
		Port p = new Port();
		p.setMacAddr(mac);
		p.setIpAddr(ip);
		p.setDefaultGateway(gateway);
		p.setLinkSpeed(speed);
		return p;
	}

	private static NIC nic(Port p) {
		NIC n = new NIC();
		n.addComponent(p);
		return n;
	}

	/**
	 * Usage ports are matched to NIC ports by MAC in any notation; loopback ports are not used,
	 * zero addresses and a -1 link speed do not overwrite known values.
	 */
	@Test
	public void mergesUsageIntoNicPortsByMac() throws Exception {
		// Its MAC matches "AA-BB-CC-DD-EE-01" below despite the different case and separators, so
		// every field set here should reach that NIC port.
		Port usage = port("aa:bb:cc:dd:ee:01", "10.0.0.5", "10.0.0.1", 1_000_000_000L);
		usage.setName("eth0");
		usage.setTrafficDown(100.0);
		usage.setTrafficDroppedUp(2L);
		usage.setMtu(1500L);
		usage.setSubnetMask("255.255.255.0");
		usage.setBroadcastAddr("10.0.0.255");
		Port loop = port("aa:bb:cc:dd:ee:02", "127.0.0.1", null, 10L);
		loop.setTrafficDown(5.0);
		Port unknownSpeed = port("aa:bb:cc:dd:ee:03", "10.0.1.7", "0.0.0.0", -1L);

		Port nicPort = port("AA-BB-CC-DD-EE-01", null, null, 10L);
		Port loopNicPort = port("AA:BB:CC:DD:EE:02", null, null, 10L);
		// A MAC written with no separators at all still matches.
		Port slowNicPort = port("AABBCCDDEE03", "10.0.1.9", "10.0.1.1", 100L);

		new NetworkInfoWindows().updateNICPorts(Arrays.asList(usage, loop, unknownSpeed),
				Arrays.asList(nic(nicPort), nic(loopNicPort), nic(slowNicPort), nic(new Port())));

		assertEquals(100.0, nicPort.getTrafficDown(), 0);
		assertEquals(Long.valueOf(2), nicPort.getTrafficDroppedUp());
		assertEquals(Long.valueOf(1500), nicPort.getMtu());
		assertEquals("10.0.0.5", nicPort.getIpAddrStr());
		assertEquals("10.0.0.1", nicPort.getDefaultGateway());
		assertEquals("255.255.255.0", nicPort.getSubnetMask());
		assertEquals("10.0.0.255", nicPort.getBroadcastAddr());
		assertEquals("eth0", nicPort.getName());
		assertEquals(Long.valueOf(1_000_000_000L), nicPort.getLinkSpeed());
		assertNull(loopNicPort.getTrafficDown());
		assertEquals("10.0.1.7", slowNicPort.getIpAddrStr());
		assertEquals("10.0.1.1", slowNicPort.getDefaultGateway());
		assertEquals(Long.valueOf(100), slowNicPort.getLinkSpeed());

		// A null usage list changes nothing on ports that were already merged.
		new NetworkInfoWindows().updateNICPorts(null, Collections.singletonList(nic(nicPort)));
		assertEquals(100.0, nicPort.getTrafficDown(), 0);
	}
}
