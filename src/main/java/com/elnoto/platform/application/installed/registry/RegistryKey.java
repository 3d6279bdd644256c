package com.elnoto.platform.application.installed.registry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A registry value that an install check looks for: {@code root} is the raw HKEY handle
 * (-2147483646 = HKEY_LOCAL_MACHINE), {@code key} the sub key and {@code value} the value name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface RegistryKey {

	// A signed int, so predefined roots such as 0x80000002 appear as negative numbers.
	int root();

	String key();

	String value();
}
