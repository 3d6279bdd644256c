package com.elnoto.v2.libraries.jsonobjects;

import java.io.Serializable;

/**
 * A mounted file store of the host, known by its directory (the older, simple disk record).
 */
public class Disk implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Disk is not a Component, so it carries no identifier, children or states.
	 */
	private String directoryName;

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}
}
