package com.elnoto.v2.discovery.windows;

import java.util.Collection;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * One WMI object: property name to value. Names are matched in any case ("DeviceID" and
 * "deviceid" are the same key). A value is a String, a nested WmiObject, a Collection or null;
 * any other value is stored as its string form.
 */
public class WmiObject extends CaseInsensitiveMap<String, Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public Object put(String key, Object value) {
		// Any scalar is stored as its string form, so callers may cast such values to String.
		if (value != null && !(value instanceof WmiObject) && !(value instanceof Collection)) {
			value = value.toString();
		}
		return super.put(key, value);
	}

	/**
	 * The value of a property, typed as the caller needs it (String, WmiObject, Collection).
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// Unchecked: a wrong target type fails with ClassCastException at the caller's assignment,
		// not here.
		return (T) super.get(key);
	}
}
