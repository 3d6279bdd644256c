package com.cysalio.utils;

import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Firmware upgrade events, held in memory per camera address until the camera fast poll attaches them to the
 * camera it reports. Every event is also logged.
 */
@Default
@ApplicationScoped
public class FirmwareUpgradeEventTracker {
	private static Logger log = Logger.getLogger(FirmwareUpgradeEventTracker.class);
	private static final String EXCEPTION_EVENT_NAME = "Firmware Upgrade Exception";
	private static final String EXCEPTION_EVENT_CODE = "7199";

	/**
	 * Events are held until a poll reports the address. Both add and addFirmwareStatus guard this
	 * map with this object's lock.
	 */
	private final Map<InetAddress, List<Events>> pendingEvents = new HashMap<>();

	public void addEvent(Camera camera, CFUMEvents event, String jobId, String level) {
		add(camera, level, new Events(event.getEventName(), event.getEventCode(), level,
				"Job " + jobId + ", camera " + camera.getIpAddr().getHostAddress() + ": " + event.name()));
	}

	public void addEvent(Camera camera, Exception e, String jobId, String level) {
		// A wrapped exception shows its cause in the event text.
		Throwable cause = e.getCause() != null ? e.getCause() : e;
		add(camera, level, new Events(EXCEPTION_EVENT_NAME, EXCEPTION_EVENT_CODE, level,
				"Job " + jobId + ", camera " + camera.getIpAddr().getHostAddress() + ": " + cause));
	}

	/** An event of a whole job, with no camera: it is logged only. */
	public void addEvent(CFUMEvents event, Long jobId) {
		// This method only logs and touches no shared state, so it needs no lock.
		log.error("Firmware event: " + new Events(event.getEventName(), event.getEventCode(), "error", "Job " + jobId + ": " + event.name()));
	}

	/** Moves the events held for each camera's address onto that camera; returns the map it was given. */
	public synchronized Map<InetAddress, Camera> addFirmwareStatus(Map<InetAddress, Camera> cameras) {
		if (cameras == null)
			return null;
		for (Map.Entry<InetAddress, Camera> entry : cameras.entrySet()) {
			// Taken out of the map, so each held event is handed over at most once. Events for
			// addresses missing from the map stay held.
			List<Events> events = pendingEvents.remove(entry.getKey());
			if (events != null && entry.getValue() != null)
				entry.getValue().addAllEvents(events);
		}
		return cameras;
	}

	private synchronized void add(Camera camera, String level, Events event) {
		// An unknown level name, null included, logs at INFO.
		log.log(Level.toLevel(level, Level.INFO), "Firmware event: " + event);
		pendingEvents.computeIfAbsent(camera.getIpAddr(), ip -> new ArrayList<>()).add(event);
	}
}
