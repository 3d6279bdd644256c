package com.elnoto.v2.libraries.jsonobjects.ipdevice;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * Basic statistics of an IP device (its online state among them), a child of the device.
 */
public class IPDeviceStats extends Component {
	/**
	 * Adds no fields; all of its data sits in the fields it inherits from Component.
	 */
	private static final long serialVersionUID = 1L;
}
