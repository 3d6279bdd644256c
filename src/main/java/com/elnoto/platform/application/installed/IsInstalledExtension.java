/*
 * Runs as a CDI extension while types are scanned at boot and vetoes every type whose IsInstalled
 * check fails. The check gathers the explicit strategies plus the plain strategyClass form,
 * wrapped as a StrategyLiteral. It creates each strategy fresh and stops at the first "no". A type
 * that names no strategy at all counts as installed.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.application.installed.service.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessAnnotatedType;
import javax.enterprise.inject.spi.WithAnnotations;
import javax.enterprise.util.AnnotationLiteral;

import org.apache.log4j.Logger;

/**
 * Honours {@link IsInstalled}: at boot every type carrying it is kept as a bean only when all of its
 * install strategies say yes; a "no" or an exception vetoes it, so Instance lookups see installed ones only.
 */
public class IsInstalledExtension implements Extension {
	/**
	 * This logs boot-time decisions only; no other state is kept between types.
	 */
	private static Logger log = Logger.getLogger(IsInstalledExtension.class);

	<T> void checkInstalled(@Observes @WithAnnotations(IsInstalled.class) ProcessAnnotatedType<T> pat) {
		Class<T> type = pat.getAnnotatedType().getJavaClass();
		// getAnnotation honours @Inherited, so a subclass of an annotated type is checked too. The
		// null check covers types matched by @WithAnnotations only through their members.
		IsInstalled isInstalled = type.getAnnotation(IsInstalled.class);
		if (isInstalled != null && !isInstalled(type, isInstalled)) {
			log.info(type.getName() + " is not installed on this host; its bean is left out");
			pat.veto();
		}
	}

	/**
	 * Example: strategies = {A, B} and strategyClass = C are checked in the order A, B, C; if B
	 * answers false, C is never instantiated.
	 */
	static boolean isInstalled(Class<?> type, IsInstalled isInstalled) {
		List<Strategy> strategies = new ArrayList<>();
		Collections.addAll(strategies, isInstalled.strategies());
		if (isInstalled.strategyClass() != InstallStrategy.class) {
			strategies.add(new StrategyLiteral(isInstalled.strategyClass(), isInstalled.services()));
		}
		// All strategies share this one map, which is immutable.
		Map<String, String> parameters = Collections.singletonMap("beanClass", type.getName());
		for (Strategy strategy : strategies) {
			try {
				// Reflection failures, such as a missing public no-arg constructor, land in the
				// Exception catch and veto the bean.
				InstallStrategy check = strategy.strategyClass().getDeclaredConstructor().newInstance();
				if (!check.isInstalled(strategy, parameters)) {
					return false;
				}
			} catch (LinkageError e) {
				// the Windows registry's native library (JNA Advapi32) is missing off Windows: not installed
				log.info("Install check of " + type.getName() + " cannot run on this host (" + e.getClass().getSimpleName() + ")");
				// LinkageError is an Error, not an Exception, so it needs its own catch to avoid
				// aborting the container boot.
				return false;
			} catch (Exception e) {
				log.warn("Install check " + strategy.strategyClass().getName() + " of " + type.getName() + " failed", e);
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("all")
	private static class StrategyLiteral extends AnnotationLiteral<Strategy> implements Strategy {
		private final Class<? extends InstallStrategy> strategyClass;
		private final Service[] services;

		StrategyLiteral(Class<? extends InstallStrategy> strategyClass, Service[] services) {
			this.strategyClass = strategyClass;
			this.services = services;
		}

		@Override
		public Class<? extends InstallStrategy> strategyClass() {
			return strategyClass;
		}

		@Override
		public RegistryKey[] keys() {
			// The plain form carries no keys, so RegistryInstallStrategy used this way always
			// answers false.
			return new RegistryKey[0];
		}

		@Override
		public Service[] services() {
			// A copy is returned, so a caller cannot alter the stored array.
			return services.clone();
		}
	}
}
