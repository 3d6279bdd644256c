/*
 * Holds the product name, product version and server name of one management system installation as
 * a Component; each value is set through its own setter and stays null until that setter runs.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * Product, version and server of a management system's installation.
 */
public class DmsConfigItem extends Component {
	private static final long serialVersionUID = 1L;

	private String productName;
	private String productVersion;
	private String serverName;

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
