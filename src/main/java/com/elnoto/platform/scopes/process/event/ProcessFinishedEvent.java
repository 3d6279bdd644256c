package com.elnoto.platform.scopes.process.event;

/**
 * CDI event fired when a process (such as one collection pass) has finished; it names the class
 * that ran it.
 */
public class ProcessFinishedEvent {
	private final Class<?> source;

	/**
	 * source is stored as given. A null value is not rejected.
	 */
	public ProcessFinishedEvent(Class<?> source) {
		this.source = source;
	}
}
