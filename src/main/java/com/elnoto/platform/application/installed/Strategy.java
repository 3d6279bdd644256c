package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.application.installed.service.Service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One install check of an {@link IsInstalled} bean: the strategy class and what it looks for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Strategy {

	// @Target({}) allows Strategy only as a member value inside IsInstalled. The class is created
	// by reflection and needs a no-arg constructor.
	Class<? extends InstallStrategy> strategyClass();

	// RegistryInstallStrategy reads keys and ServiceInstallStrategy reads services. Each says no
	// when its list is empty.
	RegistryKey[] keys() default {};

	Service[] services() default {};
}
