package com.elnoto.viakoolibraries.utils.log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * A log4j Logger that the project's code asks for by class or by a free name ("VolumeInfo.getShares").
 * It lives in the log4j hierarchy, so log4j.properties configures it like any other logger.
 */
public class CustomLoggerAwareLogger extends Logger {
	/**
	 * Lets the repository create this class when a name is asked for the first time.
	 */
	private static final LoggerFactory FACTORY = CustomLoggerAwareLogger::new;

	/**
	 * Per instance: a logger made by the fallback below starts with an empty set on every
	 * getLogger call.
	 */
	private final Set<String> loggedOnce = ConcurrentHashMap.newKeySet();

	protected CustomLoggerAwareLogger(String name) {
		super(name);
	}

	public static CustomLoggerAwareLogger getLogger(String name) {
		// A logger already registered under the name is returned as it is, whatever its class.
		Logger logger = LogManager.getLoggerRepository().getLogger(name, FACTORY);
		if (logger instanceof CustomLoggerAwareLogger) {
			return (CustomLoggerAwareLogger) logger;
		}
		// A plain logger of that name exists already: log through it.
		CustomLoggerAwareLogger child = new CustomLoggerAwareLogger(name);
		// The new logger is not registered; with the existing one as parent it takes that logger's
		// level and appenders.
		child.parent = logger;
		child.repository = logger.getLoggerRepository();
		return child;
	}

	public static CustomLoggerAwareLogger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	/** Logs at INFO; with once set, a text this logger has already logged is not repeated. */
	public void info(Object message, boolean once) {
		// A null message counts as the text "null". Every distinct text is kept for the life of
		// the logger.
		if (!once || loggedOnce.add(String.valueOf(message))) {
			info(message);
		}
	}
}
