package com.cysalio.utils;

import com.cysalio.utils.objects.RetentionObject;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.Executor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Searches a drive's file table with hmft.exe (from the resource folder), which lists every file
 * of the drive, one path per line, into a work file; the hits are read back one at a time.
 */
public class MftRetentionGrabberUtil {
	private static final Logger log = Logger.getLogger(MftRetentionGrabberUtil.class.getName());

	private String drive;
	private boolean searchAllFolders;
	private boolean matchCase;
	private String fileName;
	private File listing;
	private BufferedReader reader;

	private MftRetentionGrabberUtil(String drive) {
		this.drive = drive;
	}

	public static MftRetentionGrabberUtil getInstance(String drive) {
		return new MftRetentionGrabberUtil(drive);
	}

	/**
	 * Looks for files named fileName on the drive: in every folder, or only at the root when
	 * searchAllFolders is false; the name is compared in any case unless matchCase is set.
	 */
	public void configureRunAllSearch(String drive, boolean searchAllFolders, boolean matchCase, String fileName) {
		// The drive given here replaces the one given to getInstance.
		this.drive = drive;
		this.searchAllFolders = searchAllFolders;
		this.matchCase = matchCase;
		this.fileName = fileName;
	}

	/** Runs hmft.exe over the drive; without Windows or the tool nothing is found. */
	public void start() throws IOException {
		File tool = new File(BasicConfig.getResourcePath(), "hmft.exe");
		// In this case reader stays null, so getNextLine returns null and close has nothing to do.
		if (!SystemUtils.IS_OS_WINDOWS || !tool.exists()) {
			log.info("MFT search unavailable here");
			return;
		}
		// The work file is deleted by close, so close must follow the reading.
		listing = File.createTempFile("mft", ".txt");
		// For example, "C:\\" becomes "C:".
		String letter = drive.replace("\\", "");
		Executor.Exec(new String[] {tool.getAbsolutePath(), "-3", letter, listing.getAbsolutePath()});
		reader = Files.newBufferedReader(listing.toPath());
	}

	/** The next matching file, or null at the end. */
	public RetentionObject getNextLine() throws IOException {
		if (reader == null) {
			return null;
		}
		String line;
		while ((line = reader.readLine()) != null) {
			String path = line.trim();
			// Everything up to and including ":\" is cut off. For example, "C:\Video\a.dat"
			// becomes "Video\a.dat".
			int root = path.indexOf(":\\");
			if (root >= 0) {
				path = path.substring(root + 2);
			}
			// "Video\a.dat" gives folder "Video\" (trailing backslash kept) and name "a.dat". A
			// path with no backslash gives a null folder, meaning the root.
			int slash = path.lastIndexOf('\\');
			String name = path.substring(slash + 1);
			String folder = slash < 0 ? null : path.substring(0, slash + 1);
			boolean nameMatches = matchCase ? name.equals(fileName) : name.equalsIgnoreCase(fileName);
			// A search limited to the root matches only lines with no folder.
			if (nameMatches && (searchAllFolders || folder == null)) {
				return new RetentionObject(folder, name);
			}
		}
		return null;
	}

	public void close() {
		try {
			if (reader != null) {
				reader.close();
			}
		}
		catch (IOException e) {
			log.error("", e);
		}
		if (listing != null) {
			listing.delete();
		}
	}
}
