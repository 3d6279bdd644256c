/*
 * Describes one folder the host shares as a Component holding its directory path and description,
 * both set by plain setters and null until set.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A folder the host shares on the network.
 */
public class DirectoryShare extends Component {
	private static final long serialVersionUID = 1L;

	private String directory;
	private String description;

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
