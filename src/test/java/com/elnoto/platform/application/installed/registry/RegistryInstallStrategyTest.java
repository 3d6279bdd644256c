/*
 * Runs RegistryInstallStrategy with the real first strategy from LenelLnvrRecorder's @IsInstalled.
 * valueExists is overridden to log each query and return a fixed answer, so no registry is read.
 * The test checks which single lookup is made and that its answer is passed straight through; off
 * Windows, the unmodified strategy must answer false.
 */
package com.elnoto.platform.application.installed.registry;

import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.v2.discovery.vms.lenel.recorder.LenelLnvrRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.junit.Test;

public class RegistryInstallStrategyTest {
	/**
	 * Each entry is the root, key and value name joined by spaces; both installed calls append
	 * here, so the list is checked before the second call.
	 */
	private final List<String> asked = new ArrayList<>();

	private boolean installed(Strategy strategy, boolean valuePresent) {
		return new RegistryInstallStrategy() {
			@Override
			protected boolean valueExists(int root, String key, String value) {
				asked.add(root + " " + key + " " + value);
				return valuePresent;
			}
		}.isInstalled(strategy, Map.of("beanClass", LenelLnvrRecorder.class.getName()));
	}

	@Test
	public void theKeyMustHoldTheValue() {
		Strategy lenelRegistry = LenelLnvrRecorder.class.getAnnotation(IsInstalled.class).strategies()[0];
		assertTrue(installed(lenelRegistry, true));
		assertEquals("HKEY_LOCAL_MACHINE", List.of("-2147483646 SOFTWARE\\Wow6432Node\\Lenel\\Lnr ConfigPath"), asked);
		assertFalse(installed(lenelRegistry, false));
		if (!SystemUtils.IS_OS_WINDOWS) {
			assertFalse("no registry off Windows", new RegistryInstallStrategy().isInstalled(lenelRegistry, Map.of()));
		}
	}
}
