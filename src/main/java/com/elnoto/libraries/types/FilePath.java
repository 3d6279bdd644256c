package com.elnoto.libraries.types;

public class FilePath {

	/** "\\server\share\" → "server\share": the share path without its leading and trailing slashes. */
	public static String getShareWithoutSlash(String uncPath) {
		if (uncPath == null) {
			return null;
		}
		// Both slash kinds are stripped, so "//server/share/" gives "server/share".
		return uncPath.trim().replaceAll("^[\\\\/]+", "").replaceAll("[\\\\/]+$", "");
	}
}
