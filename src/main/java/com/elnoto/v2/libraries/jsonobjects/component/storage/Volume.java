package com.elnoto.v2.libraries.jsonobjects.component.storage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A volume: one or more partitions over the disk groups (RAID sets) that hold it.
 */
public class Volume extends Storage {
	private static final long serialVersionUID = 1L;

	private String targetId;
	private Boolean isDynamic;

	public void addPartition(Partition partition) {
		// Partitions and disk groups share the one component list; the getters below pick them out
		// by type.
		addComponent(partition);
	}

	/** A copy of the partitions; never null. */
	public Collection<Partition> getPartitions() {
		// The result is a new list, so adding to it does not change the volume; use addPartition.
		return new ArrayList<Partition>(getComponentsSubtype(Partition.class));
	}

	/** Replaces the partitions by the given ones; null leaves none. */
	public void setPartitions(Collection<Partition> partitions) {
		setComponentsSubtype(Partition.class, partitions);
	}

	public void addDiskGroup(DiskGroup diskGroup) {
		addComponent(diskGroup);
	}

	public Collection<DiskGroup> getDiskGroups() {
		// The result is a new list, so adding to it does not change the volume; use addDiskGroup.
		return new ArrayList<DiskGroup>(getComponentsSubtype(DiskGroup.class));
	}

	/** Replaces the disk groups by the given ones; null leaves none. */
	public void setDiskGroups(Collection<DiskGroup> diskGroups) {
		setComponentsSubtype(DiskGroup.class, diskGroups);
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setIsDynamic(Boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	@Override
	public String toString() {
		return classType + "[" + identifier + " " + name + " adapter=" + adapterId + " target=" + targetId + " size="
				+ size + " status=" + status + "]";
	}
}
