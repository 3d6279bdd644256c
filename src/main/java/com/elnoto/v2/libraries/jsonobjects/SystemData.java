package com.elnoto.v2.libraries.jsonobjects;

import java.io.Serializable;

/**
 * General data of the host.
 */
public class SystemData implements Serializable {
	/**
	 * Fixed so Java serialization stays compatible while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** Seconds since boot. */
	public Double Uptime;
}
