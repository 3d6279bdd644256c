package com.elnoto.v2.libraries.jsonobjects.component.system.memory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Swap (virtual) memory in bytes, used and total, with the files or devices that hold it.
 */
public class SwapMemory extends Memory {
	private static final long serialVersionUID = 1L;

	private Collection<String> swapLocations;

	public SwapMemory(long used, long total) {
		super(used, total);
	}

	public void setSwapLocations(Collection<String> swapLocations) {
		// The collection is copied into a new list, so later changes to the caller's collection do
		// not show; null clears it.
		this.swapLocations = swapLocations == null ? null : new ArrayList<String>(swapLocations);
	}
}
