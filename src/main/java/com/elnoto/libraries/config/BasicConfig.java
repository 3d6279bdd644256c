package com.elnoto.libraries.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.UUID;

import org.apache.catalina.util.ServerInfo;
import org.apache.commons.lang3.StringUtils;

/**
 * Static settings of the agent, read once from conf/ra.properties (or the file named by the system
 * property ra.config). Relative folders are resolved against the working directory.
 */
public class BasicConfig {
	public static final String CONFIG_PROPERTY = "ra.config";
	public static final String DEFAULT_CONFIG = "conf/ra.properties";

	private static Properties props;
	private static String propsFile;

	/** The settings, read again whenever ra.config names another file. */
	private static synchronized Properties props() {
		// Read on every call, so setting ra.config at run time switches the file on the next
		// access.
		String name = System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG);
		if (props == null || !name.equals(propsFile)) {
			Properties p = new Properties();
			File file = new File(name);
			// A missing or unreadable file leaves empty settings, so every value falls to its
			// default; this is cached until ra.config changes.
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				System.err.println("Settings file " + file.getAbsolutePath() + " could not be read: " + e);
			}
			props = p;
			propsFile = name;
		}
		return props;
	}

	/** A system property of the same name wins over the file. */
	private static String get(String key, String def) {
		// A blank system property still hides the file's value: "-Dhttp.port= " gives 8080, not
		// the port in the file.
		String value = System.getProperty(key, props().getProperty(key));
		return StringUtils.isBlank(value) ? def : value.trim();
	}

	private static long getLong(String key, long def) {
		try {
			// An unparsable value falls to the default: "60s" gives 60.
			return Long.parseLong(get(key, Long.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String path(String key, String def) {
		// Relative values resolve against the working directory: "logs" started in /opt/ra gives
		// /opt/ra/logs.
		return new File(get(key, def)).getAbsolutePath();
	}

	public static int getHttpPort() {
		return (int) getLong("http.port", 8080);
	}

	/** H2 database file, without the .mv.db suffix. */
	public static String getDatabaseFile() {
		return path("db.file", "data/ra");
	}

	public static String logDirName() {
		return path("log.dir", "logs");
	}

	public static String getCALogDir() {
		return path("ca.log.dir", "../ca/logs");
	}

	/** File holding the version of the installed CA (absent when no CA is installed). */
	public static String getCAVersionFile() {
		return path("ca.version.file", "../ca/version.txt");
	}

	/** Folder of the vendor programs (SonyDriver.exe, MegaCli.exe, smartctl.exe, ...). */
	public static String getResourcePath() {
		return path("resource.path", "stubs");
	}

	public static String getFirmwareUploadDir() {
		return path("firmware.upload.dir", "data/firmware");
	}

	public static long getFirmwareRunnerIntervalSeconds() {
		return getLong("firmware.runner.interval.seconds", 60);
	}

	public static long getCollectionIntervalSeconds() {
		return getLong("collection.interval.seconds", 3600);
	}

	public static long getHistogramIntervalSeconds() {
		return getLong("histogram.interval.seconds", 86400);
	}

	/** Short name of this host (no domain), never null. */
	public static String getHostName() {
		String name = get("host.name", null);
		if (name == null) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				// COMPUTERNAME is set on Windows; otherwise HOSTNAME is tried, and neither gives
				// null.
				name = System.getenv(System.getenv("COMPUTERNAME") != null ? "COMPUTERNAME" : "HOSTNAME");
			}
		}
		if (name == null) {
			return "localhost";
		}
		int dot = name.indexOf('.');
		return dot > 0 && !Character.isDigit(name.charAt(0)) ? name.substring(0, dot) : name;
	}

	/** Version of the embedded Tomcat, e.g. "9.0.98.0". */
	public static String getTomcatVersion() {
		return ServerInfo.getServerNumber();
	}

	/** Serial of this host for the v1 records: the setting, else the host name. */
	public static String getHostV1SerialNumber() {
		// The default is the host name as computed on each call.
		return get("host.v1.serial", getHostName());
	}

	/** Identifier of this host for the v2 records: the setting, else a UUID derived from the host name. */
	public static String getHostV2SerialNumber() {
		// nameUUIDFromBytes is MD5-based, so the same host name always gives the same UUID;
		// getBytes uses the platform charset, which can change it for non-ASCII names.
		return get("host.v2.serial", UUID.nameUUIDFromBytes(getHostName().getBytes()).toString());
	}
}
