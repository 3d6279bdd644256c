/*
 * Runs ServiceInstallStrategy with serviceExists answered from a fixed list of host services. The
 * first strategy on Checked names two services and the second names none. The test checks that
 * every named service must be present, that extra host services do not matter, and that an empty
 * list means not installed; off Windows, the real strategy must answer false.
 */
package com.elnoto.platform.application.installed.service;

import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.junit.Test;

public class ServiceInstallStrategyTest {
	@IsInstalled(strategies = {
			@Strategy(strategyClass = ServiceInstallStrategy.class, services = { @Service(name = "DSVideoServer"),
					@Service(name = "DSStorageService") }),
			@Strategy(strategyClass = ServiceInstallStrategy.class) })
	static class Checked {
	}

	private static final Map<String, String> PARAMS = Map.of("beanClass", Checked.class.getName());

	private static boolean installed(Strategy strategy, String... servicesOnHost) {
		return new ServiceInstallStrategy() {
			@Override
			protected boolean serviceExists(String name) {
				// Set.of rejects duplicate elements, so each call must list a host service at most
				// once.
				return Set.of(servicesOnHost).contains(name);
			}
		}.isInstalled(strategy, PARAMS);
	}

	@Test
	public void everyListedServiceMustExist() {
		Strategy[] strategies = Checked.class.getAnnotation(IsInstalled.class).strategies();
		assertTrue(installed(strategies[0], "DSVideoServer", "DSStorageService", "Spooler"));
		// DSStorageService is missing here, and one absent service is enough for false.
		assertFalse(installed(strategies[0], "DSVideoServer", "Spooler"));
		assertFalse("a check that names no service finds nothing", installed(strategies[1], "DSVideoServer"));
		if (!SystemUtils.IS_OS_WINDOWS) {
			assertFalse("no Windows service exists off Windows", new ServiceInstallStrategy().isInstalled(strategies[0], PARAMS));
		}
	}
}
