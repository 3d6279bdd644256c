package com.elnoto.v2.discovery;

import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import java.util.Collection;

/**
 * The host's processes, one item per executable.
 */
public abstract class ProcessInfo {

	/**
	 * Each executable appears once, however many processes run it.
	 */
	public abstract Collection<ProcessItem> getProcesses();
}
