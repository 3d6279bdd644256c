package com.elnoto.platform;

import java.io.File;
import java.net.ServerSocket;

/**
 * Starts the whole agent once per test JVM with src/test/resources/ra-test.properties, on a free
 * HTTP port (read it back with BasicConfig.getHttpPort()) and a fresh database under target/.
 */
public class TestAgent {
	/**
	 * Guarded by the class lock; set only after a full start, so a failed start is tried again on
	 * the next call.
	 */
	private static boolean started;

	public static synchronized void ensureStarted() {
		if (started) {
			return;
		}
		try {
			System.setProperty("ra.config", "src/test/resources/ra-test.properties");
			// Port 0 lets the system pick a free port, which is released again before the agent
			// binds it.
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("http.port", Integer.toString(socket.getLocalPort()));
			}
			// Deleting the database file before the start gives each test JVM an empty database.
			new File("target/test-data/ra.mv.db").delete();
			RecordingAgent.start();
			Runtime.getRuntime().addShutdownHook(new Thread(RecordingAgent::stop));
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("The agent did not start", e);
		}
	}

	public static <T> T bean(Class<T> type) {
		ensureStarted();
		return BeanHolder.getBean(type);
	}
}
