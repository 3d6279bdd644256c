package com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A reader or sensor of an access-control device, known by its id.
 */
public class ACSensor extends Component {
	private static final long serialVersionUID = 1L;

	private Integer number;

	public ACSensor(String id) {
		// This id is the identifier that AccessControlDevice.getOrAddACSensor matches on.
		this.identifier = id;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}
}
