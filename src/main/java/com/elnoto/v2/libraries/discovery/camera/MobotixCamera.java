package com.elnoto.v2.libraries.discovery.camera;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.InetAddress;

/**
 * A Mobotix camera found by probing the network.
 */
public class MobotixCamera extends Camera {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the address is known when the camera is created.
	 */
	public MobotixCamera(InetAddress ipAddr) {
		super(ipAddr);
	}
}
