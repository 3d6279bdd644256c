package com.elnoto.v2.libraries.jsonobjects.component.storage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A group of disks (a RAID set, a span, or a directly attached disk); spans of a group are its
 * DiskGroup children.
 */
public class DiskGroup extends Storage {
	private static final long serialVersionUID = 1L;

	/** Where the group comes from: "WINDOWS_RAID", "MEGA_RAID", "LOCAL_DIRECT", "UNKNOWN"... */
	private String type;
	private String raidType;
	private String uid;

	/**
	 * The only constructor, and type has no setter, so the kind is fixed when the group is made.
	 */
	public DiskGroup(String type) {
		this.type = type;
	}

	public void setRaidType(String raidType) {
		this.raidType = raidType;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void addDisk(Disk disk) {
		addComponent(disk);
	}

	public void addDisks(Collection<Disk> disks) {
		addComponents(disks);
	}

	/**
	 * A new list each call; changes to it do not change the group.
	 */
	public Collection<Disk> getDisks() {
		return new ArrayList<Disk>(getComponentsSubtype(Disk.class));
	}

	public void setDisks(Collection<Disk> disks) {
		setComponentsSubtype(Disk.class, disks);
	}

	/**
	 * Spans are child groups, so Storage.getChildren returns them together with the disks.
	 */
	public void addDiskGroup(DiskGroup diskGroup) {
		addComponent(diskGroup);
	}

	public Collection<DiskGroup> getDiskGroups() {
		return new ArrayList<DiskGroup>(getComponentsSubtype(DiskGroup.class));
	}

	public void setDiskGroups(Collection<DiskGroup> diskGroups) {
		setComponentsSubtype(DiskGroup.class, diskGroups);
	}
}
