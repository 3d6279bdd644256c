/*
 * Holds a network device's address and ping state as Component data, and sets the identifier from
 * the address.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.net.InetAddress;

/**
 * A device on the network, known by its IP address.
 */
public class IPDevice extends Component {
	private static final long serialVersionUID = 1L;

	protected InetAddress ipAddr;
	protected Boolean isPingable;

	public IPDevice(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
		if (ipAddr != null) {
			identifier = ipAddr.getHostAddress();
		}
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	public Boolean isPingable() {
		return isPingable;
	}

	public void setIsPingable(Boolean isPingable) {
		this.isPingable = isPingable;
	}
}
