/*
 * Describes one TCP connection by local and remote address and port plus a state text. It is built
 * empty and filled by setters, and Connections keeps a list of these for iSCSI portal links.
 */
package com.elnoto.v2.libraries.jsonobjects;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * One TCP connection of the host.
 */
public class NetworkConnection implements Serializable {
	private static final long serialVersionUID = 1L;

	private InetAddress localAddress;
	private Long localPort;
	private InetAddress remoteAddress;
	private Long remotePort;
	/**
	 * Free text that is not parsed here.
	 */
	private String stateString;

	public void setLocalAddress(InetAddress localAddress) {
		this.localAddress = localAddress;
	}

	public void setLocalPort(Long localPort) {
		this.localPort = localPort;
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void setRemotePort(Long remotePort) {
		this.remotePort = remotePort;
	}

	public void setStateString(String stateString) {
		this.stateString = stateString;
	}
}
