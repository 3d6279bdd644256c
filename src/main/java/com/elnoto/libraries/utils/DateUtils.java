package com.elnoto.libraries.utils;

import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	public static Date getDate() {
		return new Date();
	}

	public static String getTimezoneID() {
		return TimeZone.getDefault().getID();
	}

	/** The current offset from UTC, daylight saving included. */
	public static long getTimezoneOffsetInMs() {
		// The offset is asked for the current instant, so it changes when daylight saving starts
		// or ends.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}
}
