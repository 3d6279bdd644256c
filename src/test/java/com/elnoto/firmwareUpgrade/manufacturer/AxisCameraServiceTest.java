package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;

import org.junit.Test;

public class AxisCameraServiceTest {

	@Test
	public void changePasswordChangesTheCameraLogin() throws Exception {
		try (CameraStandInProcess standIn = new CameraStandInProcess("127.0.0.23,Axis,M3045,ACCC8E000023,AC:CC:8E:00:00:23,9.80.1,root,old")) {
			AxisCameraService axis = new AxisCameraService();
			Camera camera = new Camera(InetAddress.getByName("127.0.0.23"));

			assertFalse(axis.changePassword(camera, new Credential("root", "wrong".toCharArray()), "new"));
			assertTrue(axis.changePassword(camera, new Credential("root", "old".toCharArray()), "new"));

			axis.addDetails(camera, new Credential("root", "new".toCharArray()));
			assertEquals("9.80.1", camera.getCameraFirmwareVersion());
			try {
				axis.addDetails(camera, new Credential("root", "old".toCharArray()));
				fail("the old password still logs in");
			} catch (IOException expected) {
			}
		}
	}
}
