package com.elnoto.utils;

import com.elnoto.libraries.utils.Executor;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class NetworkUtils {
	private static final Logger log = Logger.getLogger(NetworkUtils.class.getName());

	// "time=12ms", "time<1ms" (Windows) or "time=0.045 ms" (Linux)
	private static final Pattern PING_TIME = Pattern.compile("time\\s*[=<]\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ms");

	/**
	 * Sends one echo request through the system's ping command.
	 *
	 * @return the round trip in milliseconds (rounded), or null when no reply came
	 */
	public static Integer ping(InetAddress address) {
		if (address == null) {
			return null;
		}
		// One request with a two-second wait: -w takes milliseconds on Windows, -W seconds on
		// Linux.
		String[] command = SystemUtils.IS_OS_WINDOWS
				? new String[] { "ping", "-n", "1", "-w", "2000", address.getHostAddress() }
				: new String[] { "ping", "-c", "1", "-W", "2", address.getHostAddress() };
		try {
			String reply = Executor.Exec(command);
			// Output without a time (timeout, unreachable) gives null. "time=0.045 ms" rounds to
			// 0, and "time<1ms" gives 1.
			Matcher matcher = PING_TIME.matcher(reply == null ? "" : reply);
			if (matcher.find()) {
				return (int) Math.round(Double.parseDouble(matcher.group(1)));
			}
		} catch (Exception e) {
			log.warn("ping " + address.getHostAddress() + " failed", e);
		}
		return null;
	}
}
