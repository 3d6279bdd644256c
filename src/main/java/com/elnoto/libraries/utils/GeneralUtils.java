package com.elnoto.libraries.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small static helpers shared by the parsers and the collection.
 */
public class GeneralUtils {

	public static final BigDecimal BYTES_IN_MEBI = BigDecimal.valueOf(1024L * 1024L);

	/** Unit letters in the order they are looked for: "B" last, since every other unit ends with it. */
	private static final String[] UNITS = { "PB", "TB", "GB", "MB", "KB", "B" };

	/**
	 * value times the unit, in bytes, counting 1024 to the kilo. The unit may stand inside longer text
	 * ("278.875 GB", "64 KB"); unknown or missing units count as bytes. Never null.
	 */
	public static BigDecimal convertByteUnit(BigDecimal value, String unit) {
		return convert(value, unit, 1024);
	}

	/** As convertByteUnit, counting 1000 to the kilo (disk makers' sizes). */
	public static BigDecimal convertByteUnitKilo1000(BigDecimal value, String unit) {
		return convert(value, unit, 1000);
	}

	private static BigDecimal convert(BigDecimal value, String unit, int kilo) {
		if (value == null) {
			// A null value counts as zero bytes.
			return BigDecimal.ZERO;
		}
		String text = unit == null ? "" : unit.toUpperCase(Locale.ROOT);
		for (int i = 0; i < UNITS.length; i++) {
			// The unit must not touch other letters: "64 KB" matches KB, but "64 KBYTES" matches
			// no unit and counts as bytes. (?s) lets the text span lines.
			if (text.matches("(?s).*(^|[^A-Z])" + UNITS[i] + "([^A-Z].*)?")) {
				// The power is the unit's distance from "B": GB has index 2, so 1024^(6-1-2) =
				// 1024^3.
				return value.multiply(BigDecimal.valueOf(kilo).pow(UNITS.length - 1 - i));
			}
		}
		return value;
	}

	/** Index of the first line at or after index that contains keyword, or -1. */
	public static int isInNextLine(String[] lines, int index, String keyword) {
		// A negative index starts at 0. Null lines give -1, and null entries are skipped.
		for (int i = Math.max(index, 0); lines != null && i < lines.length; i++) {
			if (lines[i] != null && lines[i].contains(keyword)) {
				return i;
			}
		}
		return -1;
	}

	public static <T> Collection<T> initCollection(Collection<T> collection) {
		return collection != null ? collection : new ArrayList<T>();
	}

	public static <T> Set<T> initSet(Set<T> set) {
		return set != null ? set : new HashSet<T>();
	}

	public static boolean nullSafeEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Reverses the order of the chunks of groupSize characters: ("0a1b2c", 2) gives "2c1b0a".
	 */
	public static String reverseString(String text, int groupSize) {
		if (text == null || groupSize < 1) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		// Walks back from the end, so a short first chunk comes out last: ("abcde", 2) gives
		// "debca".
		for (int end = text.length(); end > 0; end -= groupSize) {
			result.append(text, Math.max(0, end - groupSize), end);
		}
		return result.toString();
	}

	/** A deep copy made by Java serialization, so the whole graph must be Serializable. */
	public static Object getDeepClone(Object object) throws IOException, ClassNotFoundException {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output stream is closed before reading, so every byte has been flushed into the
		// buffer.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}
}
