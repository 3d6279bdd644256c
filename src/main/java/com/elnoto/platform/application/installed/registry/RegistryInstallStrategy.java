/*
 * An install check that looks for registry values. Every key the strategy lists must hold its
 * named value, checked in order and stopping at the first miss. Off Windows the lookup answers
 * false without reaching the native library.
 */
package com.elnoto.platform.application.installed.registry;

import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.Strategy;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Installed when every registry key that the strategy lists holds its named value.
 */
public class RegistryInstallStrategy extends InstallStrategy {
	private static final Logger log = Logger.getLogger(RegistryInstallStrategy.class.getName());

	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
		if (strategy.keys().length == 0) {
			// A strategy that lists no keys never counts as installed.
			return false;
		}
		for (RegistryKey key : strategy.keys()) {
			if (!valueExists(key.root(), key.key(), key.value())) {
				log.debug("Registry value " + key.key() + "\\" + key.value() + " not found for "
						+ parameters.get("beanClass"));
				return false;
			}
		}
		return true;
	}

	/**
	 * This method is protected, so a subclass can replace the lookup.
	 */
	protected boolean valueExists(int root, String key, String value) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return false;
		}
		WinReg.HKEY hkey = new WinReg.HKEY(root);
		// The value is looked up only when the key exists.
		return Advapi32Util.registryKeyExists(hkey, key) && Advapi32Util.registryValueExists(hkey, key, value);
	}
}
