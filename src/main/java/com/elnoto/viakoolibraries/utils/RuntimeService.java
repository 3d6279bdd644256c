package com.elnoto.viakoolibraries.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Named stopwatches for one collection pass, and checkpoints that log the time since the previous
 * checkpoint.
 */
public class RuntimeService {
	private static Logger log = Logger.getLogger(RuntimeService.class);

	private final Map<String, Long> timers = new HashMap<>();
	/**
	 * The first checkpoint counts from the creation of this object.
	 */
	private long lastCheckpoint = System.currentTimeMillis();

	public void startTimer(String timer) {
		timers.put(timer, System.currentTimeMillis());
	}

	/** Logs the time since startTimer(timer); a timer never started counts from now. */
	public void printTime(String timer, String message) {
		long now = System.currentTimeMillis();
		// Stores now, so this call logs 0 ms and later calls for the same timer count from it.
		long start = timers.computeIfAbsent(timer, t -> now);
		log.debug(timer + ": " + message + " after " + (now - start) + " ms");
	}

	public void checkpoint(String name) {
		long now = System.currentTimeMillis();
		log.debug("Checkpoint " + name + ": " + (now - lastCheckpoint) + " ms");
		// Each checkpoint measures only the stretch since the one before.
		lastCheckpoint = now;
	}

	/** Restarts the checkpoint clock; running timers go on. */
	public void reset() {
		lastCheckpoint = System.currentTimeMillis();
	}
}
