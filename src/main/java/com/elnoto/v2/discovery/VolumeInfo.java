/*
 * Declares, without any code or fields of its own, the storage-discovery operations that a
 * platform subclass must supply. The existing note on init says it resets the previous pass, so an
 * implementation keeps state between calls, and init belongs at the start of each pass. Every
 * result, including any IOPS figures, comes from the subclass.
 */
package com.elnoto.v2.discovery;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ScsiManager;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DirectoryShare;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Initiator;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import java.util.Collection;
import java.util.Set;

/**
 * Storage discovery: partitions, volumes, shares, SCSI controllers, iSCSI and IOPS.
 */
public abstract class VolumeInfo {

	/** Resets the state collected by the previous pass. */
	public abstract void init();

	public abstract Set<DirectoryShare> getShares();

	public abstract Set<Volume> getVolumes();

	public abstract Set<Partition> getUnmappedPartitions();

	public abstract Set<Partition> getPartitions();

	/**
	 * The bound T extends Storage lets a caller pass a collection of any Storage subtype directly,
	 * without first copying it into a Collection<Storage>.
	 */
	public abstract <T extends Storage> Collection<Partition> getPartitionsFromStorage(Collection<T> storage);

	public abstract void updatePartitionInfo(Collection<Storage> storage, Collection<Partition> partitions, Collection<Volume> volumes, boolean performanceOnly);

	public abstract Collection<Volume> getVolumeIops();

	public abstract Collection<Partition> getPartitionIops();

	public abstract Collection<ScsiManager> getScsiControllers();

	public abstract Collection<Initiator> getIscsiInitiators();

	/**
	 * The initiator collection this takes has the same element type that getIscsiInitiators
	 * returns, so that result can be passed straight in.
	 */
	public abstract Collection<Target> getTargets(Collection<Initiator> initiators);

	public abstract void prepareForJson(RecordingAgentV2 ri);
}
