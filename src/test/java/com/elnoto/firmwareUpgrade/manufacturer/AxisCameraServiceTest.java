/*
 * Drives the Axis and Sony camera services against a separate process that answers as cameras on
 * loopback addresses. One test changes a login and checks that only the new password still reads
 * details. The other checks that both drivers throw, rather than return, when the camera refuses
 * an upgrade. Each test holds the process in try-with-resources, so it is destroyed when the test
 * ends.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.api.controllers.FirmwareControllerTest;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.google.gson.Gson;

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
		// The last three fields are the firmware version this camera reports and its login, root
		// with password old, which the credentials below must match.
		try (CameraStandInProcess standIn = new CameraStandInProcess("127.0.0.23,Axis,M3045,ACCC8E000023,AC:CC:8E:00:00:23,9.80.1,root,old")) {
			AxisCameraService axis = new AxisCameraService();
			Camera camera = new Camera(InetAddress.getByName("127.0.0.23"));

			// A wrong current password must give false, not an exception, and must leave the login
			// unchanged so the next line can still succeed.
			assertFalse(axis.changePassword(camera, new Credential("root", "wrong".toCharArray()), "new"));
			assertTrue(axis.changePassword(camera, new Credential("root", "old".toCharArray()), "new"));

			axis.addDetails(camera, new Credential("root", "new".toCharArray()));
			assertEquals("9.80.1", camera.getCameraFirmwareVersion());
			try {
				// addDetails signals a rejected login by throwing IOException, so reaching fail
				// means the old password still works.
				axis.addDetails(camera, new Credential("root", "old".toCharArray()));
				fail("the old password still logs in");
			} catch (IOException expected) {
			}
		}
	}

	/** A camera that refuses the upload (here the login) makes upgradeFirmware throw, so the worker records START_FAILED. */
	@Test
	public void aRefusedUpgradeThrows() throws Exception {
		try (CameraStandInProcess standIn = new CameraStandInProcess("127.0.0.24,Axis,M3045,ACCC8E000024,AC:CC:8E:00:00:24,9.80.1,root,pass",
				"127.0.0.25,Sony,SNC-VB640,5000025,08:00:46:00:00:25,2.7.0,admin,pass")) {
			String file = FirmwareControllerTest.firmwareFile("10.2.0").getPath();
			assertRefused(new AxisCameraService(), "127.0.0.24", "root", file);
			assertRefused(new SonyCameraService(), "127.0.0.25", "admin", file);
		}
	}

	private static void assertRefused(FirmwareUpgradeService driver, String ip, String user, String file) {
		// The target holds only an address, a user and the wrong password, which is enough for the
		// driver to be refused at login.
		CameraTarget target = new Gson().fromJson("{\"ipAddress\":\"" + ip + "\"}", CameraTarget.class);
		target.setUsername(user);
		target.setPassword("wrong");
		try {
			driver.upgradeFirmware(target, file);
			fail(driver.getClass().getSimpleName() + " reported a refused upgrade as done");
		} catch (IOException expected) {
		}
	}
}
