package com.elnoto.libraries.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MathUtils {

	/** (after - before) per second over elapsedMs; null when no time passed. */
	public static Double changePerSecond(long before, long after, double elapsedMs) {
		if (elapsedMs <= 0) {
			return null;
		}
		// Example: 100 to 400 over 1500 ms gives 200.0 per second; a fall gives a negative rate.
		return (after - before) / (elapsedMs / 1000.0);
	}

	/** The mean of each key over the maps, skipping null values. */
	public static HashMap<String, Double> averageOfAttributes(Collection<HashMap<String, Double>> maps) {
		HashMap<String, Double> sums = new HashMap<>();
		HashMap<String, Integer> counts = new HashMap<>();
		for (HashMap<String, Double> map : maps) {
			if (map == null) {
				continue;
			}
			for (Map.Entry<String, Double> e : map.entrySet()) {
				if (e.getValue() != null) {
					sums.merge(e.getKey(), e.getValue(), Double::sum);
					// Counted per key, since a key may be missing or null in some maps.
					counts.merge(e.getKey(), 1, Integer::sum);
				}
			}
		}
		HashMap<String, Double> result = new HashMap<>();
		for (Map.Entry<String, Double> e : sums.entrySet()) {
			// Keys that only ever had null values never enter sums, so they are absent from the
			// result.
			result.put(e.getKey(), e.getValue() / counts.get(e.getKey()));
		}
		return result;
	}
}
