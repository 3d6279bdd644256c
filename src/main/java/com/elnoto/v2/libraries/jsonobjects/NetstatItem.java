/*
 * Carries one connection row between a host endpoint and a network device endpoint. All values are
 * passed whole to the constructor and are then only read, since the class has no setters.
 */
package com.elnoto.v2.libraries.jsonobjects;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * One row of netstat: a connection from the host to a network device.
 */
public class NetstatItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private InetAddress hostIp;
	private Long hostPort;
	private InetAddress netDevIp;
	private Long netDevPort;
	private String state;

	/**
	 * Stores each argument as given with no checks, so a null passes straight through to the
	 * getters.
	 */
	public NetstatItem(InetAddress hostIp, Long hostPort, InetAddress netDevIp, Long netDevPort, String state) {
		this.hostIp = hostIp;
		this.hostPort = hostPort;
		this.netDevIp = netDevIp;
		this.netDevPort = netDevPort;
		this.state = state;
	}

	public InetAddress getHostIp() {
		return hostIp;
	}

	public Long getHostPort() {
		return hostPort;
	}

	public InetAddress getNetDevIp() {
		return netDevIp;
	}

	public Long getNetDevPort() {
		return netDevPort;
	}

	public String getState() {
		return state;
	}
}
