/*
 * Launches a second JVM that runs stubs/CameraStandIn.java as a single-file source program, one
 * camera per argument. The constructor blocks until each camera has announced itself, a daemon
 * thread then echoes the rest of the output, and close destroys the child.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/CameraStandIn.java (port 80 of 127.0.0.x: needs root) for the cameras given as its arguments. */
public class CameraStandInProcess implements AutoCloseable {
	private final Process process;

	public CameraStandInProcess(String... cameras) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/CameraStandIn.java"));
		command.addAll(Arrays.asList(cameras));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Only lines starting "camera " count toward started; if the stream ends before every
		// camera has started, an IOException is thrown.
		for (int started = 0; started < cameras.length;) {
			String line = out.readLine();
			if (line == null)
				throw new IOException("camera stand-in did not start");
			System.out.println(line);
			if (line.startsWith("camera "))
				started++;
		}
		// Keeps reading so the child never stalls on a full pipe; as a daemon it does not keep the
		// test JVM alive.
		Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
