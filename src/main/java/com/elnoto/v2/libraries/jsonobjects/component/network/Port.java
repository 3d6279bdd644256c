/*
 * Models one network interface as a Component: MAC, IP, mask, broadcast and gateway text, current
 * traffic rates, traffic totals and drops, MTU and link speed. The MAC is stored as canonical text
 * and turned into a MacAddress on each read. The IP can be given as an InetAddress or as a literal
 * parsed without lookup by Guava's InetAddresses. NIC reads its ports as its Port children.
 */
package com.elnoto.v2.libraries.jsonobjects.component.network;

import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * A network port (interface) with its addresses and traffic.
 */
public class Port extends Component {
	private static final long serialVersionUID = 1L;

	/** Canonical MAC text ("AA:BB:CC:00:11:22"). */
	private String macAddr;
	private InetAddress ipAddr;
	private String subnetMask;
	private String broadcastAddr;
	private String defaultGateway;
	/** Bytes per second. */
	private Double trafficDown;
	private Double trafficUp;
	/**
	 * Totals and dropped counts are whole-number Longs, while the current rates are Doubles.
	 */
	private Long trafficTotalDown;
	private Long trafficTotalUp;
	private Long trafficDroppedDown;
	private Long trafficDroppedUp;
	private Long mtu;
	/** Bits per second; -1 when unknown. */
	private Long linkSpeed;

	public MacAddress getMacAddr() {
		try {
			// Parses the stored text on each call; text that fails to parse yields null instead of
			// an exception.
			return macAddr == null ? null : new MacAddress(macAddr);
		} catch (MacAddress.InvalidMacAddressFormat e) {
			return null;
		}
	}

	public void setMacAddr(MacAddress macAddr) {
		// Stores the MacAddress's toString form, the same canonical text the String setter
		// produces.
		this.macAddr = macAddr == null ? null : macAddr.toString();
	}

	public void setMacAddr(String macAddr) throws MacAddress.InvalidMacAddressFormat {
		// Validates by parsing. On bad text the exception is thrown before assignment, so the
		// previous MAC stays.
		this.macAddr = macAddr == null ? null : new MacAddress(macAddr).toString();
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	public String getIpAddrStr() {
		return ipAddr == null ? null : ipAddr.getHostAddress();
	}

	public void setIpAddr(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
	}

	/** Takes an IP address literal; other text leaves no address. */
	public void setIpAddr(String ipAddr) {
		try {
			this.ipAddr = ipAddr == null ? null : InetAddresses.forString(ipAddr.trim());
		} catch (IllegalArgumentException e) {
			this.ipAddr = null;
		}
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getBroadcastAddr() {
		return broadcastAddr;
	}

	public void setBroadcastAddr(String broadcastAddr) {
		this.broadcastAddr = broadcastAddr;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public Double getTrafficDown() {
		return trafficDown;
	}

	public void setTrafficDown(Double trafficDown) {
		this.trafficDown = trafficDown;
	}

	public Double getTrafficUp() {
		return trafficUp;
	}

	public void setTrafficUp(Double trafficUp) {
		this.trafficUp = trafficUp;
	}

	public void setTrafficTotalDown(Long trafficTotalDown) {
		this.trafficTotalDown = trafficTotalDown;
	}

	public void setTrafficTotalUp(Long trafficTotalUp) {
		this.trafficTotalUp = trafficTotalUp;
	}

	public Long getTrafficDroppedDown() {
		return trafficDroppedDown;
	}

	public void setTrafficDroppedDown(Long trafficDroppedDown) {
		this.trafficDroppedDown = trafficDroppedDown;
	}

	public Long getTrafficDroppedUp() {
		return trafficDroppedUp;
	}

	public void setTrafficDroppedUp(Long trafficDroppedUp) {
		this.trafficDroppedUp = trafficDroppedUp;
	}

	public Long getMtu() {
		return mtu;
	}

	public void setMtu(Long mtu) {
		this.mtu = mtu;
	}

	public Long getLinkSpeed() {
		return linkSpeed;
	}

	public void setLinkSpeed(Long linkSpeed) {
		this.linkSpeed = linkSpeed;
	}
}
