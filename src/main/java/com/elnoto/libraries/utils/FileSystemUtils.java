package com.elnoto.libraries.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.IOCase;
import org.apache.log4j.Logger;

public class FileSystemUtils {
	private static Logger log = Logger.getLogger(FileSystemUtils.class);

	/** Bytes in a file, or in all files below a folder. */
	public static long getSizeOfFileOrFolder(File file) throws FileNotFoundException {
		// Checked first, so a missing path gives FileNotFoundException naming its absolute path.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return FileUtils.sizeOf(file);
	}

	public static void DeleteFile(String path) {
		// No exception when the path is missing or cannot be deleted; a folder is removed with its
		// content.
		FileUtils.deleteQuietly(new File(path));
	}

	public static boolean FileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** The whole file as text, or "" when it cannot be read. */
	public static String ReadTextFile(String path) {
		try {
			// Always read as UTF-8, whatever the platform charset. A missing file also gives "".
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.debug("Could not read " + path + ": " + e.getMessage());
			return "";
		}
	}

	public static void appendStringToFile(String path, String text) {
		try {
			// true appends. The file and its parent folders are created when missing.
			FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			log.error("Could not append to " + path, e);
		}
	}

	/** The files of that name (case ignored) in the folder and all folders below it. */
	public static Set<File> findFilesInDirectory(String directory, String fileName) {
		File dir = new File(directory);
		if (!dir.isDirectory()) {
			return new HashSet<>();
		}
		// The third filter makes the search descend into every subfolder.
		Collection<File> files = FileUtils.listFiles(dir, new NameFileFilter(fileName, IOCase.INSENSITIVE),
				TrueFileFilter.INSTANCE);
		return new HashSet<>(files);
	}

	/** Seconds since the file was last modified. */
	public static long GetFileAgeSeconds(String path) {
		// lastModified is 0 for a missing file, so the age is then the seconds since 1970.
		return (System.currentTimeMillis() - new File(path).lastModified()) / 1000;
	}

	public static String getFS() {
		return File.separator;
	}

	/**
	 * The existing files root/prefix/[subFolder/]name for every file system root (every drive on
	 * Windows), prefix and name; subFolders may be null.
	 */
	public static Set<File> findFileOnAllDrives(String[] prefixes, String[] subFolders, String[] fileNames) {
		Set<File> found = new HashSet<>();
		// One empty sub-folder stands for none, so the loops still run once per prefix and name.
		String[] subs = subFolders == null ? new String[] { "" } : subFolders;
		File[] roots = File.listRoots();
		// listRoots gives null when the roots cannot be determined.
		if (roots == null) {
			return found;
		}
		for (File root : roots) {
			for (String prefix : prefixes) {
				for (String sub : subs) {
					for (String name : fileNames) {
						File file = new File(new File(new File(root, prefix), sub), name);
						// isFile leaves out folders of that name and paths that do not exist.
						if (file.isFile()) {
							found.add(file);
						}
					}
				}
			}
		}
		return found;
	}
}
