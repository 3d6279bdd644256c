package com.elnoto.v2.libraries.jsonobjects.component.storage;

import java.io.Serializable;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * SMART data of a disk: the ATA error count and one row per attribute id.
 */
public class Smart implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long ataErrorCount;
	/**
	 * Keyed by attribute id; a repeated id replaces the row but keeps its first position.
	 */
	private Map<Integer, AttributeValue> attributeValues = new LinkedHashMap<Integer, AttributeValue>();

	public void setAtaErrorCount(Long ataErrorCount) {
		this.ataErrorCount = ataErrorCount;
	}

	/** Stores (or replaces) the row of one attribute. */
	public void setAttributeValues(Integer id, Long value, Long worst, Long threshold, Long raw) {
		attributeValues.put(id, new AttributeValue(value, worst, threshold, raw));
	}

	/** One SMART attribute row. */
	public static class AttributeValue implements Serializable {
		private static final long serialVersionUID = 1L;

		private Long value;
		private Long worst;
		private Long threshold;
		private Long raw;

		/**
		 * Package-private, so outside the package rows are made only through setAttributeValues.
		 */
		AttributeValue(Long value, Long worst, Long threshold, Long raw) {
			this.value = value;
			this.worst = worst;
			this.threshold = threshold;
			this.raw = raw;
		}
	}
}
