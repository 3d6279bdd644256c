package com.elnoto.viakoolibraries.utils.log;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.HostState;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide buffer of the events and information states that code reports outside a collection
 * pass. Each getter hands over what was buffered and empties the buffer, so each item reaches one
 * record only.
 */
public class RockonTracker {
	private static final List<Events> events = new ArrayList<>();
	private static final List<HostState> infoStates = new ArrayList<>();

	public static synchronized void addEvent(Events event) {
		events.add(event);
	}

	public static synchronized List<Events> getEvents() {
		List<Events> result = new ArrayList<>(events);
		events.clear();
		return result;
	}

	public static synchronized List<HostState> getInfoStates() {
		List<HostState> result = new ArrayList<>(infoStates);
		infoStates.clear();
		return result;
	}
}
