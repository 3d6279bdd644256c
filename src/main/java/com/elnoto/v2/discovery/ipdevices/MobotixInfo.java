package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.config.RAConfigService;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * The Mobotix cameras the server gave this agent to watch (custom agent parameter
 * "mobotixCameras", a comma-separated list of addresses; these record on their own, without a
 * VMS), with their online state.
 */
@ApplicationScoped
@Default
public class MobotixInfo {
	@Inject
	private RAConfigService configService;

	public Map<InetAddress, MobotixCamera> getMobotixCameraInfo() {
		List<MobotixCamera> cams = new ArrayList<>();
		for (InetAddress ip : IoTDeviceInfo
				.addressesFromParam(configService.getCustomAgentParamsAsMap().get("mobotixCameras"))) {
			MobotixCamera cam = new MobotixCamera(ip);
			// No VMS reports these cameras, so the manufacturer is set here.
			cam.setManufacturer("Mobotix");
			cams.add(cam);
		}
		// These are probed on the same ports as VMS cameras, RTSP included.
		Map<InetAddress, MobotixCamera> result = CameraInfo.probe(cams, CameraInfo.CAMERA_PORTS);
		result.values().forEach(CameraInfo::decideOnline);
		return result;
	}
}
