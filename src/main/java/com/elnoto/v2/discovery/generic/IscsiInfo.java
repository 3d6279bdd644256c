package com.elnoto.v2.discovery.generic;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.libraries.jsonobjects.Iscsi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;

/**
 * The iSCSI sessions of the Windows initiator, read from "iscsicli SessionList". Empty off
 * Windows.
 */
@Default
@ApplicationScoped
public class IscsiInfo {
	/**
	 * Label, whitespace, colon, value, e.g. "  Session Id   : x" gives key "Session Id".
	 * Whitespace is required before the colon, so a path such as "E:\" does not match.
	 */
	private static final Pattern KEY_VALUE = Pattern.compile("^\\s*(\\S.*?)\\s+:\\s?(.*)$");
	/**
	 * Only a drive root such as "E:\" or "e:"; deeper mount paths give no letter.
	 */
	private static final Pattern DRIVE_ROOT = Pattern.compile("^([A-Za-z]:)\\\\?$");

	/** The sessions for the record. */
	public Collection<Iscsi> getIscsiList() {
		return getSessions();
	}

	/** One entry per session, keyed by iscsicli's labels plus "Drive Letters" ("E:, F:"); never null. */
	public Collection<Iscsi> getSessions() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return new ArrayList<>();
		}
		return parseSessionList(Executor.execAndGetLines(new String[] {"iscsicli", "SessionList"}));
	}

	/**
	 * Each "Session Id" line starts a session; "Label : value" lines fill it (a later device's
	 * value replaces an earlier one), and the drive roots listed under "Volume Path Names" of
	 * its devices become its drive letters.
	 */
	static Collection<Iscsi> parseSessionList(String[] lines) {
		Collection<Iscsi> sessions = new ArrayList<>();
		Iscsi session = null;
		Set<String> letters = new LinkedHashSet<>();
		boolean inVolumePaths = false;
		for (String line : lines) {
			Matcher kv = KEY_VALUE.matcher(line);
			if (kv.find()) {
				String key = kv.group(1).trim();
				String value = kv.group(2).trim();
				if (key.equals("Session Id")) {
					// Closes the previous session before a new one starts. Lines before the first
					// "Session Id" are dropped.
					finish(session, letters);
					session = new Iscsi();
					sessions.add(session);
					letters = new LinkedHashSet<>();
				}
				// Reset on every label, so only the lines directly after "Volume Path Names" count
				// as paths.
				inVolumePaths = key.equals("Volume Path Names");
				if (session != null) {
					session.put(key, value);
					if (inVolumePaths) {
						addLetter(value, letters);
					}
				}
			}
			else if (inVolumePaths && !line.trim().isEmpty()) {
				addLetter(line.trim(), letters);
			}
			else {
				// A blank line ends the path list.
				inVolumePaths = false;
			}
		}
		// The last session has no following "Session Id" to close it.
		finish(session, letters);
		return sessions;
	}

	private static void addLetter(String path, Set<String> letters) {
		Matcher m = DRIVE_ROOT.matcher(path);
		if (m.find()) {
			letters.add(m.group(1).toUpperCase());
		}
	}

	private static void finish(Iscsi session, Set<String> letters) {
		if (session != null && !letters.isEmpty()) {
			session.put("Drive Letters", String.join(", ", letters));
		}
	}
}
