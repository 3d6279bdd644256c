package com.elnoto.v2.discovery.windows;

import com.elnoto.libraries.utils.Executor;

import java.util.HashMap;

import org.apache.commons.lang3.SystemUtils;

/**
 * Runs typeperf and averages each counter over its samples.
 */
public class TypeperfReader {

	/**
	 * Counter path (the CSV header cell, e.g. \\HOST\PhysicalDisk(0 C:)\Disk Reads/sec) to the
	 * mean of its numeric samples. Empty off Windows or when typeperf gives nothing; never null.
	 */
	public static HashMap<String, Double> runAndGetAverage(String[] command) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return new HashMap<>();
		}
		return averageCsv(Executor.execAndGetLines(command));
	}

	/**
	 * The header is the line starting with "(PDH-CSV; sample rows are the later lines that start
	 * with a quote. The first column (the time) and blank or non-numeric cells are skipped.
	 */
	static HashMap<String, Double> averageCsv(String[] lines) {
		HashMap<String, Double> result = new HashMap<>();
		if (lines == null) {
			return result;
		}
		String[] header = null;
		double[] sums = null;
		int[] counts = null;
		for (String line : lines) {
			String trimmed = line.trim();
			// Lines that do not start with a quote, such as blank lines or typeperf's status text,
			// are skipped before and after the header.
			if (!trimmed.startsWith("\"")) {
				continue;
			}
			String[] cells = splitCsv(trimmed);
			if (header == null) {
				// Quoted lines before the header are ignored. Column 0 of the header holds the
				// time and is never averaged.
				if (cells.length > 0 && cells[0].startsWith("(PDH-CSV")) {
					header = cells;
					sums = new double[cells.length];
					counts = new int[cells.length];
				}
				continue;
			}
			// A row shorter than the header leaves the missing counters without a sample, and
			// cells past the header's length are dropped.
			for (int i = 1; i < cells.length && i < header.length; i++) {
				try {
					sums[i] += Double.parseDouble(cells[i].trim());
					counts[i]++;
				}
				catch (NumberFormatException e) {
					// blank or missing sample
				}
			}
		}
		if (header != null) {
			for (int i = 1; i < header.length; i++) {
				// A counter with no numeric sample is left out rather than mapped to 0.
				if (counts[i] > 0) {
					result.put(header[i], sums[i] / counts[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Strips the outer quotes, then splits on "," so commas inside a value survive; "a","1.5"
	 * gives [a, 1.5]. The -1 keeps trailing empty cells.
	 */
	private static String[] splitCsv(String line) {
		String inner = line.substring(1, line.endsWith("\"") && line.length() > 1 ? line.length() - 1 : line.length());
		return inner.split("\",\"", -1);
	}
}
