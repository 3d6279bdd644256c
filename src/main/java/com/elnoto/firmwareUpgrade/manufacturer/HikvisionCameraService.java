/*
 * Gets the camera's details from a single deviceInfo request and pulls the four values out of that
 * one XML reply by tag name. Firmware goes by PUT as a multipart form. Details log in with the
 * Credential argument, while the upgrade uses the target's user name and password. Each call opens
 * a CameraHttpClient that is closed on exit. Any status of 300 or above throws.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPut;

/** Hikvision (and 3xLOGIC) cameras through ISAPI: System/deviceInfo and System/updateFirmware. */
public class HikvisionCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(HikvisionCameraService.class.getName());

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		try (CameraHttpClient client = new CameraHttpClient(credential)) {
			String xml = client.get("http://" + ip + "/ISAPI/System/deviceInfo");
			log.info("Device info of " + ip + ": " + xml);
			// Each lazy pattern takes the first element of that name. The opening tag must appear
			// exactly as written, with no prefix or attributes. A missing tag gives null, and fill
			// keeps the camera's current value.
			CameraHttpClient.fill(camera, CameraHttpClient.find(xml, "<model>(.*?)</model>"),
					CameraHttpClient.find(xml, "<serialNumber>(.*?)</serialNumber>"),
					CameraHttpClient.find(xml, "<macAddress>(.*?)</macAddress>"),
					CameraHttpClient.find(xml, "<firmwareVersion>(.*?)</firmwareVersion>"));
		}
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try (CameraHttpClient client = new CameraHttpClient(camera.getUsername(), camera.getPassword())) {
			// The upload uses PUT, not POST, with the part named updateFile.
			String reply = client.uploadForm(new HttpPut("http://" + ip + "/ISAPI/System/updateFirmware"), "updateFile",
					new File(filePath));
			log.info("Firmware upgrade response: " + reply);
		}
	}
}
