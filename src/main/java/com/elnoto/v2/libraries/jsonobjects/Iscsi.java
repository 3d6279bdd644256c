package com.elnoto.v2.libraries.jsonobjects;

import java.util.LinkedHashMap;

/**
 * One iSCSI session as the host reports it: property name -> value (e.g. "Target Name",
 * "Initiator Portal" as "ip/port", "Drive Letters" as "E:, F:").
 */
public class Iscsi extends LinkedHashMap<String, String> {
	/**
	 * A LinkedHashMap, so properties iterate in the order they were put.
	 */
	private static final long serialVersionUID = 1L;
}
