/*
 * Tests retention histograms built by two VMS readers. The first reader scans recorder folders
 * created in a temporary folder and counts, per camera stream, the recordings whose folder name
 * carries the stream's match field. It also checks that taking the histograms empties them. The
 * second reader gets a camera with no address, with a plain config service put into its field, and
 * must still produce a histogram.
 */
package com.elnoto.v2.discovery.managment;

import com.elnoto.config.RAConfigService;
import com.elnoto.threading.FirmwareUpgradeRunnerTest;
import com.elnoto.v2.discovery.vms.GeoVisionInfo;
import com.elnoto.v2.discovery.vms.PelcoDigitalSentry;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VmsClassTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A camera as GeoVisionInfo reads it: location "Camera" + field. */
	private void camera(Map<InetAddress, Camera> cams, String ip, String field, String recorderPath) throws Exception {
		Camera cam = new Camera(InetAddress.getByName(ip));
		// The field text is also the stream number, so "01" becomes stream 1.
		Stream stream = cam.getOrAddStream(new Stream(Integer.valueOf(field), "GeoVision", 1));
		stream.setRetentionMatchFields("GeoVision", Set.of(field));
		stream.setRecorderPaths(Set.of(recorderPath));
		cams.put(cam.getIpAddr(), cam);
	}

	@Test
	public void histogramCountsEachRecordingOnceForTheStreamItsFolderNames() throws Exception {
		String rec = tmp.getRoot() + File.separator + "rec";
		Map<InetAddress, Camera> cams = new LinkedHashMap<>();
		camera(cams, "192.168.1.101", "01", rec);
		// This camera's recorder path lies inside the first camera's path, so the Cam12 folder is
		// reachable from both.
		camera(cams, "192.168.1.112", "12", rec + File.separator + "Cam12");
		// Extension case does not matter, so a.avi and b.AVI count for Cam01 and d.mp4 does not;
		// Cam3 matches no camera.
		for (String file : new String[] { "Cam01/20240101/a.avi", "Cam01/20240101/b.AVI", "Cam12/c.Avi", "Cam01/d.mp4",
				"Cam3/e.avi" }) {
			// Each file holds five bytes, so the two Cam01 recordings add up to 10.
			FileUtils.writeStringToFile(new File(rec, file), "12345", StandardCharsets.UTF_8);
		}
		GeoVisionInfo geo = new GeoVisionInfo();

		geo.calculateRetentionHistogramsPerCamera(cams);

		Map<String, Map<String, Object>> byStream = new HashMap<>();
		for (Map<String, Object> histogram : geo.takeRetentionHistograms()) {
			byStream.put((String) histogram.get("cameraIp"), histogram);
		}
		assertEquals("Camera01 records in Cam01 (the regex drops a zero: fields compare as numbers)", 2L, byStream.get("192.168.1.101").get("files"));
		assertEquals(10L, byStream.get("192.168.1.101").get("bytes"));
		assertEquals("a recorder path inside another is scanned once", 1L, byStream.get("192.168.1.112").get("files"));
		assertEquals("taken histograms are gone", 0, geo.takeRetentionHistograms().size());
	}

	@Test
	public void aPelcoCameraWithoutAddressDoesNotStopTheHistogramRun() throws Exception {
		Map<InetAddress, Camera> cams = new HashMap<>();
		// The camera has no address and is stored under a null key, which HashMap allows.
		Camera noAddress = new Camera(null);
		noAddress.getOrAddStream(new Stream(1, "PelcoDigitalSentry", 1)).setRetentionMatchFields("PelcoDigitalSentry", Set.of("0000001A"));
		cams.put(null, noAddress);
		PelcoDigitalSentry pelco = new PelcoDigitalSentry();
		// Puts a plain config service into the reader's field before the run.
		FirmwareUpgradeRunnerTest.set(pelco, "configService", new RAConfigService());

		pelco.calculateRetentionHistogramsPerCamera(cams);

		assertEquals("no database here, so the run goes on to the files", 1, pelco.takeRetentionHistograms().size());
	}
}
