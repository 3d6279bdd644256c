/*
 * Talks to any camera through SOAP 1.2 posts to its ONVIF device service. Details come from two
 * calls: device information supplies model, serial and firmware, and network interfaces supply the
 * MAC. An upgrade first asks the camera for an upload address with StartFirmwareUpgrade, then
 * posts the file there as the raw body. Each path uses one CameraHttpClient, closed by
 * try-with-resources, and any status of 300 or above throws.
 */
package com.elnoto.firmwareUpgrade.manufacturer.onvif;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.firmwareUpgrade.manufacturer.CameraHttpClient;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Any ONVIF camera through the device service: GetDeviceInformation and GetNetworkInterfaces for the details,
 * StartFirmwareUpgrade for the address that the firmware file is then posted to.
 */
public class DefaultOnvifCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(DefaultOnvifCameraService.class.getName());

	private static final String DEVICE_SERVICE = "/onvif/device_service";
	/**
	 * This is the SOAP 1.2 media type; its charset matches the encoding declared in the envelope.
	 */
	private static final ContentType SOAP = ContentType.create("application/soap+xml", "UTF-8");

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		try (CameraHttpClient client = new CameraHttpClient(credential)) {
			// Both calls finish before fill, so a failure in either leaves the camera unchanged.
			String info = call(client, ip, "<tds:GetDeviceInformation/>");
			String interfaces = call(client, ip, "<tds:GetNetworkInterfaces/>");
			log.info("Device information of " + ip + ": " + info);
			CameraHttpClient.fill(camera, element(info, "Model"), element(info, "SerialNumber"),
					element(interfaces, "HwAddress"), element(info, "FirmwareVersion"));
		}
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try (CameraHttpClient client = new CameraHttpClient(camera.getUsername(), camera.getPassword())) {
			String reply = call(client, ip, "<tds:StartFirmwareUpgrade/>");
			// The address is used exactly as the camera returns it, so it may name another path,
			// port or host than the device service.
			String uploadUri = element(reply, "UploadUri");
			// Without an address there is nowhere to send the file, so the whole reply goes into
			// the exception.
			if (uploadUri == null)
				throw new IOException("No UploadUri in StartFirmwareUpgrade response: " + reply);
			// The whole file is sent as the body with uploadBinary, not as a form, using the same
			// credentials as the SOAP call.
			String uploaded = client.uploadBinary(new HttpPost(uploadUri), new File(filePath));
			log.info("Firmware upgrade response: " + uploaded);
		}
	}

	private String call(CameraHttpClient client, String ip, String body) throws IOException {
		HttpPost post = new HttpPost("http://" + ip + DEVICE_SERVICE);
		// The envelope declares the tds prefix, so callers pass bare tds elements as the body.
		post.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"><s:Body>" + body + "</s:Body></s:Envelope>", SOAP));
		return client.execute(post);
	}

	/** The text of the first element with this local name, whatever its namespace prefix. */
	private static String element(String xml, String name) {
		// The pattern matches forms such as <tt:Model>X1</tt:Model> or an opening tag with
		// attributes. The value must be plain text with no child elements. The first match wins,
		// so with several interfaces only the first HwAddress is used.
		return CameraHttpClient.find(xml, "<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?" + name + ">");
	}
}
