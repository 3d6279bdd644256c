package com.elnoto.config;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * What the agent learns or is told at run time, kept in the config table under the keys below:
 * the last RA record, the device and DMS baselines of the fast poll and the histograms as Java
 * serialized objects (so subclasses survive), the server's settings (custom agent parameters,
 * triggered events, fast alert interval, VMS login) as text or JSON. No method throws: a value
 * that cannot be read counts as absent.
 */
@ApplicationScoped
public class RAConfigService {
	public static final String RECENT_RA_SEND = "RECENT_RA_SEND";
	public static final String RECENT_DEVICE_GRAB = "RECENT_DEVICE_GRAB";
	public static final String RECENT_DMS_GRAB = "RECENT_DMS_GRAB";
	public static final String HISTOGRAM_DATA = "HISTOGRAM_DATA";
	/** JSON object of parameter name to value. */
	public static final String CUSTOM_AGENT_PARAMS = "CUSTOM_AGENT_PARAMS";
	/** JSON. */
	public static final String TRIGGERED_EVENTS = "TRIGGERED_EVENTS";
	/** Whole seconds; absent disables the camera fast poll. */
	public static final String CAMERA_FAST_ALERT_INTERVAL = "CAMERA_FAST_ALERT_INTERVAL_SECONDS";
	public static final String VMS_LOGIN = "VMS_LOGIN";
	public static final String VMS_PASSWORD = "VMS_PASSWORD";

	/** Fields of the last record that the shell keeps, besides its identifier. */
	private static final String[] SHELL_FIELDS = { "online" };

	private static Logger log = Logger.getLogger(RAConfigService.class);

	@Inject
	private ConfigDao configDao;

	public void storeRecentRASend(RecordingAgentV2 ra) {
		storeObject(RECENT_RA_SEND, ra);
	}

	/**
	 * The last stored record reduced to its identifier and online flag, to carry alerts; before the
	 * first record, an empty one for this host.
	 */
	public RecordingAgentV2 getRecentRAShell() {
		RecordingAgentV2 recent = readObject(RECENT_RA_SEND);
		if (recent != null) {
			// Only the identifier and the fields above are copied, never the whole stored record.
			return (RecordingAgentV2) Component.getDeepCopyWithOnlyIdentifier(recent, SHELL_FIELDS);
		}
		RecordingAgentV2 shell = new RecordingAgentV2();
		shell.setIdentifier(BasicConfig.getHostV2SerialNumber());
		shell.setOnline(true);
		return shell;
	}

	public Collection<IPDevice> getRecentDeviceGrab() {
		return readObject(RECENT_DEVICE_GRAB);
	}

	public void storeRecentDeviceGrab(Collection<IPDevice> devices) {
		// Copied into an ArrayList because a Collection need not be Serializable.
		storeObject(RECENT_DEVICE_GRAB, devices == null ? null : new ArrayList<>(devices));
	}

	public Collection<Dms> getRecentDmsGrab() {
		return readObject(RECENT_DMS_GRAB);
	}

	public void storeRecentDmsGrab(Collection<Dms> dmsCollection) {
		storeObject(RECENT_DMS_GRAB, dmsCollection == null ? null : new ArrayList<>(dmsCollection));
	}

	public Object getHistogramDataFromDB() {
		return readObject(HISTOGRAM_DATA);
	}

	public void storeHistogramData(Serializable histograms) {
		storeObject(HISTOGRAM_DATA, histograms);
	}

	/** Null when absent or not a whole number: the camera fast poll is then off. */
	public Long getCameraFastAlertIntervalInSeconds() {
		try {
			String value = read(CAMERA_FAST_ALERT_INTERVAL);
			// Trimmed, so " 30 " reads as 30, while "30s" gives null.
			return value == null ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			log.warn("Unreadable " + CAMERA_FAST_ALERT_INTERVAL + ": " + e.getMessage());
			return null;
		}
	}

	/** Never null. */
	public Map<String, Object> getCustomAgentParamsAsMap() {
		String json = read(CUSTOM_AGENT_PARAMS);
		try {
			// Gson reads JSON numbers into Object values as Double, so 5 arrives as 5.0. The JSON
			// text "null" yields a null map, which becomes an empty map.
			Map<String, Object> map = json == null ? null
					: GsonUtils.getBasicGson().fromJson(json, new TypeToken<HashMap<String, Object>>() {
					}.getType());
			return map == null ? new HashMap<>() : map;
		} catch (RuntimeException e) {
			log.warn("Unreadable " + CUSTOM_AGENT_PARAMS + ": " + e.getMessage());
			return new HashMap<>();
		}
	}

	public Object getTriggeredEvents() {
		String json = read(TRIGGERED_EVENTS);
		try {
			// Objects become maps, arrays become lists and numbers become Double.
			return json == null ? null : GsonUtils.getBasicGson().fromJson(json, Object.class);
		} catch (RuntimeException e) {
			log.warn("Unreadable " + TRIGGERED_EVENTS + ": " + e.getMessage());
			return null;
		}
	}

	public String getVmsLogin() {
		return read(VMS_LOGIN);
	}

	public String getVmsUnencryptedPass() {
		return read(VMS_PASSWORD);
	}

	/** A password is never written out: "NOT_SET" or a mask. */
	public String getVmsLoggablePassword() {
		return read(VMS_PASSWORD) == null ? "NOT_SET" : "********";
	}

	/** Scheme and port of the agents' HTTP API (the same on every recorder). */
	public String getScheme() {
		return "http";
	}

	public int getPort() {
		return BasicConfig.getHttpPort();
	}

	/** "C:" style drive of Windows itself; null off Windows. */
	public String getSystemDriveLetter() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		String drive = System.getenv("SystemDrive");
		// Upper-cased, so "c:" becomes "C:". Without the variable, "C:" is assumed.
		return drive == null ? "C:" : drive.toUpperCase();
	}

	/** The ProgramData folder of Windows. */
	public String getWindowsApplicationOrProgramDataFolder() {
		String folder = System.getenv("ProgramData");
		if (folder == null) {
			folder = System.getenv("ALLUSERSPROFILE");
		}
		return folder == null ? "C:\\ProgramData" : folder;
	}

	private String read(String key) {
		try {
			return configDao.getValueByKey(key);
		} catch (ConfigDao.ValueNotInDBException e) {
			return null;
		} catch (Exception e) {
			log.error("Could not read " + key, e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T readObject(String key) {
		String text = read(key);
		if (text == null) {
			return null;
		}
		// The value is Base64 of Java serialization. If a stored class changes incompatibly, the
		// old value cannot be read and counts as absent.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			// The cast is unchecked: a value of another type fails where the caller uses it, not
			// here.
			return (T) in.readObject();
		} catch (Exception e) {
			log.error("Could not read the object stored under " + key, e);
			return null;
		}
	}

	private void storeObject(String key, Serializable value) {
		try {
			String text = null;
			// A null value is stored as a null text, which keeps the row.
			if (value != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(value);
				}
				// Base64 because the config value is text.
				text = Base64.getEncoder().encodeToString(bytes.toByteArray());
			}
			configDao.setValue(key, text);
		} catch (Exception e) {
			log.error("Could not store " + key, e);
		}
	}
}
