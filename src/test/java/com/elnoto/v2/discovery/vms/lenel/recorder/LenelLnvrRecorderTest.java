/*
 * Drives the recorder reader from an XML configuration written to a temporary folder. Channels
 * become streams on cameras keyed by their video source address, and recordings under the storage
 * folder are counted into per-stream histograms. The reader takes its XML path from a private
 * static field, so recorder() writes the file and sets that field by reflection, and forgetXml
 * clears it after each test so one test's path cannot leak into the next. The first test also
 * checks that a camera already in the passed map is extended and that a repeated read adds no
 * duplicate streams.
 */
package com.elnoto.v2.discovery.vms.lenel.recorder;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LenelLnvrRecorderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one Channel element. Two calls with the same address give two channels on one camera,
	 * and paused=1 makes the reader report the stream as not enabled. The test expects an fps of
	 * 25.0 from this Framerate of 40, so the value is not copied as is.
	 */
	private static String channel(int id, String address, int input, int paused) {
		return "<Channel ID=\"" + id + "\"><Name>Ch" + id + "</Name><Paused>" + paused + "</Paused><VideoSource>"
				+ "<Address>" + address + "</Address><Port>80</Port><SourceType>Axis P3346</SourceType>"
				+ "<Framerate>40</Framerate><InputNum>" + input + "</InputNum>"
				+ "<Resolution><Width>1920</Width><Height>1080</Height></Resolution></VideoSource></Channel>";
	}

	/** A recorder whose LNR.xml is the given text (the registry that names its folder is Windows only). */
	private LenelLnvrRecorder recorder(String xml) throws Exception {
		// newFile throws if LNR.xml already exists, so recorder() can be called only once per
		// test.
		File file = tmp.newFile("LNR.xml");
		FileUtils.writeStringToFile(file, xml, StandardCharsets.UTF_8);
		setXmlFileLocation(file.getAbsolutePath());
		return new LenelLnvrRecorder();
	}

	private static void setXmlFileLocation(String path) throws Exception {
		Field field = LenelLnvrRecorder.class.getDeclaredField("xmlFileLocation");
		field.setAccessible(true);
		// The target is null because the field is static.
		field.set(null, path);
	}

	@After
	public void forgetXml() throws Exception {
		setXmlFileLocation(null);
	}

	private File recording(String path, int daysOld) throws Exception {
		File file = new File(tmp.getRoot(), path);
		FileUtils.writeStringToFile(file, "video", StandardCharsets.UTF_8);
		// Backdates the file by whole days plus one minute, so a file meant to be 3 days old is
		// about 3 days and 60 seconds old and sits inside that day's age.
		file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld) - 60_000);
		return file;
	}

	@Test
	public void readsChannelsIntoCamerasAndStreamsAndCountsRecordingsPerChannel() throws Exception {
		LenelLnvrRecorder lenel = recorder("<LNR><Channels>" + channel(1, "192.168.1.50", 1, 0)
				+ channel(2, "192.168.1.50", 2, 0) + channel(3, "192.168.1.51", 1, 1) + "</Channels>"
				+ "<Recorder><Settings><Storage><Folder>LnrData</Folder><AutoDeleteDuration>720</AutoDeleteDuration>"
				+ "<LocationGroup><Loc>" + tmp.getRoot() + "</Loc></LocationGroup></Storage></Settings></Recorder></LNR>");
		InetAddress ip50 = InetAddress.getByName("192.168.1.50");
		Camera known = new Camera(ip50);
		// The known camera already holds one stream under another source name, so the reader has
		// to add its streams beside it.
		known.getOrAddStream(new Stream(1, "GeoVision", 1));
		Map<InetAddress, Camera> cams = new LinkedHashMap<>();
		cams.put(ip50, known);

		lenel.getDeviceDataFromDms(cams);
		// Reading twice checks the merge by count: 3 streams, not 5.
		lenel.getDeviceDataFromDms(cams);

		assertEquals(2, cams.size());
		assertSame("a camera already known is completed, not replaced", known, cams.get(ip50));
		assertEquals("two channels of one camera are two streams, beside the other VMS's; a second read adds none", 3,
				known.getStreams().size());
		// The manufacturer is the first word of SourceType.
		assertEquals("Axis", known.getManufacturer());
		assertEquals("[80]", GsonUtils.getBasicGson().toJsonTree(known).getAsJsonObject().get("configuredPorts").toString());
		Stream paused = cams.get(InetAddress.getByName("192.168.1.51")).getStreams().iterator().next();
		JsonObject pausedJson = GsonUtils.getBasicGson().toJsonTree(paused).getAsJsonObject();
		// Channel 3 is paused, so enabledInVms is false. AutoDeleteDuration 720 gives a
		// retentionDayGoal of 30 (720 / 24).
		assertEquals(false, pausedJson.get("enabledInVms").getAsBoolean());
		assertEquals(25.0, pausedJson.get("fps").getAsDouble(), 0.001);
		assertEquals(30, pausedJson.get("retentionDayGoal").getAsLong());
		assertEquals(Integer.valueOf(3), paused.getStreamNumber());
		// The recorder path is Loc, then Folder, then the channel ID: <tmp>/LnrData/3.
		assertEquals(Set.of(tmp.getRoot() + File.separator + "LnrData" + File.separator + "3"), paused.getRecorderPaths());

		// Channel 1 gets a 3-day-old file, a current file with an upper-case extension, a .txt
		// file, and a .lnr lying directly in the channel folder. Only the first two count. Channel
		// 2 gets one 1-day-old file, and channel 3 gets none.
		recording("LnrData/1/20240101/000001.lnr", 3);
		recording("LnrData/1/20240104/000002.LNR", 0);
		recording("LnrData/1/20240104/notes.txt", 0);
		recording("LnrData/1/000004.lnr", 0);
		recording("LnrData/2/20240104/000003.lnr", 1);
		lenel.calculateRetentionHistogramsPerCamera(cams);
		Map<String, Map<String, Object>> byStream = new HashMap<>();
		// Histograms are indexed by their "stream" value, so the check does not depend on their
		// order.
		for (Map<String, Object> histogram : lenel.takeRetentionHistograms()) {
			byStream.put((String) histogram.get("stream"), histogram);
		}
		// Each key ends in the input number and then the channel ID. For example, channel 3 on
		// input 1 gives ...:1:3, and channel 2 on input 2 gives ...:2:2.
		assertEquals(new TreeSet<>(List.of("Lenel:1:1", "Lenel:2:2", "Lenel:1:3")), new TreeSet<>(byStream.keySet()));
		Map<String, Object> ch1 = byStream.get("Lenel:1:1");
		assertEquals("only .lnr files two folders below the channel's", 2L, ch1.get("files"));
		// Ages are counted in whole days: the current upper-case file is at age 0 and the
		// backdated one at age 3.
		assertEquals(new TreeMap<>(Map.of(0L, 1L, 3L, 1L)), ch1.get("filesPerDayAge"));
		assertEquals(3L, ch1.get("oldestRecordingDays"));
		assertEquals(1L, byStream.get("Lenel:2:2").get("files"));
		// A stream with no recordings still gets a histogram, with 0 files.
		assertEquals(0L, byStream.get("Lenel:1:3").get("files"));
	}

	@Test
	public void aChannelWithoutVideoSourceOrResolutionLosesNoOtherChannel() throws Exception {
		// Channel 1 has no VideoSource. replaceAll strips channel 2's Resolution element, which
		// appears only once in its string, so the greedy pattern removes only that element.
		LenelLnvrRecorder lenel = recorder("<LNR><Channels><Channel ID=\"1\"><Name>Ch1</Name></Channel>"
				+ channel(2, "192.168.1.52", 1, 0).replaceAll("<Resolution>.*</Resolution>", "") + channel(3, "192.168.1.53", 1, 0)
				+ "</Channels><Recorder><Settings><Storage><Folder>LnrData</Folder><LocationGroup><Loc>" + tmp.getRoot()
				+ "</Loc></LocationGroup></Storage></Settings></Recorder></LNR>");

		Map<InetAddress, Camera> cams = lenel.getDeviceDataFromDms(new HashMap<>());

		// Channel 1 has no address and gives no camera, while channels 2 and 3 are still read.
		assertEquals(Set.of(InetAddress.getByName("192.168.1.52"), InetAddress.getByName("192.168.1.53")), cams.keySet());
		JsonObject noResolution = GsonUtils.getBasicGson().toJsonTree(cams.get(InetAddress.getByName("192.168.1.52")).getStreams().iterator().next()).getAsJsonObject();
		// The stream's JSON has no resolution member at all, not a JSON null.
		assertNull(noResolution.get("resolution"));
	}
}
