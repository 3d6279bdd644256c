/*
 * Tests the agent's collection pass end to end, then several private steps of RaDiscoveryClass one
 * at a time. The agent is started once, and the beans it hands out are used directly. The
 * reflective helpers at the bottom call private methods and read or replace fields, including
 * anonymous subclasses put in place of the camera, access-control, config and volume
 * collaborators. The static running flag and end time belong to RaDiscoveryClass, not to one test,
 * so they are reset before each test so that no earlier pass counts as recent.
 */
package com.elnoto.v2.discovery;

import com.elnoto.config.RAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.TestAgent;
import com.elnoto.v2.discovery.ipdevices.ACDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.windows.VolumeInfoWindows;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collection pass of the started agent, and the rules it rests on (private steps reached by
 * reflection on a bean of the agent, with some collaborators replaced).
 */
public class RaDiscoveryClassTest {
	private static RAConfigService config;

	@BeforeClass
	public static void startAgent() {
		// The agent must be up before any bean lookup; every test below takes its beans from it.
		TestAgent.ensureStarted();
		config = TestAgent.bean(RAConfigService.class);
	}

	@Before
	public void noRecentPass() throws Exception {
		// With no end time and the flag cleared, isRunning reads false, which the first assertion
		// of the run-state test depends on.
		setStatic("endTime", null);
		((AtomicBoolean) getStatic("running")).set(false);
	}

	@Test
	public void passStoresTheHostRecord() throws Exception {
		ConfigDao dao = TestAgent.bean(ConfigDao.class);
		// Clearing the stored record first means the non-null check below can only pass if this
		// pass wrote it.
		dao.setValue(RAConfigService.RECENT_RA_SEND, null);
		// This event is put in the tracker before the pass, and the events check at the end
		// expects the pass to carry it into the record.
		RockonTracker.addEvent(new Events("Seeded", "1", "info", "seeded before the pass"));
		RaDiscoveryClass rdc = TestAgent.bean(RaDiscoveryClass.class);
		// startCollection returns only after the pass ends, so the running flag is already false
		// when it returns.
		rdc.startCollection();
		// isRunning is true while the flag is set or until a minute after the end time; here only
		// that minute makes it true.
		assertTrue("within a minute of the pass", rdc.isRunning());
		assertFalse(((AtomicBoolean) getStatic("running")).get());

		String stored = dao.getValueByKey(RAConfigService.RECENT_RA_SEND);
		assertNotNull("the pass stored its record", stored);
		RecordingAgentV2 ra;
		// The stored value is Base64 text of a Java-serialized RecordingAgentV2; decoding it and
		// reading the object restores the record.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(stored)))) {
			ra = (RecordingAgentV2) in.readObject();
		}
		// The record goes through the Gson from getVnnformatGson, so the keys checked below are
		// the ones that Gson produces.
		JsonObject json = GsonUtils.getVnnformatGson().toJsonTree(ra).getAsJsonObject();
		assertEquals(BasicConfig.getHostName(), json.get("name").getAsString());
		assertEquals(BasicConfig.getHostV2SerialNumber(), json.get("identifier").getAsString());
		assertEquals("LINUX", json.get("serverType").getAsString());
		String arch = json.get("osArchitecture").getAsString();
		// The architecture is "64" or "32", and the OS name must end with a space and that same
		// value, for example "... 64".
		assertTrue(arch.equals("64") || arch.equals("32"));
		assertTrue(json.get("osName").getAsString().endsWith(" " + arch));
		assertTrue(json.get("systemInfo").getAsJsonObject().get("Uptime").getAsDouble() > 0);

		// Only the top-level components are listed; the list doubles as the failure message, so a
		// missing class shows what was found.
		List<String> classes = new ArrayList<>();
		for (JsonElement c : json.getAsJsonArray("components")) {
			classes.add(c.getAsJsonObject().get("classType").getAsString());
		}
		assertTrue(classes.toString(), classes.contains("CPU"));
		assertTrue(classes.toString(), classes.contains("Memory"));
		assertTrue(classes.toString(), classes.contains("NIC"));
		String text = json.toString();
		// Searching the whole JSON text finds the key at any depth, as long as some port of a
		// network card carries traffic data.
		assertTrue("network cards carry traffic", text.contains("\"trafficTotalDown\""));

		// States are name/value pairs; if a name appears twice, the map keeps the last value.
		Map<String, String> states = new HashMap<>();
		for (JsonElement s : json.getAsJsonArray("states")) {
			states.put(s.getAsJsonObject().get("name").getAsString(), s.getAsJsonObject().get("value").getAsString());
		}
		for (String name : new String[] { "Uptime", "Load", "RA Version", "RA JSON Size", "CurrEstab" }) {
			assertTrue(name + " in " + states.keySet(), states.containsKey(name));
		}
		assertTrue("the pass adds the tracker's events", json.get("events").toString().contains("seeded before the pass"));

		// The window closes a minute after the pass; the next pass then runs.
		setStatic("endTime", new Date(System.currentTimeMillis() - 61000));
		// An end time 61 s in the past with the flag false puts the window behind us, so isRunning
		// turns false.
		assertFalse(rdc.isRunning());
	}

	@Test
	public void runStateWindowAndAFailingPass() throws Exception {
		RaDiscoveryClass rdc = TestAgent.bean(RaDiscoveryClass.class);
		assertFalse("no pass yet", rdc.isRunning());
		((AtomicBoolean) getStatic("running")).set(true);
		assertTrue("a pass runs", rdc.isRunning());
		((AtomicBoolean) getStatic("running")).set(false);
		// 59 s after the end is still inside the one-minute window and 61 s is outside it, so the
		// cut-off lies between the two.
		setStatic("endTime", new Date(System.currentTimeMillis() - 59000));
		assertTrue(rdc.isRunning());
		setStatic("endTime", new Date(System.currentTimeMillis() - 61000));
		assertFalse(rdc.isRunning());

		set(rdc, "raInit", null);
		try {
			// With raInit null, the pass fails on its first step; call does not wrap this, so the
			// NullPointerException reaches the test as thrown.
			rdc.startCollection();
			fail("the first step fails");
		} catch (NullPointerException e) {
			// expected
		}
		// The end time is set and the flag cleared even when the pass throws, so a failed pass
		// opens the same one-minute window.
		assertTrue("a failed pass still ends", rdc.isRunning());
		assertFalse(((AtomicBoolean) getStatic("running")).get());
	}

	@Test
	public void componentsWithoutIdentifierAreReported() throws Exception {
		// The result is thrown away; the call only empties the tracker, so the second getEvents
		// below returns just this check's events.
		RockonTracker.getEvents();
		// Tree: parent has a name and no identifier, child has an identifier and no name,
		// grandChild has a name and an empty identifier.
		Component parent = new Component();
		parent.setName("parent");
		Component child = new Component();
		child.setIdentifier("child");
		Component grandChild = new Component();
		grandChild.setName("grandChild");
		grandChild.setIdentifier("");
		child.addComponent(grandChild);
		parent.addComponent(child);
		// The walk reports parent and grandChild in depth order, skips child, and treats an empty
		// identifier as missing; each message names the component and its simple class name.
		call(TestAgent.bean(RaDiscoveryClass.class), "recursivelyCheckComponentsForIdentifier",
				new java.util.LinkedHashSet<>(Collections.singleton(parent)));
		List<String> reported = new ArrayList<>();
		for (Events e : RockonTracker.getEvents()) {
			reported.add(e.getEventDesc());
		}
		assertEquals(Arrays.asList("Missing identifier for component 'parent' of type 'Component'",
				"Missing identifier for component 'grandChild' of type 'Component'"), reported);
	}

	@Test
	public void undetectedProcessesAreTabledAndNewOnesRaiseEvents() throws Exception {
		RaDiscoveryClass rdc = TestAgent.bean(RaDiscoveryClass.class);
		set(rdc, "cameraInfo", new CameraInfo() {
			@Override
			public Map<InetAddress, Camera> getDeviceInfo(List<VmsClass> vmsList) {
				return new HashMap<>();
			}

			@Override
			public List<String> getStaticUndetectedProcList() {
				// Indexes give the debug keys: "" becomes CAMsecProcName0, svchost.exe
				// CAMsecProcName1, NewVms.exe CAMsecProcName2.
				return Arrays.asList("", "svchost.exe", "NewVms.exe");
			}
		});
		set(rdc, "acDeviceInfo", new ACDeviceInfo() {
			@Override
			public List<String> getStaticUndetectedProcList() {
				return Arrays.asList("sqlservr.exe", "DoorSrv.exe");
			}
		});
		// construct gives the bean a fresh record before the general step fills it, so values from
		// earlier tests are not seen.
		RecordingAgentV2 ra = generalData(rdc);
		@SuppressWarnings("unchecked")
		Map<String, Object> debug = (Map<String, Object>) get(ra, "debug");
		// Names the step accepts get the "OK-" prefix on their key; any other name keeps the plain
		// key and raises a "New ..." event.
		assertEquals("", debug.get("OK-CAMsecProcName0"));
		assertEquals("svchost.exe", debug.get("OK-CAMsecProcName1"));
		assertEquals("NewVms.exe", debug.get("CAMsecProcName2"));
		assertEquals("sqlservr.exe", debug.get("OK-ACMSsecProcName0"));
		assertEquals("DoorSrv.exe", debug.get("ACMSsecProcName1"));
		List<String> critical = new ArrayList<>();
		for (Events e : ra.getEvents()) {
			if (e.getEventDesc().startsWith("New ")) {
				critical.add(e.getEventDesc());
			}
		}
		// VMS processes are checked before access-control ones; the VMS event quotes the process
		// name and the ACMS event does not.
		assertEquals(Arrays.asList("New VMS Proc Detected 'NewVms.exe'", "New ACMS Proc Detected"), critical);
	}

	@Test
	public void vmsLoginFallsBackToNotSet() throws Exception {
		RaDiscoveryClass rdc = TestAgent.bean(RaDiscoveryClass.class);
		set(rdc, "configService", new RAConfigService() {
			@Override
			public String getVmsLogin() {
				return null;
			}

			@Override
			public String getVmsLoggablePassword() {
				return "********";
			}

			@Override
			public Map<String, Object> getCustomAgentParamsAsMap() {
				return new HashMap<>();
			}
		});
		RecordingAgentV2 ra = generalData(rdc);
		// A null login is stored as NOT_SET, while the loggable password is still read and stored
		// as returned.
		assertEquals("NOT_SET", get(ra, "vmsLogin"));
		assertEquals("********", get(ra, "vmsPass"));

		set(rdc, "configService", new RAConfigService() {
			@Override
			public String getVmsLogin() {
				// When reading the login throws, both login and password come out as NOT_SET, even
				// though this subclass does not override the password getter.
				throw new IllegalStateException("unreadable");
			}

			@Override
			public Map<String, Object> getCustomAgentParamsAsMap() {
				return new HashMap<>();
			}
		});
		ra = generalData(rdc);
		assertEquals("NOT_SET", get(ra, "vmsLogin"));
		assertEquals("NOT_SET", get(ra, "vmsPass"));
	}

	@Test
	public void throughputTotalsSumThePartitions() throws Exception {
		RaDiscoveryClass rdc = TestAgent.bean(RaDiscoveryClass.class);
		// Totals worked through: write 100.0 + 50.5 = 150.5, read 1.0 + 2.0 = 3.0, stored as text
		// in Double's format.
		Partition p1 = new Partition();
		p1.setThroughputWrite(100.0);
		p1.setThroughputRead(1.0);
		Partition p2 = new Partition();
		p2.setThroughputWrite(50.5);
		p2.setThroughputRead(2.0);
		set(rdc, "volumeInfo", new VolumeInfoWindows() {
			@Override
			public Collection<Partition> getPartitionIops() {
				return Arrays.asList(p1, p2);
			}

			@Override
			public Collection<Volume> getVolumeIops() {
				// An empty volume list leaves the partitions as the only input to the totals.
				return new ArrayList<>();
			}
		});
		// The bean's current record is used as is, with no construct call, because discoverData
		// takes the record as its argument.
		RecordingAgentV2 ra = (RecordingAgentV2) get(rdc, "remoteInformation");
		call(rdc, "discoverData", ra);
		Map<String, String> states = new HashMap<>();
		for (JsonElement s : GsonUtils.getBasicGson().toJsonTree(ra.getStates()).getAsJsonArray()) {
			states.put(s.getAsJsonObject().get("name").getAsString(), s.getAsJsonObject().get("value").getAsString());
		}
		assertEquals("150.5", states.get("Total Write Throughput"));
		assertEquals("3.0", states.get("Total Read Throughput"));
	}

	/** Runs the general step of the pass on the bean's fresh record and returns that record. */
	private static RecordingAgentV2 generalData(RaDiscoveryClass rdc) throws Exception {
		// The steps run in this order: construct makes the new record, then discoverAllGeneralData
		// fills it.
		call(rdc, "construct");
		call(rdc, "discoverAllGeneralData");
		return (RecordingAgentV2) get(rdc, "remoteInformation");
	}

	/**
	 * Only RaDiscoveryClass's own declared methods are searched, matched by name and argument
	 * count, and the first match is used; the target's cause is rethrown so tests see the step's
	 * own exception.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : RaDiscoveryClass.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Walks from the given class up through its superclasses; the first class that declares the
	 * name wins, and the field is made accessible.
	 */
	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Object get(Object target, String name) throws Exception {
		// The search starts from the runtime class, so a field of an anonymous subclass's
		// superclass is still found.
		return field(target.getClass(), name).get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Object getStatic(String name) throws Exception {
		// The null target works because these fields are static on RaDiscoveryClass.
		return field(RaDiscoveryClass.class, name).get(null);
	}

	private static void setStatic(String name, Object value) throws Exception {
		field(RaDiscoveryClass.class, name).set(null, value);
	}
}
