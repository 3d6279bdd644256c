package com.elnoto.v2.libraries.discovery.camera;

import java.net.InetAddress;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

/**
 * A Mobotix camera found by probing the network.
 */
public class MobotixCamera extends Camera {
	private static final long serialVersionUID = 1L;

	public MobotixCamera(InetAddress ipAddr) {
		super(ipAddr);
	}
}
