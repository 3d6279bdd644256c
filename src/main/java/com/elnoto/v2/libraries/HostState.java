package com.elnoto.v2.libraries;

import java.util.Date;

/**
 * A state row of the host, with a description and the time it was taken, e.g. (null, "RA JSON
 * Size", "RA", "120345.0", "Bytes", "RA", now).
 */
public class HostState extends ValueDescState {
	private static final long serialVersionUID = 1L;

	/** Identifier of the component the state belongs to; null for the host itself. */
	protected String componentIdentifier;
	protected String description;
	protected Date timeStamp;

	/**
	 * The values are stored as given, and none is checked for null.
	 */
	public HostState(String componentIdentifier, String name, String type, String value, String unit,
			String description, Date timeStamp) {
		super(name, type, value, unit);
		this.componentIdentifier = componentIdentifier;
		this.description = description;
		this.timeStamp = timeStamp;
	}
}
