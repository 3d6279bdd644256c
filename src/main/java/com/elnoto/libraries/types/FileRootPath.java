package com.elnoto.libraries.types;

import java.nio.file.InvalidPathException;
import java.util.Locale;

/**
 * A root directory: a drive ("C", "C:", "C:\" all give "C:\"), a folder mount point or a share. The
 * input's case is kept; equality ignores case and the trailing slash.
 */
public class FileRootPath implements java.io.Serializable {
	private final String noSlash;

	/**
	 * @param path the drive letter or path
	 * @param anyPath false to accept only a drive letter (InvalidPathException otherwise), true to
	 *            accept any path
	 */
	public FileRootPath(String path, boolean anyPath) {
		if (path == null || path.trim().isEmpty()) {
			throw new InvalidPathException(String.valueOf(path), "empty path");
		}
		String p = path.trim();
		// A lone letter, optionally with a colon and one slash. The letter keeps its input case,
		// so "c" gives "c:".
		if (p.matches("(?i)[a-z](:[\\\\/]?)?")) {
			noSlash = p.charAt(0) + ":";
		} else if (!anyPath) {
			throw new InvalidPathException(p, "not a drive letter");
		} else {
			String stripped = p.replaceAll("[\\\\/]+$", "");
			// A path of only slashes ("\" or "/") keeps them rather than becoming empty.
			noSlash = stripped.isEmpty() ? p : stripped;
		}
	}

	public String getAsStringWithSlash() {
		// Only that all-slash case already ends with a slash.
		return noSlash.endsWith("\\") || noSlash.endsWith("/") ? noSlash : noSlash + "\\";
	}

	public String getAsStringWithNoSlash() {
		return noSlash;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileRootPath && ((FileRootPath) o).noSlash.equalsIgnoreCase(noSlash);
	}

	@Override
	public int hashCode() {
		// Case is folded as in equals, so paths differing only in case hash alike.
		return noSlash.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return getAsStringWithSlash();
	}
}
