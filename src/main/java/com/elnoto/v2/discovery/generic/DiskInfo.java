package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.Disk;

import java.util.List;

/**
 * Mounted file stores, one legacy disk entry each.
 */
public abstract class DiskInfo {

	/**
	 * Returns the jsonobjects Disk type, not the storage component Disk.
	 */
	public abstract List<Disk> getDiskList();
}
