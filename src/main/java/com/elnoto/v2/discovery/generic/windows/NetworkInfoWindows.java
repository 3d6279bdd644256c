/*
 * Builds the Windows network cards from oshi's network interfaces, one NIC with a single Port per
 * interface. Both carry the MAC as identifier, which is the key updateNICPorts later matches on. A
 * new oshi SystemInfo is created on every call, so each pass reads current adapters.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.elnoto.libraries.types.MacAddress;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.NetworkInfo;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;

import java.util.ArrayList;
import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

import oshi.hardware.NetworkIF;

@Windows
@Default
@ApplicationScoped
public class NetworkInfoWindows extends NetworkInfo {
	private static final Logger log = Logger.getLogger(NetworkInfoWindows.class.getName());

	/**
	 * One card per network adapter that has a hardware address, with one port carrying its MAC,
	 * name and link speed; updateNICPorts later adds the traffic and addresses by MAC.
	 */
	@Override
	public Collection<NIC> getNetworkAdapters() {
		Collection<NIC> nics = new ArrayList<>();
		for (NetworkIF netif : new oshi.SystemInfo().getHardware().getNetworkIFs()) {
			String mac = netif.getMacaddr();
			// An all-zero MAC is treated like no address, and the interface is left out.
			if (mac == null || mac.isEmpty() || mac.equals("00:00:00:00:00:00")) {
				continue;
			}
			Port port = new Port();
			try {
				// A MAC that Port rejects drops the whole adapter after a warning, so no card is
				// ever built without a port.
				port.setMacAddr(mac);
			}
			catch (MacAddress.InvalidMacAddressFormat e) {
				log.warn("Invalid MAC " + mac + " on " + netif.getDisplayName());
				continue;
			}
			port.setIdentifier(mac);
			port.setName(netif.getName());
			// The speed is stored as oshi reports it, without conversion.
			port.setLinkSpeed(netif.getSpeed());
			NIC nic = new NIC();
			nic.setIdentifier(mac);
			nic.setName(netif.getDisplayName());
			nic.addComponent(port);
			nics.add(nic);
		}
		return nics;
	}
}
