package com.elnoto.v2.libraries.jsonobjects.component.network;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A network card; its ports are its Port children.
 */
public class NIC extends Component {
	private static final long serialVersionUID = 1L;

	/** The ports; never null. */
	public Collection<Port> getPorts() {
		// A new list each call, so adding to it does not add ports to the card.
		return new ArrayList<Port>(getComponentsSubtype(Port.class));
	}
}
