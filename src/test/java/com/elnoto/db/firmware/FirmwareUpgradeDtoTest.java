/*
 * Checks CameraTarget.isReverted and succeeded over pairs of start and final versions, against
 * firmware with and without a target version.
 */
package com.elnoto.db.firmware;

import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.Firmware;
import com.google.gson.Gson;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules behind the upgrade thread's final classification: REVERTED before SUCCESS before UNEXPECTED_VERSION. */
public class FirmwareUpgradeDtoTest {

	private static CameraTarget upgraded(String start, String end) {
		CameraTarget target = new CameraTarget();
		target.setStartVersion(start);
		target.setFinalVersion(end);
		return target;
	}

	@Test
	public void classifiesTheVersionAfterAnUpgrade() {
		Firmware firmware = new Gson().fromJson("{\"version\":\"2.0\"}", Firmware.class);
		Firmware noVersion = new Gson().fromJson("{}", Firmware.class);

		// Reverted means the final version equals the start version.
		assertTrue(upgraded("1.0", "1.0").isReverted());
		assertFalse(upgraded("1.0", "2.0").isReverted());
		// With a target version, success needs the final version to equal it, so "3.0" or a
		// missing final version fails.
		assertTrue(upgraded("1.0", "2.0").succeeded(firmware));
		assertFalse(upgraded("1.0", "3.0").succeeded(firmware));
		assertFalse(upgraded("1.0", null).succeeded(firmware));
		// Without a target version, any change of version succeeds, and no change does not.
		assertTrue(upgraded("1.0", "3.0").succeeded(noVersion));
		assertFalse(upgraded("1.0", "1.0").succeeded(noVersion));
	}
}
