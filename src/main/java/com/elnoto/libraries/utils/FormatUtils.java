package com.elnoto.libraries.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FormatUtils {

	public static String castToString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String attemptTrim(String value) {
		return value == null ? null : value.trim();
	}

	/** Null on null or unparsable text. */
	public static Long parseLong(String value) {
		return parseLong(value, 10);
	}

	public static Long parseLong(String value, int radix) {
		try {
			// Any exception gives null: trim on null text, a bad digit, or a value beyond Long's
			// range.
			return Long.parseLong(value.trim(), radix);
		} catch (Exception e) {
			return null;
		}
	}

	public static Integer parseInteger(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static Double parseDouble(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** "z", "Z:", "Z:\" → "Z:"; anything else is returned trimmed and unchanged (null stays null). */
	public static String validateDriveLetter(String value) {
		if (value == null) {
			return null;
		}
		String v = value.trim();
		if (v.matches("(?i)[a-z](:[\\\\/]?)?")) {
			// Upper-cased here, unlike FileRootPath, which keeps the input case.
			return Character.toUpperCase(v.charAt(0)) + ":";
		}
		return v;
	}

	/** The drive letter a path starts with ("C:\foo" → "C:"), or null when it has none. */
	public static String formatPathToDriveLetter(String path) {
		// A letter alone, or a letter and colon followed by anything: "c" and "c:foo" both give
		// "C:".
		if (path == null || !path.trim().matches("(?i)[a-z]:.*|[a-z]")) {
			return null;
		}
		return Character.toUpperCase(path.trim().charAt(0)) + ":";
	}

	public static String formatExceptionToString(Throwable e) {
		StringWriter out = new StringWriter();
		// The full trace, its causes included.
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
