package com.elnoto.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * The trust contexts that outgoing connections are made in.
 */
public final class SecureContext {

	/**
	 * The class only groups qualifier annotations. The private constructor keeps it from being
	 * instantiated.
	 */
	private SecureContext() {
	}

	/**
	 * Connections to devices on the site (cameras, recorders), which mostly present self-signed
	 * certificates.
	 */
	@Qualifier
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
	public @interface Device {
	}
}
