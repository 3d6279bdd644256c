/*
 * Tests RAConfigService against the config table of the agent started by TestAgent: stored
 * baselines come back with their concrete types, the RA shell keeps only identity fields, and
 * server settings are read with parsing and masking. removeStoredValues deletes every key the
 * tests write after each test.
 */
package com.elnoto.config;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.platform.TestAgent;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.utils.GsonUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class RAConfigServiceTest {

	/** The agent's database is shared by all tests: leave no value behind. */
	@After
	public void removeStoredValues() throws Exception {
		TestAgent.bean(ConfigDao.class).deleteIds(Arrays.asList(RAConfigService.RECENT_RA_SEND,
				RAConfigService.RECENT_DEVICE_GRAB, RAConfigService.RECENT_DMS_GRAB,
				RAConfigService.CAMERA_FAST_ALERT_INTERVAL, RAConfigService.CUSTOM_AGENT_PARAMS,
				RAConfigService.VMS_PASSWORD));
	}

	@Test
	public void baselinesSurviveTheDatabaseWithTheirTypes() throws Exception {
		RAConfigService config = TestAgent.bean(RAConfigService.class);
		Collection<IPDevice> devices = new ArrayList<>();
		devices.add(new Camera(InetAddress.getByName("127.0.0.2")));
		// Stored as plain IPDevice values, so reading back a Camera shows the concrete type is
		// kept; a null DMS baseline reads back as null.
		config.storeRecentDeviceGrab(devices);
		config.storeRecentDmsGrab(null);

		IPDevice stored = config.getRecentDeviceGrab().iterator().next();
		assertTrue(stored instanceof Camera);
		assertEquals(InetAddress.getByName("127.0.0.2"), stored.getIpAddr());
		assertNull(config.getRecentDmsGrab());
	}

	@Test
	public void shellKeepsOnlyTheIdentityOfTheLastRecord() {
		RAConfigService config = TestAgent.bean(RAConfigService.class);
		RecordingAgentV2 ra = new RecordingAgentV2();
		ra.setIdentifier("host-1");
		ra.setOnline(true);
		ra.setVmsLogin("admin");
		// Components and vmsLogin are set so the test can show that the shell drops them.
		ra.addComponents(Collections.singleton(new Camera(null)));
		config.storeRecentRASend(ra);

		RecordingAgentV2 shell = config.getRecentRAShell();
		assertEquals("host-1", shell.getIdentifier());
		assertEquals(Boolean.TRUE, shell.getOnline());
		assertTrue(shell.getComponents() == null || shell.getComponents().isEmpty());
		// vmsLogin is absent from the shell's JSON, not merely empty.
		assertFalse(GsonUtils.getBasicGson().toJsonTree(shell).getAsJsonObject().has("vmsLogin"));
	}

	@Test
	public void serverSettingsAreReadFromTheConfigTable() throws Exception {
		RAConfigService config = TestAgent.bean(RAConfigService.class);
		ConfigDao dao = TestAgent.bean(ConfigDao.class);
		// A null value reads back as a null interval; "30" reads back as 30 seconds.
		dao.setValue(RAConfigService.CAMERA_FAST_ALERT_INTERVAL, null);
		assertNull(config.getCameraFastAlertIntervalInSeconds());
		dao.setValue(RAConfigService.CAMERA_FAST_ALERT_INTERVAL, "30");
		assertEquals(Long.valueOf(30), config.getCameraFastAlertIntervalInSeconds());

		dao.setValue(RAConfigService.CUSTOM_AGENT_PARAMS, "{\"logLines\":\"20\"}");
		assertEquals("20", config.getCustomAgentParamsAsMap().get("logLines"));
		// Text that is not JSON gives an empty map instead of an exception.
		dao.setValue(RAConfigService.CUSTOM_AGENT_PARAMS, "not json");
		assertTrue(config.getCustomAgentParamsAsMap().isEmpty());

		dao.setValue(RAConfigService.VMS_PASSWORD, "secret");
		assertEquals("secret", config.getVmsUnencryptedPass());
		// The stored password is returned as is, while the loggable form is masked with asterisks.
		assertEquals("********", config.getVmsLoggablePassword());
	}
}
