/*
 * A fixed list of firmware upgrade outcomes, each pairing a code string with a readable name. In
 * declaration order the codes run from 7100 to 7111, so a new constant should take the next free
 * code rather than reuse one. The getters return the constructor values unchanged.
 */
package com.elnoto.libraries.vnnjsonobjects;

/**
 * Camera firmware upgrade events: each has the code and the name that its {@link Events} entry carries.
 */
public enum CFUMEvents {
	ABORT_FAILED("7100", "Firmware Upgrade Abort Failed"),
	CANCELLED("7101", "Firmware Upgrade Cancelled"),
	MATCHES_EXPECTED("7102", "Firmware Already Matches Expected Version"),
	NOT_SUPPORTED("7103", "Firmware Upgrade Not Supported"),
	NO_CREDENTIALS("7104", "Firmware Upgrade Without Credentials"),
	NO_START_VERSION("7105", "Firmware Upgrade No Start Version"),
	REVERTED("7106", "Firmware Upgrade Reverted"),
	STARTED("7107", "Firmware Upgrade Started"),
	START_FAILED("7108", "Firmware Upgrade Start Failed"),
	SUCCESS("7109", "Firmware Upgrade Succeeded"),
	THREAD_TIMEOUT("7110", "Firmware Upgrade Timed Out"),
	UNEXPECTED_VERSION("7111", "Firmware Upgrade Unexpected Version");

	private final String eventCode;
	private final String eventName;

	CFUMEvents(String eventCode, String eventName) {
		this.eventCode = eventCode;
		this.eventName = eventName;
	}

	public String getEventCode() {
		return eventCode;
	}

	public String getEventName() {
		return eventName;
	}
}
