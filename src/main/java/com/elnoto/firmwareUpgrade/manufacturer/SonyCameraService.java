/*
 * Gets Sony camera details and runs firmware upgrades through an external program, SonyDriver.exe,
 * found in the configured resource folder. Each operation builds a command line with a subcommand
 * ("stats" or "upgrade"), the camera address, port 80 and the credentials, runs it through
 * Executor, and parses the output as JSON into an ExecResponse. Reading details fails quietly and
 * leaves the Camera unchanged, while a failed or unanswered upgrade ends in an IOException.
 * Password change is not offered for these cameras.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;

public class SonyCameraService implements CameraDetailService, FirmwareUpgradeService {

	/**
	 * The port is fixed; both commands always pass 80.
	 */
	private static final int DEFAULT_PORT = 80;
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(SonyCameraService.class.getName());

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String username = credential.getUsername();
		String password = String.valueOf(credential.getProtectedPassword().getPassword());
		// The address is passed as its bare host address here, while the upgrade formats it with
		// InetAddressUtils.toString.
		String ip = camera.getIpAddr().getHostAddress();
		String exeLoc = BasicConfig.getResourcePath() + File.separator + "SonyDriver.exe";
		String[] command = {exeLoc, "stats",
		                                        "--address", ip,
		                                        "--port", String.valueOf(DEFAULT_PORT),
		                                        "--user", username,
		                                        "--password", password};
		String line = Executor.Exec(command);
		// The program's whole output is parsed as one JSON object whose keys must match the
		// ExecResponse field names.
		ExecResponse response = GsonUtils.getBasicGson().fromJson(line, ExecResponse.class);
		log.info("response: " + response);

		// A null response or worked=false only logs; the camera keeps its current model, version
		// and serial number. worked must be in the output, because a null Boolean cannot be
		// unboxed in the test below.
		if (response != null) {
			if (response.worked) {
				camera.setCameraModel(response.modelName);
				camera.setCameraFirmwareVersion(response.version);
				camera.setSerialNumber(response.serialNo);
			}
			else {
				log.info("Error message: " + response.errorMessage);
				log.info("Error Code: " + response.errorCode);
			}
		}
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String file) throws IOException {
		String username = camera.getUsername();
		String password = camera.getPassword();
		String ip = InetAddressUtils.toString(camera.getIpAddress());
		String exeLoc = BasicConfig.getResourcePath() + File.separator + "SonyDriver.exe";
		String[] command = {exeLoc, "upgrade",
		                                        "--address", ip,
		                                        "--port", String.valueOf(DEFAULT_PORT),
		                                        "--user", username,
		                                        "--password", password,
		                                        "--file", file};
		// The image path is passed to the program as given; this class does not open or check the
		// file.
		String line = Executor.Exec(command);
		log.info("Exe command -->" + line);

		ExecResponse response = GsonUtils.getBasicGson().fromJson(line, ExecResponse.class);
		log.info("upgrade response: " + response);
		// Unlike addDetails, an upgrade turns a reported failure or a null response into an
		// IOException carrying the message and code.
		if (response != null) {
			if (response.worked) {
				log.info("Response: " + response);
			}
			else {
				log.info("Error message: " + response.errorMessage);
				log.info("Error Code: " + response.errorCode);
				throw new IOException("Firmware upgrade failed: " + response.errorMessage + " (" + response.errorCode + ")");
			}
		}
		else {
			throw new IOException("No answer from " + exeLoc);
		}
	}

	/**
	 * Changing the password is not supported for Sony cameras.
	 *
	 * @param camera          object that contains camera details.
	 * @param credential      users credentials to login .
	 * @param newPassword     the new password for the user.
	 * @return                never returns normally.
	 * @throws UnsupportedOperationException always, since this feature is not supported
	 */
	public boolean changePassword(Camera camera, Credential credential, String newPassword) throws IOException {
		// Throws for every call without contacting the camera.
		throw new UnsupportedOperationException("feature not supported");
	}

	/**
	 * Filled by Gson from the program's JSON output; any field missing from the output stays null.
	 */
	private class ExecResponse {

		Boolean worked;
		String modelName;
		String version;
		String serialNo;
		String errorMessage;
		Integer errorCode;
	}
}
