package com.elnoto.viakoolibraries.utils.log;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.HostState;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide buffer of the events that code reports outside a collection pass. getEvents hands over
 * what was buffered and empties the buffer, so each event reaches one record only.
 */
public class RockonTracker {
	/**
	 * Guarded by the class lock; every access goes through the synchronized methods.
	 */
	private static final List<Events> events = new ArrayList<>();

	public static synchronized void addEvent(Events event) {
		events.add(event);
	}

	public static synchronized List<Events> getEvents() {
		// Copied before the clear, so later events do not reach the list handed out.
		List<Events> result = new ArrayList<>(events);
		events.clear();
		return result;
	}

	/** Nothing reports information states outside a pass: always empty. */
	public static List<HostState> getInfoStates() {
		return new ArrayList<>();
	}
}
