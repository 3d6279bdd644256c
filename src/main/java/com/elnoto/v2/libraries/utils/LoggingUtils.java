package com.elnoto.v2.libraries.utils;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.log4j.Logger;

public class LoggingUtils {
	private static Logger log = Logger.getLogger(LoggingUtils.class);
	private static final int DEFAULT_LINES = 100;

	/**
	 * Adds the last lineCount lines (null: 100) of the newest RA log file and of the newest CA log
	 * file to the record's debug map, as "RA Log" and "CA Log"; a missing log adds nothing.
	 */
	public static void addRACALogging(RecordingAgentV2 ra, Integer lineCount) {
		// A zero or negative count adds nothing; addTail checks it.
		int lines = lineCount == null ? DEFAULT_LINES : lineCount;
		addTail(ra, "RA Log", BasicConfig.logDirName(), lines);
		addTail(ra, "CA Log", BasicConfig.getCALogDir(), lines);
	}

	private static void addTail(RecordingAgentV2 ra, String key, String logDir, int lines) {
		File newest = null;
		// listFiles returns null when the directory is missing or unreadable; that counts as no
		// files.
		File[] files = new File(logDir).listFiles(File::isFile);
		for (File file : files == null ? new File[0] : files) {
			// The newest file is chosen by modification time; on a tie, the first file listed is
			// kept.
			if (newest == null || file.lastModified() > newest.lastModified()) {
				newest = file;
			}
		}
		if (newest == null || lines <= 0) {
			return;
		}
		List<String> tail = new ArrayList<>();
		try (ReversedLinesFileReader reader = new ReversedLinesFileReader(newest, StandardCharsets.UTF_8)) {
			String line;
			// Reads backwards from the end of the file and stops at the requested count or at the
			// start of the file.
			while (tail.size() < lines && (line = reader.readLine()) != null) {
				tail.add(line);
			}
		} catch (Exception e) {
			log.warn("Could not read " + newest + ": " + e.getMessage());
			return;
		}
		// Reversed back into file order, so the oldest line comes first.
		Collections.reverse(tail);
		ra.addObjectToDebug(key, tail);
	}
}
