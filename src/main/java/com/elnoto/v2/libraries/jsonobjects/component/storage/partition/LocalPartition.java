package com.elnoto.v2.libraries.jsonobjects.component.storage.partition;

import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;

/**
 * A partition on a local disk.
 */
public class LocalPartition extends Partition {
	/**
	 * Adds no fields; the subtype alone tells a local partition from a network one.
	 */
	private static final long serialVersionUID = 1L;
}
