/*
 * Reads all four details with one getparam.cgi request and takes each from its name='value' pair
 * in the reply. Firmware is posted to the admin upgrade.cgi as a multipart form. Details log in
 * with the Credential argument, while the upgrade uses the target's own user name and password.
 * Each call opens one CameraHttpClient, closed on exit. A status of 300 or above throws.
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

/** Vivotek cameras: getparam.cgi answers "name='value'" lines; firmware goes to upgrade.cgi. */
public class VivotekCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(VivotekCameraService.class.getName());

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		try (CameraHttpClient client = new CameraHttpClient(credential)) {
			// All four parameter names go into one query string joined by &, so a single round
			// trip answers them all.
			String params = client.get("http://" + ip + "/cgi-bin/admin/getparam.cgi?system_info_modelname"
					+ "&system_info_serialnumber&network_macaddress&system_info_firmwareversion");
			log.info("Parameters of " + ip + ": " + params);
			// The lazy group stops at the first closing quote, so system_info_modelname='X1' gives
			// "X1". A parameter missing from the reply gives null, and fill keeps the old value.
			CameraHttpClient.fill(camera, CameraHttpClient.find(params, "system_info_modelname='(.*?)'"),
					CameraHttpClient.find(params, "system_info_serialnumber='(.*?)'"),
					CameraHttpClient.find(params, "network_macaddress='(.*?)'"),
					CameraHttpClient.find(params, "system_info_firmwareversion='(.*?)'"));
		}
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try (CameraHttpClient client = new CameraHttpClient(camera.getUsername(), camera.getPassword())) {
			// The upload goes in the part named "file", under the admin path.
			String reply = client.uploadForm(new HttpPost("http://" + ip + "/cgi-bin/admin/upgrade.cgi"), "file",
					new File(filePath));
			log.info("Firmware upgrade response: " + reply);
		}
	}
}
