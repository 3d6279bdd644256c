package com.elnoto.v2.libraries.jsonobjects;

import java.io.Serializable;

/**
 * One row of the host's routing table.
 */
public class NetRoute implements Serializable {
	/**
	 * Fixed so Java serialization stays compatible while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
