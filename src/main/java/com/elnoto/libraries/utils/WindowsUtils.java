package com.elnoto.libraries.utils;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool lookup and diskpart table parsing.
 */
public class WindowsUtils {

	/**
	 * Finds a tool, e.g. "MegaCli.exe" or "HPRaid\hpssacli.exe": in the resource folder, then
	 * the working directory, then C:\ProgramData\wmiDataEmailer. The last candidate is returned
	 * when none exists.
	 */
	public static File getPath(String relName) {
		// Only the local candidates use the platform separator; the last one keeps relName's
		// backslashes.
		String local = relName.replace("\\", File.separator);
		File exe = new File(BasicConfig.getResourcePath() + File.separator + local);
		if (!exe.exists()) {
			exe = new File(local);
		}
		if (!exe.exists()) {
			exe = new File("C:\\ProgramData\\wmiDataEmailer\\" + relName);
		}
		return exe;
	}

	/**
	 * One map per row of a diskpart table ("list volume", "list disk"), keyed by the column
	 * headers; the first column ("Volume ###", "Disk ###") is keyed "###". Cells are cut at the
	 * dash line's column starts, trimmed, and "" when empty.
	 */
	public static List<Map<String, String>> parseDiskpart(String[] lines) throws Exception {
		List<Map<String, String>> rows = new ArrayList<>();
		int dashIndex = -1;
		// Starts at 1 because the header line must sit above the dash line.
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].trim().startsWith("---")) {
				dashIndex = i;
				break;
			}
		}
		if (dashIndex < 0) {
			return rows;
		}
		String dashes = lines[dashIndex].replace("\r", "");
		List<Integer> starts = new ArrayList<>();
		for (int c = 0; c < dashes.length(); c++) {
			// A column starts at each dash that follows a space or begins the line. Headers and
			// rows are cut at these same offsets.
			if (dashes.charAt(c) == '-' && (c == 0 || dashes.charAt(c - 1) == ' ')) {
				starts.add(c);
			}
		}
		// Headers come from the line directly above the dashes.
		String[] headers = cut(lines[dashIndex - 1].replace("\r", ""), starts);
		for (int h = 0; h < headers.length; h++) {
			// "Volume ###" and "Disk ###" both become "###", so every table uses the same key for
			// its first column.
			if (headers[h].contains("###")) {
				headers[h] = "###";
			}
		}
		// Rows end at the first blank line or at the end of the input.
		for (int i = dashIndex + 1; i < lines.length && !lines[i].trim().isEmpty(); i++) {
			String[] cells = cut(lines[i].replace("\r", ""), starts);
			Map<String, String> row = new LinkedHashMap<>();
			for (int h = 0; h < headers.length; h++) {
				row.put(headers[h], cells[h]);
			}
			rows.add(row);
		}
		return rows;
	}

	private static String[] cut(String line, List<Integer> starts) {
		String[] cells = new String[starts.size()];
		for (int s = 0; s < starts.size(); s++) {
			// Clamped to the line length, so a row shorter than the header gets "" for its missing
			// cells.
			int from = Math.min(starts.get(s), line.length());
			int to = s + 1 < starts.size() ? Math.min(starts.get(s + 1), line.length()) : line.length();
			// All text past the last start goes into the last cell.
			cells[s] = line.substring(from, to).trim();
		}
		return cells;
	}
}
