package com.elnoto.v2.discovery.debug;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import org.apache.log4j.Logger;

/**
 * Adds debug material to the record; the platform part comes from the subclass.
 */
public abstract class DebugInfo {
	private static final Logger log = Logger.getLogger(DebugInfo.class.getName());

	/**
	 * Never throws: the collection calls this outside any try, and debug material must not stop
	 * the pass.
	 */
	public void addGeneralDebug(RecordingAgentV2 remoteInformation) {
		// Only Exception is caught; an Error from the platform part still propagates.
		try {
			addPlatformDebug(remoteInformation);
		}
		catch (Exception e) {
			log.error("Platform debug failed", e);
		}
	}

	/**
	 * May throw; addGeneralDebug logs any Exception from here.
	 */
	protected abstract void addPlatformDebug(RecordingAgentV2 remoteInformation);
}
