package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A video (VMS) or access-control (ACMS) management system found on the host. Its services,
 * configuration and devices are its children.
 */
public class Dms extends Component {
	private static final long serialVersionUID = 1L;

	/** The name the agent gives the system (the fast poll keeps it in its baseline). */
	private String vmsNameFromAgent;

	public String getVmsNameFromAgent() {
		return vmsNameFromAgent;
	}

	/**
	 * Stored as given; null clears the name.
	 */
	public void setVmsNameFromAgent(String vmsNameFromAgent) {
		this.vmsNameFromAgent = vmsNameFromAgent;
	}
}
