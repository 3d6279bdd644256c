package com.elnoto.v2.libraries.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson setups of the project. All of them write NaN and infinite numbers instead of failing on
 * them, so one odd reading cannot stop a record from being written.
 */
public class GsonUtils {
	/**
	 * Gson instances are thread-safe, so one instance of each setup is shared.
	 */
	private static final Gson BASIC = new GsonBuilder().serializeSpecialFloatingPointValues().create();
	private static final Gson PRETTY = new GsonBuilder().serializeSpecialFloatingPointValues().setPrettyPrinting()
			.create();
	/**
	 * Z writes the offset without a colon, e.g. +0200. The pattern applies only to java.util.Date
	 * fields.
	 */
	private static final Gson VNNFORMAT = new GsonBuilder().serializeSpecialFloatingPointValues()
			.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

	public static Gson getBasicGson() {
		return BASIC;
	}

	public static Gson getPrettyBasicGson() {
		return PRETTY;
	}

	/** The format of the RA record: dates as ISO 8601 with offset. */
	public static Gson getVnnformatGson() {
		return VNNFORMAT;
	}
}
