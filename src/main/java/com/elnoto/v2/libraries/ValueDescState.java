package com.elnoto.v2.libraries;

import java.io.Serializable;

/**
 * One state row of a component: a named value of some type in a unit, e.g. ("Load", "CPU",
 * "12.5", "Percent").
 */
public class ValueDescState implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String type;
	protected String value;
	protected String unit;

	/**
	 * Stored as given. The value is text even when numeric, e.g. "12.5".
	 */
	public ValueDescState(String name, String type, String value, String unit) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.unit = unit;
	}
}
