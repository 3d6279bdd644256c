package com.elnoto.driver;

import com.elnoto.db.firmware.FirmwareUpgradeDto;

import java.io.IOException;

/** Sends a firmware file to a camera, logging in with the target's user name and password. */
public interface FirmwareUpgradeService {

	/**
	 * filePath names a local file; a failed request throws IOException.
	 */
	void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException;
}
