package com.elnoto.v2.libraries.jsonobjects.component.network;

import com.elnoto.v2.libraries.jsonobjects.NetworkConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The host's network connections by kind.
 */
public class Connections implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Connections to the portals of the host's iSCSI targets. */
	private Collection<NetworkConnection> iscsi;

	/**
	 * Copied, so later changes to the caller's collection do not show; null leaves no list at all.
	 */
	public void setIscsi(Collection<NetworkConnection> iscsi) {
		this.iscsi = iscsi == null ? null : new ArrayList<NetworkConnection>(iscsi);
	}
}
