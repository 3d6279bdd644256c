/*
 * Gets all details from one getinfo request, which answers with KEY=value lines, and takes each
 * value from the line that starts with its key. Firmware is posted to fwupload as a multipart
 * form. Details use the Credential argument and the upgrade uses the target's own credentials.
 * Each call opens and closes its own CameraHttpClient. Any status of 300 or above throws.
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

import org.apache.http.client.methods.HttpPost;

/** Panasonic cameras through their CGI: getinfo lists "KEY=value" lines; firmware goes to fwupload. */
public class PanasonicCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(PanasonicCameraService.class.getName());

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		try (CameraHttpClient client = new CameraHttpClient(credential)) {
			String info = client.get("http://" + ip + "/cgi-bin/getinfo?FILE=1");
			log.info("Camera info of " + ip + ": " + info);
			// With (?m), ^ and $ match at each line break, so a key counts only at the start of a
			// line. A line "MODEL=X1" gives "X1". The value runs to the end of its line, and a
			// missing key gives null.
			CameraHttpClient.fill(camera, CameraHttpClient.find(info, "(?m)^MODEL=(.*)$"),
					CameraHttpClient.find(info, "(?m)^SERIAL=(.*)$"), CameraHttpClient.find(info, "(?m)^MAC=(.*)$"),
					CameraHttpClient.find(info, "(?m)^SOFTVERSION=(.*)$"));
		}
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try (CameraHttpClient client = new CameraHttpClient(camera.getUsername(), camera.getPassword())) {
			// The file goes in the part named "file"; the reply is only logged.
			String reply = client.uploadForm(new HttpPost("http://" + ip + "/cgi-bin/fwupload"), "file", new File(filePath));
			log.info("Firmware upgrade response: " + reply);
		}
	}
}
