/*
 * Keeps one shared map of previous-check times, read and replaced through swapLastCheck, so RA
 * restarts, CA restarts, RA out-of-memory errors and CA out-of-memory errors each have their own
 * window. A key's first window starts when this object was created, and each later window starts
 * at the previous call for that key. Restarts are read from the text output of a wevtutil event
 * query, one event block at a time. Out-of-memory dates are read from the log files changed since
 * the window began.
 */
package com.elnoto.viakoolibraries.utils;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.Executor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Windows only: keeps a scheduled task that starts the RA (and CA) service at boot, and reports the
 * service restarts (System event log, Service Control Manager event 7036) and the Java
 * out-of-memory errors (the agents' log folders) since the previous check. Off Windows the tasks are
 * not created and every count is null (unknown).
 */
@ApplicationScoped
public class RestartService {
	private static Logger log = Logger.getLogger(RestartService.class);

	static final String RA_SERVICE = "RecordingAgent";
	static final String CA_SERVICE = "CollectionAgent";
	/**
	 * Captures the timestamp of an event block's "Date:" line up to the seconds, leaving out
	 * anything after the seconds so that the fixed pattern in serviceStartsSince can parse it.
	 */
	private static final Pattern EVENT_DATE = Pattern.compile("^\\s*Date:\\s*(\\S+T\\d\\d:\\d\\d:\\d\\d)");
	/**
	 * A line that does not start with this stamp, such as a stack trace line, keeps the date of
	 * the last stamped line above it.
	 */
	private static final Pattern LOG_DATE = Pattern.compile("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)");

	/**
	 * Keyed by "<service> restart" or by the OOM label, so the four report methods never share a
	 * window.
	 */
	private final Map<String, Date> lastChecks = new HashMap<>();
	private final Date started = new Date();

	public void createRARestartScheduledTask() {
		createRestartTask(RA_SERVICE);
	}

	public void createCARestartScheduledTask() {
		createRestartTask(CA_SERVICE);
	}

	public List<Date> getNumberOfRARestartsSinceLastCheck() {
		return serviceStartsSince(RA_SERVICE);
	}

	public List<Date> getNumberOfCARestartsSinceLastCheck() {
		return serviceStartsSince(CA_SERVICE);
	}

	public List<Date> getNumberOfRAOomSinceLastCheck() {
		return oomSince("RA OOM", BasicConfig.logDirName());
	}

	public List<Date> getNumberOfCAOomSinceLastCheck() {
		return oomSince("CA OOM", BasicConfig.getCALogDir());
	}

	private void createRestartTask(String service) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		// /F replaces a task of the same name instead of failing, so repeated calls leave one
		// task; /RU SYSTEM with /SC ONSTART runs "net start <service>" as the system account at
		// every boot.
		Executor.Exec(new String[] { "schtasks", "/Create", "/F", "/RU", "SYSTEM", "/SC", "ONSTART", "/TN",
				service + " Restart", "/TR", "net start " + service });
	}

	/** Takes the previous check time for this key and stores now in its place. */
	private synchronized Date swapLastCheck(String key) {
		// A key with no check yet counts from construction, so events older than this object are
		// never reported.
		Date last = lastChecks.getOrDefault(key, started);
		lastChecks.put(key, new Date());
		return last;
	}

	private List<Date> serviceStartsSince(String service) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		// The window is taken before the query runs, so it is used up even when the query returns
		// nothing.
		Date since = swapLastCheck(service + " restart");
		// Newest first, text format, at most 500 Service Control Manager events with ID 7036; a
		// start older than the 500 most recent such events is not seen.
		String[] lines = Executor.execAndGetLines(new String[] { "wevtutil", "qe", "System", "/rd:true", "/f:text",
				"/c:500", "/q:*[System[Provider[@Name='Service Control Manager'] and (EventID=7036)]]" });
		// SimpleDateFormat is not thread-safe, so each call builds its own; it parses in the
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		List<Date> starts = new ArrayList<>();
		// Carries the current block's date down to the message lines that follow its Date line.
		Date eventDate = null;
		for (String line : lines) {
			Matcher m = EVENT_DATE.matcher(line);
			if (m.find()) {
				try {
					eventDate = format.parse(m.group(1));
				} catch (ParseException e) {
					// An unparsable date clears the carried date, so that block's message lines
					// are skipped.
					eventDate = null;
				}
			} else if (eventDate != null && line.contains(service) && line.contains("running")
					&& eventDate.after(since)) {
				// A block counts once its date is after the window start and a later line names
				// the service together with "running".
				starts.add(eventDate);
				// Clearing the date stops a second matching line of the same block from adding a
				// duplicate.
				eventDate = null;
			}
		}
		return starts;
	}

	private List<Date> oomSince(String key, String logDir) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		Date since = swapLastCheck(key);
		// listFiles gives null when the folder is missing or cannot be listed; that is reported as
		// null, the same as an unknown count.
		File[] files = new File(logDir).listFiles();
		if (files == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Date> dates = new ArrayList<>();
		for (File file : files) {
			// A file not modified since the window began cannot hold a new error, so it is skipped
			// without being read.
			if (!file.isFile() || file.lastModified() <= since.getTime()) {
				continue;
			}
			try {
				Date lineDate = null;
				// ISO-8859-1 maps every byte to a character, so stray bytes in a log cannot make
				// decoding fail.
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
					Matcher m = LOG_DATE.matcher(line);
					if (m.find()) {
						lineDate = format.parse(m.group(1));
					}
					if (line.contains("java.lang.OutOfMemoryError")) {
						// An error line with no stamped line above it in the file takes the file's
						// modification time.
						Date date = lineDate != null ? lineDate : new Date(file.lastModified());
						// Filters out older errors in a file that was modified recently: for a
						// file with one error stamped before the window and one after, only the
						// later date is added.
						if (date.after(since)) {
							dates.add(date);
						}
					}
				}
			} catch (IOException | ParseException e) {
				// The failing file is skipped, dates already added from it stay, and the remaining
				// files are still scanned.
				log.warn("Could not read " + file + ": " + e.getMessage());
			}
		}
		return dates;
	}
}
