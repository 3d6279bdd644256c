/*
 * Holds one storage target's drive letters and its portal connections as Component data. Each
 * getter builds a new empty collection whenever its field is null, so neither getter returns null
 * and addConnection always has a list to append to. The getters return the live collections, so
 * changes made through them change the target. Drive letters keep insertion order and drop
 * duplicates, while connections keep order and allow duplicates.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An iSCSI target the host is connected to, with its portal connections and the drive letters
 * it provides.
 */
public class Target extends Component {
	private static final long serialVersionUID = 1L;

	private Set<String> driveLetters = new LinkedHashSet<String>();
	private List<Connection> connections = new ArrayList<Connection>();

	/** Never null. */
	public Collection<String> getDriveLetters() {
		if (driveLetters == null) {
			driveLetters = new LinkedHashSet<String>();
		}
		return driveLetters;
	}

	public void setDriveLetters(Set<String> driveLetters) {
		// Copies into a LinkedHashSet so later changes to the caller's set do not reach this
		// target; null stores null, which getDriveLetters then replaces with a new empty set.
		this.driveLetters = driveLetters == null ? null : new LinkedHashSet<String>(driveLetters);
	}

	public void addConnection(Connection connection) {
		getConnections().add(connection);
	}

	/** Never null. */
	public Collection<Connection> getConnections() {
		if (connections == null) {
			connections = new ArrayList<Connection>();
		}
		return connections;
	}

	/** One session from an initiator portal to a target portal. */
	public static class Connection implements Serializable {
		private static final long serialVersionUID = 1L;

		public String initiatorIp;
		public Integer initiatorPort;
		public String targetIp;
		public Integer targetPort;
		public String sessionId;
		public String mapping;

		public Connection(String initiatorIp, Integer initiatorPort, String targetIp, Integer targetPort,
				String sessionId, String mapping) {
			this.initiatorIp = initiatorIp;
			this.initiatorPort = initiatorPort;
			this.targetIp = targetIp;
			this.targetPort = targetPort;
			this.sessionId = sessionId;
			this.mapping = mapping;
		}
	}
}
