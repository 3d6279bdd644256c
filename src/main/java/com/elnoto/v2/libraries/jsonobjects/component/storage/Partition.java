/*
 * Models a mounted file system as a Storage node: its mount directories plus volume id, name, used
 * bytes, file system, flags, and total bytes read and written. Directories arrive as text, are
 * trimmed and turned into FileRootPath values. They sit in an insertion-ordered set, which the
 * string and drive-letter methods then walk.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.libraries.types.FileRootPath;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A partition: a file system mounted at one or more directories (drive roots, folder mounts,
 * shares).
 */
public class Partition extends Storage {
	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashSet keeps first-added order and drops repeats that FileRootPath counts as equal.
	 */
	private Set<FileRootPath> directories = new LinkedHashSet<FileRootPath>();
	private String volumeId;
	private String humanName;
	private Long usedBytes;
	private String filesystem;
	private Boolean dirtyBit;
	private Boolean eightDot3;
	private Boolean isOSDrive;
	private Long totalBytesRead;
	private Long totalBytesWritten;

	/** Adds a mount directory; text that is no valid path is ignored. */
	public void addDirectory(String directory) {
		if (directory == null || directory.trim().isEmpty()) {
			return;
		}
		try {
			// Adds through getDirectories so a null set is recreated first; any RuntimeException
			// from FileRootPath drops just this entry.
			getDirectories().add(new FileRootPath(directory.trim(), true));
		} catch (RuntimeException e) {
			// not a path: nothing to add
		}
	}

	public void addDirectories(Collection<String> toAdd) {
		if (toAdd != null) {
			for (String d : toAdd) {
				addDirectory(d);
			}
		}
	}

	/** The mount directories, each once; never null. */
	public Collection<FileRootPath> getDirectories() {
		// Recreates the set if the field has become null. The live set is returned, so callers
		// that add to it change the partition.
		if (directories == null) {
			directories = new LinkedHashSet<FileRootPath>();
		}
		return directories;
	}

	public String getDirectoryAsString() {
		return getDirectoriesAsString();
	}

	public String getDirectoriesAsString() {
		// Joins each root's slash form with ", " in set order, e.g. C:\ and E:\data\ give "C:\,
		// E:\data\".
		StringBuilder sb = new StringBuilder();
		for (FileRootPath root : getDirectories()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(root.getAsStringWithSlash());
		}
		return sb.toString();
	}

	/** @return the first drive root among the directories as upper-case "C:", or null */
	public String getDriveLetter() {
		for (FileRootPath root : getDirectories()) {
			String path = root.getAsStringWithSlash();
			// Matches a whole string of one letter, a colon and an optional slash or backslash, in
			// any case. So d:\ gives "D:", while D:\data is a folder mount and is passed over.
			if (path != null && path.matches("(?i)[a-z]:[\\\\/]?")) {
				return path.substring(0, 2).toUpperCase();
			}
		}
		return null;
	}

	public String getVolumeId() {
		return volumeId;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}

	public String getHumanName() {
		return humanName;
	}

	public void setHumanName(String humanName) {
		this.humanName = humanName;
	}

	public Long getUsedBytes() {
		return usedBytes;
	}

	public void setUsedBytes(Long usedBytes) {
		this.usedBytes = usedBytes;
	}

	public String getFilesystem() {
		return filesystem;
	}

	public void setFilesystem(String filesystem) {
		this.filesystem = filesystem;
	}

	public void setDirtyBit(Boolean dirtyBit) {
		this.dirtyBit = dirtyBit;
	}

	public void setEightDot3(Boolean eightDot3) {
		this.eightDot3 = eightDot3;
	}

	public void setIsOSDrive(boolean isOSDrive) {
		this.isOSDrive = isOSDrive;
	}

	public void setTotalBytesRead(Long totalBytesRead) {
		this.totalBytesRead = totalBytesRead;
	}

	public void setTotalBytesWritten(Long totalBytesWritten) {
		this.totalBytesWritten = totalBytesWritten;
	}

	@Override
	public String toString() {
		return classType + "[" + identifier + " " + getDirectoriesAsString() + "]";
	}
}
