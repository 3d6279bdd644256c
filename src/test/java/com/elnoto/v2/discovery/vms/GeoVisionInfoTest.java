/*
 * Checks that the device reader builds cameras keyed by IP address from four INI files and one
 * JSON file, each camera with one stream carrying its name, input, storage path, retention days,
 * resolution and codec. Each test writes every file at the path the reader opens, then calls
 * getDeviceDataFromDms with an empty map. Some results are inspected through their Gson tree
 * rather than through getters. removeFiles deletes the written files after each test.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class GeoVisionInfoTest {
	// GeoVisionInfo reads fixed Windows paths; off Windows each is a file of that literal name in the working folder.
	private static final String DIR = "C:\\ProgramData\\Geovision\\";
	/**
	 * Path and content pairs. The first channel's IP and MAC, the activated camera name, its
	 * storage index and the IO module's address share values across the files, so the expected
	 * camera is assembled from all five. The second channel's camera has its activation flag at 0.
	 */
	private static final String[][] FILES = {
			{ DIR + "IPMACMapping.ini", "[CH01]\nIP=192.168.1.101\nMAC=0013E2A1B2C3\nLocation=Camera1\n"
					+ "[CH02]\nIP=192.168.1.102\nMAC=0013E2A1B2C4\nLocation=Camera2\n" },
			{ DIR + "Common\\IPCameraSetting.ini", "[Cam1]\nbVActivate=1\nCameraName=Camera1\n"
					+ "[Cam2]\nbVActivate=0\nCameraName=Camera2\n" },
			{ DIR + "GvStorageMan.ini", "[Storage]\nGroup1-Path1=D:\\GV-VMS\\Record\\\nGroup1-KeepDay=30\n"
					+ "Group2-Path1=E:\\Rec\\\nGroup2-KeepDay=7\n[Camera1]\nStgIndex=1\n[Camera2]\nStgIndex=2\n" },
			{ DIR + "Common\\GeoRepair.ini", "[cam1]\nCOMPTYPE=2\nCX=1920\nCY=1080\nFOURCC=1129726279\n"
					+ "[cam2]\nCX=640\nCY=480\nFOURCC=1128613959\n" },
			{ DIR + "Common\\IOModules\\IOModules.conf", "{\"devices\":[{\"name\":\"GV-BX4700\",\"address\":"
					+ "\"192.168.1.101\",\"port\":\"8080\"},{\"name\":\"GV-X\",\"address\":\"192.168.1.102\",\"port\":\"80\"}]}" } };

	@After
	public void removeFiles() {
		// Nothing was written on Windows, so there is nothing to delete there.
		if (SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		for (String[] file : FILES) {
			// The boolean result is ignored, so a file that is already gone is not an error.
			new File(file[0]).delete();
		}
	}

	@Test
	public void readsOnlineCamerasFromIniAndJsonFiles() throws Exception {
		Assume.assumeFalse("would overwrite a real installation's files", SystemUtils.IS_OS_WINDOWS);
		for (String[] file : FILES) {
			FileUtils.writeStringToFile(new File(file[0]), file[1], StandardCharsets.UTF_8);
		}
		// With an empty map, no camera is known beforehand, so every returned camera comes from
		// the files.
		Map<InetAddress, Camera> cams = new GeoVisionInfo().getDeviceDataFromDms(new HashMap<>());

		assertEquals("Camera2 is not activated", Collections.singleton(InetAddress.getByName("192.168.1.101")), cams.keySet());
		Camera cam = cams.values().iterator().next();
		JsonObject camJson = GsonUtils.getBasicGson().toJsonTree(cam).getAsJsonObject();
		// The MAC comes from the mapping file. The model and port come from the IO module entry
		// whose address matches the camera's IP, and its port string "8080" is read as the number
		// 8080.
		assertEquals("0013E2A1B2C3", camJson.get("macAddr").getAsString());
		assertEquals("GV-BX4700", camJson.get("model").getAsString());
		assertEquals(8080, camJson.get("port").getAsInt());

		Stream stream = cam.getStreams().iterator().next();
		assertEquals(1, cam.getStreams().size());
		assertEquals("Camera1", stream.getName());
		assertEquals(Integer.valueOf(1), stream.getInputNumber());
		assertEquals(Collections.singleton("1"), stream.getRetentionMatchFields("GeoVision"));
		// StgIndex=1 for Camera1 selects storage group 1, so the path is Group1-Path1 and the
		// keep-day count is Group1-KeepDay=30, not group 2's 7.
		assertEquals(Collections.singleton("D:\\GV-VMS\\Record\\"), stream.getRecorderPaths());
		JsonObject streamJson = GsonUtils.getBasicGson().toJsonTree(stream).getAsJsonObject();
		assertEquals(30, streamJson.get("retentionDayGoal").getAsLong());
		// CX=1920 and CY=1080 are joined as width x height, giving "1920x1080".
		assertEquals("1920x1080", streamJson.get("resolution").getAsString());
		assertEquals("H264", streamJson.get("codec").getAsString());
		assertTrue(streamJson.get("fromVms").getAsBoolean());
	}

	@Test
	public void aCameraNamedBeforeItsFlagIsNotTakenAsActiveAndItsGroupKeepsEveryPath() throws Exception {
		Assume.assumeFalse("would overwrite a real installation's files", SystemUtils.IS_OS_WINDOWS);
		for (String[] file : FILES) {
			FileUtils.writeStringToFile(new File(file[0]), file[1], StandardCharsets.UTF_8);
		}
		// Overwrites three of the shared files: the first channel now names Camera130, [Cam2] has
		// CameraName before bVActivate, and storage group 1 has two paths.
		FileUtils.writeStringToFile(new File(DIR + "IPMACMapping.ini"), "[CH01]\nIP=192.168.1.130\nMAC=0013E2A1B2C3\nLocation=Camera130\n"
				+ "[CH02]\nIP=192.168.1.102\nMAC=0013E2A1B2C4\nLocation=Camera2\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(DIR + "Common\\IPCameraSetting.ini"), "[Cam1]\nbVActivate=1\nCameraName=Camera130\n"
				+ "[Cam2]\nCameraName=Camera2\nbVActivate=0\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(DIR + "GvStorageMan.ini"), "[Storage]\nGroup1-Path1=D:\\Rec\\\nGroup1-Path2=E:\\Rec\\\n"
				+ "[Camera130]\nStgIndex=1\n", StandardCharsets.UTF_8);

		Map<InetAddress, Camera> cams = new GeoVisionInfo().getDeviceDataFromDms(new HashMap<>());

		// Flags are paired with names by section, not by line order. If each name took the last
		// flag seen before it, Camera2 would take [Cam1]'s 1 and appear here.
		assertEquals("Camera2's own flag is 0", Collections.singleton(InetAddress.getByName("192.168.1.130")), cams.keySet());
		// Both Group1-Path entries become recorder paths, so a group's paths are not cut down to
		// the first one.
		assertEquals(Set.of("D:\\Rec\\", "E:\\Rec\\"), cams.values().iterator().next().getStreams().iterator().next().getRecorderPaths());
	}
}
