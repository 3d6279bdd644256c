/*
 * Reads model, serial number, MAC address and firmware version with one get request per value,
 * then uploads firmware as a multipart form. Details log in with the Credential argument, while
 * the upgrade uses the target's own user name and password. Each call opens its own
 * CameraHttpClient and closes it through try-with-resources. A status of 300 or above throws, as
 * does any I/O failure.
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

/** Arecont Vision cameras: "get?NAME" answers "NAME=value"; firmware goes to upgrade.cgi. */
public class ArecontCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ArecontCameraService.class.getName());

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		try (CameraHttpClient client = new CameraHttpClient(credential)) {
			// The four reads run one after another, and fill comes last, so an IOException on any
			// read leaves the camera untouched.
			String model = read(client, ip, "model");
			String serial = read(client, ip, "serial");
			String mac = read(client, ip, "mac");
			String version = read(client, ip, "fwversion");
			log.info("Camera " + ip + ": model " + model + ", serial " + serial + ", MAC " + mac + ", firmware " + version);
			CameraHttpClient.fill(camera, model, serial, mac, version);
		}
	}

	private String read(CameraHttpClient client, String ip, String name) throws IOException {
		// The reply is expected as name=value; the group takes the rest of that line, so
		// "model=X1" gives "X1" after trimming. No match gives null, which fill treats as unknown.
		return CameraHttpClient.find(client.get("http://" + ip + "/get?" + name), name + "=(.*)");
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try (CameraHttpClient client = new CameraHttpClient(camera.getUsername(), camera.getPassword())) {
			// The file goes in the part named "file"; the reply body is only logged.
			String reply = client.uploadForm(new HttpPost("http://" + ip + "/upgrade.cgi"), "file", new File(filePath));
			log.info("Firmware upgrade response: " + reply);
		}
	}
}
