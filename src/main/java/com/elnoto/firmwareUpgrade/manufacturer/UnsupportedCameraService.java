/*
 * Serves as the driver that accepts no camera. Both calls throw the unchecked
 * UnsupportedOperationException, naming the camera's manufacturer, before any network access, so
 * neither method needs a throws clause.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

/** Cameras of a maker without a driver: nothing can be read or upgraded. */
public class UnsupportedCameraService implements CameraDetailService, FirmwareUpgradeService {

	@Override
	public void addDetails(Camera camera, Credential credential) {
		// This matches the UnsupportedOperationException case declared by CameraDetailService.
		throw new UnsupportedOperationException("Camera manufacturer not supported: " + camera.getManufacturer());
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) {
		throw new UnsupportedOperationException("Camera manufacturer not supported: " + camera.getManufacturer());
	}
}
