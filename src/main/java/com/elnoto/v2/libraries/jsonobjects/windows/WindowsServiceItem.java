package com.elnoto.v2.libraries.jsonobjects.windows;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A Windows service that a video or access-control system runs. The field names are the ones the
 * fast poll keeps in its baseline copies: serviceName, displayName, serviceState, online,
 * isCritical.
 */
public class WindowsServiceItem extends Component {
	private static final long serialVersionUID = 1L;

	private String serviceName;
	private String displayName;
	/** e.g. "RUNNING", "STOPPED"; "NOT INSTALLED" for a service that has gone. */
	private String serviceState;
	private Boolean isCritical;
	private Long pid;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getServiceState() {
		return serviceState;
	}

	public void setServiceState(String serviceState) {
		// ServiceService upper-cases the state before storing it and sets online only for
		// "RUNNING".
		this.serviceState = serviceState;
	}

	/**
	 * May be null; unboxing it into a boolean throws.
	 */
	public Boolean isCritical() {
		return isCritical;
	}

	public void setIsCritical(Boolean isCritical) {
		this.isCritical = isCritical;
	}

	public Long getPid() {
		return pid;
	}

	public void setPid(Long pid) {
		// Null when the process id is unknown or could not be read.
		this.pid = pid;
	}
}
