package com.elnoto.v2.discovery.managment;

import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A video management system installed on this host (beans qualified {@code @VMS}): its cameras and
 * streams, and the retention of their recordings.
 */
public abstract class VmsClass extends DmsClass<Camera> {

	/** What part of a recording's path the VMS's regular expression is applied to. */
	public enum RetentionRunType {
		/** the folder that holds the file, ending with a separator */
		FILEPATH_ONLY,
		/** the file name */
		FILENAME_ONLY,
		/** the folder and the file name */
		FILENAME_AND_PATH
	}

	/** The histograms of the last {@link #runVmsRegexHistogram} run. */
	private List<Map<String, Object>> retentionHistograms = new ArrayList<>();

	/**
	 * Works out, for each stream of the cameras, how old its recordings on disk are, and keeps the
	 * result for {@link #takeRetentionHistograms()}.
	 *
	 * @throws UnsupportedOperationException when the system keeps no recordings this agent can read
	 */
	public abstract void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap);

	/** Called before a camera's firmware is upgraded; the camera will go offline. */
	public void preUpgrade(String cameraIpUriString) {
	}

	/** Called after a camera's firmware upgrade has ended, successfully or not. */
	public void postUpgrade(String cameraIpUriString) {
	}

	/**
	 * Builds the retention histograms of the streams that carry retention match fields for
	 * {@code vmsName}: every file ending with {@code fileExtension} (in any case) under the streams'
	 * recorder paths is matched with {@code regex} (on the part that {@code type} names, with "\" as
	 * the separator); group 1 (or the whole match) is the match field that names the stream the
	 * recording belongs to. Match fields made of digits only are compared as numbers ("03" = "3").
	 * Each stream's histogram counts its recordings (files and bytes) by age in whole days.
	 */
	protected void runVmsRegexHistogram(Map<InetAddress, Camera> ipToCameraMap, String vmsName,
			String fileExtension, String regex, RetentionRunType type) {
		Logger histLog = NtfsHistogramJob.getVmsHistLogger();
		// Several streams may share a match field; a matching file is then counted for each of
		// them.
		Map<String, List<Map<String, Object>>> byMatchField = new LinkedHashMap<>();
		List<Map<String, Object>> histograms = new ArrayList<>();
		// Paths shared by streams are scanned once.
		Set<String> roots = new TreeSet<>();
		for (Camera camera : ipToCameraMap.values()) {
			for (Stream stream : camera.getStreams()) {
				Set<String> fields = stream.getRetentionMatchFields(vmsName);
				if (fields == null || fields.isEmpty()) {
					continue;
				}
				Map<String, Object> histogram = new LinkedHashMap<>();
				histogram.put("vmsName", vmsName);
				histogram.put("cameraIp", camera.getIpAddr() == null ? null : camera.getIpAddr().getHostAddress());
				histogram.put("stream", stream.getIdentifier());
				// Counts start as Long, because count() casts them to Long.
				histogram.put("files", 0L);
				histogram.put("bytes", 0L);
				// This stays null until a file is counted, then it holds the oldest age in days.
				histogram.put("oldestRecordingDays", null);
				histogram.put("filesPerDayAge", new TreeMap<Long, Long>());
				histogram.put("bytesPerDayAge", new TreeMap<Long, Long>());
				histograms.add(histogram);
				for (String field : fields) {
					if (field != null) {
						byMatchField.computeIfAbsent(normalize(field), k -> new ArrayList<>()).add(histogram);
					}
				}
				if (stream.getRecorderPaths() != null) {
					roots.addAll(stream.getRecorderPaths());
				}
			}
		}
		// An invalid expression throws here, and the previous run's histograms are kept.
		Pattern pattern = Pattern.compile(regex);
		String extension = fileExtension.toLowerCase();
		long now = System.currentTimeMillis();
		for (String root : roots) {
			try {
				Path rootPath = Paths.get(root);
				// A root inside another root is walked as part of the outer one. Walking it too
				// would count its files twice.
				if (!Files.isDirectory(rootPath) || isUnderOtherRoot(rootPath, roots)) {
					continue;
				}
				histLog.info(vmsName + ": scanning " + root + " for " + fileExtension);
				Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
						String name = file.getFileName().toString();
						if (!attrs.isRegularFile() || !name.toLowerCase().endsWith(extension)) {
							return FileVisitResult.CONTINUE;
						}
						// Separators become "\" so one expression fits paths on Windows and Linux.
						String fullPath = file.toString().replace(File.separatorChar, '\\');
						// With FILEPATH_ONLY, "D:\rec\cam3\a.mkv" becomes "D:\rec\cam3\".
						String target = type == RetentionRunType.FILENAME_ONLY ? name
								: type == RetentionRunType.FILEPATH_ONLY
										? fullPath.substring(0, fullPath.length() - name.length())
										: fullPath;
						Matcher matcher = pattern.matcher(target);
						if (matcher.find()) {
							// If group 1 took no part in the match it is null, and the file is not
							// counted.
							String key = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
							List<Map<String, Object>> matched = key == null ? null : byMatchField.get(normalize(key));
							if (matched != null) {
								// Files dated in the future count as age 0. Days are whole days,
								// rounded down: 36 hours gives 1.
								long ageDays = TimeUnit.MILLISECONDS.toDays(Math.max(0, now - attrs.lastModifiedTime().toMillis()));
								for (Map<String, Object> histogram : matched) {
									count(histogram, ageDays, attrs.size());
								}
							}
						}
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path file, IOException e) {
						// An unreadable file or folder is skipped, and the walk goes on.
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException | RuntimeException e) {
				// A failed root is logged, and the other roots are still scanned.
				histLog.warn(vmsName + ": could not scan " + root + ": " + e);
			}
		}
		histLog.info(vmsName + ": " + histograms.size() + " stream histograms");
		// The result is replaced only at the end, so a run that throws earlier leaves the previous
		// result.
		retentionHistograms = histograms;
	}

	/** @return the histograms of the last run (none before the first), which are then forgotten */
	public List<Map<String, Object>> takeRetentionHistograms() {
		List<Map<String, Object>> taken = retentionHistograms;
		retentionHistograms = new ArrayList<>();
		return taken;
	}

	@SuppressWarnings("unchecked")
	private static void count(Map<String, Object> histogram, long ageDays, long size) {
		histogram.put("files", (Long) histogram.get("files") + 1);
		histogram.put("bytes", (Long) histogram.get("bytes") + size);
		Long oldest = (Long) histogram.get("oldestRecordingDays");
		histogram.put("oldestRecordingDays", oldest == null ? ageDays : Math.max(oldest, ageDays));
		((Map<Long, Long>) histogram.get("filesPerDayAge")).merge(ageDays, 1L, Long::sum);
		((Map<Long, Long>) histogram.get("bytesPerDayAge")).merge(ageDays, size, Long::sum);
	}

	private static String normalize(String field) {
		String trimmed = field.trim();
		// Leading zeros are dropped from digit-only fields: "007" becomes "7", and "000" becomes
		// "0". "cam07" is unchanged.
		return trimmed.matches("\\d+") ? trimmed.replaceFirst("^0+(?=\\d)", "") : trimmed;
	}

	private static boolean isUnderOtherRoot(Path root, Set<String> roots) {
		Path path = root.toAbsolutePath().normalize();
		for (String other : roots) {
			try {
				Path otherPath = Paths.get(other).toAbsolutePath().normalize();
				// A root is never under itself. The outer path must be a directory, since
				// otherwise it is not walked and the inner root has to be scanned on its own.
				if (!otherPath.equals(path) && path.startsWith(otherPath) && Files.isDirectory(otherPath)) {
					return true;
				}
			} catch (RuntimeException e) {
				// not a path on this host
			}
		}
		return false;
	}
}
