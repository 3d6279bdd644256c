/*
 * Passes the @IsInstalled annotations of nested classes straight to
 * IsInstalledExtension.isInstalled, using three strategies that answer yes, answer no or throw.
 * The result must be the AND of all strategies, with a thrown exception read as no. The
 * single-strategy form of the annotation is checked as well, including that its services reach the
 * strategy.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.service.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** How the extension reads @IsInstalled: all strategies must say yes, a failing check counts as no. */
public class IsInstalledExtensionTest {
	/**
	 * Yes writes this on every call, so it must be read right after the call under test; a later
	 * Yes call overwrites it.
	 */
	static String seen;

	public static class Yes extends InstallStrategy {
		@Override
		public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
			seen = strategy.services().length > 0 ? strategy.services()[0].name() : parameters.get("beanClass");
			return true;
		}
	}

	public static class No extends InstallStrategy {
		@Override
		public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
			return false;
		}
	}

	public static class Fails extends InstallStrategy {
		@Override
		public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
			throw new IllegalStateException("no registry here");
		}
	}

	/**
	 * Uses the top-level strategyClass and services rather than the strategies array; Yes stores
	 * GeoService into seen.
	 */
	@IsInstalled(strategyClass = Yes.class, services = @Service(name = "GeoService"))
	static class Single {
	}

	@IsInstalled(strategies = { @Strategy(strategyClass = Yes.class), @Strategy(strategyClass = No.class) })
	static class OneSaysNo {
	}

	@IsInstalled(strategies = { @Strategy(strategyClass = Yes.class), @Strategy(strategyClass = Fails.class) })
	static class OneFails {
	}

	private static boolean installed(Class<?> type) {
		return IsInstalledExtension.isInstalled(type, type.getAnnotation(IsInstalled.class));
	}

	@Test
	public void allStrategiesMustSayYes() {
		assertTrue(installed(Single.class));
		assertEquals("the services of @IsInstalled reach the strategy", "GeoService", seen);
		assertFalse(installed(OneSaysNo.class));
		// Fails throws IllegalStateException; the extension must catch it and answer false, or
		// this line errors instead of passing.
		assertFalse(installed(OneFails.class));
	}
}
