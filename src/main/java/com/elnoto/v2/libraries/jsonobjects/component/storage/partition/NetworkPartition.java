package com.elnoto.v2.libraries.jsonobjects.component.storage.partition;

import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;

/**
 * A network share mounted on the host.
 */
public class NetworkPartition extends Partition {
	/**
	 * Adds no fields; the subtype alone tells a network share from a local partition.
	 */
	private static final long serialVersionUID = 1L;
}
