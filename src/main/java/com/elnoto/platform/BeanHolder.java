package com.elnoto.platform;

import javax.enterprise.inject.spi.CDI;

/**
 * Hands out CDI beans to code that is not itself injected (worker threads, Quartz jobs).
 */
public class BeanHolder {

	public static <T> T getBean(Class<T> type) {
		// Needs a running CDI container, and exactly one bean matching type.
		return CDI.current().select(type).get();
	}
}
