package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An iSCSI initiator of the host; its targets are its Target children.
 */
public class Initiator extends Component {
	private static final long serialVersionUID = 1L;

	/** e.g. "ISCSI". */
	private String type;
	private String mapping;
	private String pnpDeviceId;

	/**
	 * Free text; any value is stored without check.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	public void setPnpDeviceId(String pnpDeviceId) {
		this.pnpDeviceId = pnpDeviceId;
	}

	/**
	 * A new list each call; adding to it attaches nothing, so use setTargets.
	 */
	public Collection<Target> getTargets() {
		return new ArrayList<Target>(getComponentsSubtype(Target.class));
	}

	/** Replaces the targets by the given ones; null leaves none. */
	public void setTargets(Collection<Target> targets) {
		setComponentsSubtype(Target.class, targets);
	}
}
