package com.elnoto.driver;

import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;

/** Reads a camera's details (model, serial number, MAC address, firmware version) into the camera. */
public interface CameraDetailService {

	/**
	 * @throws IOException                   when the camera cannot be read
	 * @throws UnsupportedOperationException when the camera's maker is not supported
	 */
	void addDetails(Camera camera, Credential credential) throws IOException;
}
