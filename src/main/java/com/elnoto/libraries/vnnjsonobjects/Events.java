package com.elnoto.libraries.vnnjsonobjects;

import java.util.Date;

/**
 * One event as it is sent to the server: name, code, level ("info", "warn", "error", "critical"), description
 * and, when known, the time it happened.
 */
public class Events implements java.io.Serializable {
	private String eventName;
	private String eventCode;
	private String eventLevel;
	private String eventDesc;
	/**
	 * Null unless the five-argument constructor was used. toString leaves it out in every case.
	 */
	private Date eventDate;

	public Events(String eventName, String eventCode, String eventLevel, String eventDesc) {
		this.eventName = eventName;
		this.eventCode = eventCode;
		this.eventLevel = eventLevel;
		this.eventDesc = eventDesc;
	}

	public Events(String eventName, String eventCode, String eventLevel, String eventDesc, Date eventDate) {
		this(eventName, eventCode, eventLevel, eventDesc);
		this.eventDate = eventDate;
	}

	public String getEventDesc() {
		return eventDesc;
	}

	@Override
	public String toString() {
		// A null field prints as "null", e.g. "error 7108 null: text".
		return eventLevel + " " + eventCode + " " + eventName + ": " + eventDesc;
	}
}
