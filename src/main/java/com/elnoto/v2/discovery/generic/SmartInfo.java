package com.elnoto.v2.discovery.generic;

import com.google.common.collect.Multimap;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;

import java.util.Collection;

/**
 * Physical disks with their SMART data.
 */
public abstract class SmartInfo {

	/** Thrown when the smartctl executable cannot be found. */
	public static class SmartctlFileNotExistException extends Exception {
	}

	/** Builds one disk per physical drive id (such as \\.\PHYSICALDRIVE0) with its partitions. */
	public abstract Multimap<Disk, Partition> physicalDriveToDiskWithPartitions(Multimap<String, Partition> pdToPartitions);

	/** Every disk that a smartctl scan lists, with its SMART data. */
	public abstract Collection<Disk> getSmartAllDisks();

	/** Fills the given disk from smartctl's output for driveId; null when either is null. */
	public abstract Disk runSmartctl(Disk disk, String driveId);
}
