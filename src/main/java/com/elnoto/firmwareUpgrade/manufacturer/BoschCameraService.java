/*
 * Reads four camera values by sending one RCP read command each to rcp.xml and taking the first
 * str element of the XML reply. Firmware is posted to upload.htm as a multipart form. Details log
 * in with the Credential argument, while the upgrade uses the target's own user name and password.
 * Each call opens one CameraHttpClient, which try-with-resources closes. Any status of 300 or
 * above throws, as does an I/O failure.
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

/** Bosch cameras: RCP+ read commands over rcp.xml for the details; firmware goes to upload.htm. */
public class BoschCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(BoschCameraService.class.getName());

	/**
	 * These command codes go unchanged into the command parameter of rcp.xml, and each is read as
	 * a P_STRING value.
	 */
	private static final String PRODUCT_NAME = "0x0aea";
	private static final String SERIAL_NUMBER = "0x0ae7";
	private static final String MAC_ADDRESS = "0x00bc";
	private static final String SOFTWARE_VERSION = "0x002f";

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		try (CameraHttpClient client = new CameraHttpClient(credential)) {
			// Reads run in turn on one client, and fill runs last, so a failed read leaves the
			// camera unchanged.
			String model = read(client, ip, PRODUCT_NAME);
			String serial = read(client, ip, SERIAL_NUMBER);
			String mac = read(client, ip, MAC_ADDRESS);
			String version = read(client, ip, SOFTWARE_VERSION);
			log.info("Camera " + ip + ": model " + model + ", serial " + serial + ", MAC " + mac + ", firmware " + version);
			CameraHttpClient.fill(camera, model, serial, mac, version);
		}
	}

	private String read(CameraHttpClient client, String ip, String command) throws IOException {
		String xml = client.get("http://" + ip + "/rcp.xml?command=" + command + "&type=P_STRING&direction=READ&num=1");
		// The lazy group takes the first str element on a line, so "<str>ABC</str>" gives "ABC". A
		// reply without one gives null, and fill keeps the old value.
		return CameraHttpClient.find(xml, "<str>(.*?)</str>");
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try (CameraHttpClient client = new CameraHttpClient(camera.getUsername(), camera.getPassword())) {
			// The file goes in the part named "file"; the reply is only logged.
			String reply = client.uploadForm(new HttpPost("http://" + ip + "/upload.htm"), "file", new File(filePath));
			log.info("Firmware upgrade response: " + reply);
		}
	}
}
