package com.elnoto.v2.discovery.raid.windows;

import com.elnoto.platform.application.installed.InstallStrategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install checks that decide which parsers become beans, with the resource path set to a folder of the test's own.
 */
public class RaidInstallChecksTest {
	private static final Map<String, String> NONE = Collections.emptyMap();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String resourcePath = System.getProperty("resource.path");

	@After
	public void restoreResourcePath() {
		if (resourcePath == null) {
			System.clearProperty("resource.path");
		} else {
			System.setProperty("resource.path", resourcePath);
		}
	}

	/** No tool present: every check says no, and a parser run anyway finds no volume. */
	@Test
	public void missingTools() throws Exception {
		// An empty folder as resource path, so no tool is found.
		System.setProperty("resource.path", tmp.getRoot().getPath());
		InstallStrategy[] checks = { new MegacliParser.MegacliInstallStrategy(), new PerccliParser.PerccliInstallStrategy(),
				new HpacucliParser.HpacliInstallStrategy(), new LsiutilParser.LsiInstallStrategy(),
				new RaidCfgParser.CfgInstallStrategy(), new RstcliParser.RstcliInstallStrategy() };
		for (InstallStrategy check : checks) {
			assertFalse(check.getClass().getSimpleName(), check.isInstalled(null, NONE));
		}
		MegacliParser parser = new MegacliParser();
		// The parser is made with new, so its log is filled here before parseData runs.
		Field log = RaidParser.class.getDeclaredField("log");
		log.setAccessible(true);
		log.set(parser, Logger.getLogger(RaidParser.class));
		assertEquals(0, parser.parseData().size());
	}

	/**
	 * The tools present but with a layout of the test's own: a tool without a controller says no, and RAIDCFG with a
	 * single volume (its headers count from 1) says yes.
	 */
	@Test
	public void answersOfTheTools() throws Exception {
		File dir = tmp.getRoot();
		for (String name : new String[] { "RaidToolStandIn.java", "MegaCli.exe", "LSIUtil.exe", "RAIDCFG32.exe" }) {
			// COPY_ATTRIBUTES keeps the files' attributes, such as the permission to execute.
			Files.copy(new File("stubs", name).toPath(), new File(dir, name).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		// Only RAIDCFG32 lines, one controller, array and volume, all with id 0. The other tools
		// find no controller of their own.
		Files.write(new File(dir, "raid-layout.txt").toPath(), ("RAIDCFG32 controller id=0 model=ICH\n"
				+ "RAIDCFG32 array ctrl=0 id=0 raid=0\n"
				+ "RAIDCFG32 volume ctrl=0 array=0 id=0 name=V size=\"10 GB\" state=Normal\n").getBytes(StandardCharsets.UTF_8));
		// Set after the copies so the checks see the full folder.
		System.setProperty("resource.path", dir.getPath());
		assertFalse(new MegacliParser.MegacliInstallStrategy().isInstalled(null, NONE));
		assertFalse(new LsiutilParser.LsiInstallStrategy().isInstalled(null, NONE));
		assertTrue(new RaidCfgParser.CfgInstallStrategy().isInstalled(null, NONE));
	}
}
