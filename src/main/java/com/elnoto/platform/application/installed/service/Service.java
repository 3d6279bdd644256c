package com.elnoto.platform.application.installed.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A Windows service, by its service (key) name, that an install check looks for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Service {

	// Used as the last part of a registry key path under Services, so it must be the key name.
	String name();
}
