/*
 * Runs one parameterized query against the NiceVision management database to list the cameras that
 * one recorder records, and returns them as pretty-printed JSON. The connection is passed in at
 * construction and kept for the life of the instance. The query joins the device, IP, server,
 * vendor and model tables.
 */
package com.elnoto.v2.discovery.vms.nicevision;

import com.elnoto.v2.libraries.utils.GsonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers recorders' questions from the NiceVision management database (VISION_DB), over a
 * connection that {@link NiceVisionSqlFactory} found.
 */
public class NiceVisionManager {

	/**
	 * The left joins keep a camera even when its vendor or model rows are missing, leaving those
	 * columns null. The where clause drops devices with no IP row. The stored server IP is trimmed
	 * in SQL so that padded values still match. "distinct" collapses duplicate rows that the joins
	 * produce.
	 */
	private static final String CAMERAS_OF_RECORDER = "select distinct "
			+ "deviceInfo.DeviceID as cameraID, "
			+ "deviceInfo.DeviceName as cameraName, "
			+ "deviceIPInfo.IPAddress as ipAddress, "
			+ "deviceIPInfo.MACAddress as macAddress, "
			+ "deviceIPInfo.DeviceFW as firmwareVersion, "
			+ "vendorInfo.VendorName as manufacturer, "
			+ "modelInfo.ModelName as model, "
			+ "serverInfo.IPAddress as serverIPAddress, "
			+ "serverInfo.ServerName as serverName, "
			+ "serverInfo.Version as serverVMSVersion "
			+ "from VISION_DB.dbo.T_DEVICE_INFO as deviceInfo "
			+ "left join VISION_DB.dbo.T_DEVICE_IP_INFO as deviceIPInfo on deviceIPInfo.DeviceID = deviceInfo.DeviceID "
			+ "left join VISION_DB.dbo.T_SERVER_INFO as serverInfo on serverInfo.ServerID = deviceInfo.ServerID "
			+ "left join VISION_DB.dbo.T_DEVICE_TYPES_IP as deviceTypesIP on deviceTypesIP.DeviceTypeID = deviceInfo.DeviceTypeID "
			+ "left join VISION_DB.dbo.T_VENDOR_INFO as vendorInfo on vendorInfo.VendorID = deviceTypesIP.VendorID "
			+ "left join VISION_DB.dbo.T_MODEL_INFO as modelInfo on modelInfo.VendorID = deviceTypesIP.VendorID and modelInfo.ModelID = deviceTypesIP.ModelID "
			+ "where deviceIPInfo.IPAddress is not null and ltrim(rtrim(serverInfo.IPAddress)) = ?";

	private final Connection connection;

	NiceVisionManager(Connection connection) {
		this.connection = connection;
	}

	Connection getConnection() {
		return connection;
	}

	/**
	 * @return the cameras that the recorder at {@code hostIP} records, as a JSON array of objects
	 *         keyed by the column labels above (values trimmed)
	 */
	public String getCamerasString(String hostIP) throws SQLException {
		List<Map<String, String>> cameras = new ArrayList<>();
		try (PreparedStatement st = connection.prepareStatement(CAMERAS_OF_RECORDER)) {
			st.setString(1, hostIP.trim());
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, String> camera = new LinkedHashMap<>();
					// JDBC columns count from 1. The key is the label, so it is the SQL alias such
					// as cameraID, not the table's column name. Null values stay null.
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						String value = rs.getString(i);
						camera.put(meta.getColumnLabel(i), value == null ? null : value.trim());
					}
					cameras.add(camera);
				}
			}
		}
		// With no matching rows the result is "[]".
		return GsonUtils.getPrettyBasicGson().toJson(cameras);
	}
}
