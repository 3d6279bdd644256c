package com.elnoto.v2.discovery;

import com.google.gson.Gson;
import com.elnoto.platform.TestAgent;
import com.elnoto.v2.discovery.debug.DebugInfo;
import com.elnoto.v2.discovery.generic.MemoryInfo;
import com.elnoto.v2.discovery.generic.NetworkInfo;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.Memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The storage, process, memory, network and debug parts run on this (non-Windows) host through
 * the started agent's beans: Windows-only steps come back empty, the OSHI ones with this host's
 * values, and none throws.
 */
public class DiscoveryOnThisHostTest {

	@BeforeClass
	public static void start() {
		TestAgent.ensureStarted();
	}

	@Test
	public void partsRunOnThisHost() {
		VolumeInfo volumeInfo = TestAgent.bean(VolumeInfo.class);
		// Only getShares is checked: shares come from a Windows-only step and so are empty here.
		volumeInfo.init();
		volumeInfo.getVolumes();
		volumeInfo.getUnmappedPartitions();
		assertTrue(volumeInfo.getShares().isEmpty());
		TestAgent.bean(ProcessInfo.class).getProcesses();

		Collection<Memory> memory = TestAgent.bean(MemoryInfo.class).getMemory();
		// Two entries, one of them PHYSICAL_MEMORY, whose total is read from the entry's JSON
		// form.
		assertEquals(2, memory.size());
		for (Memory m : memory) {
			if ("PHYSICAL_MEMORY".equals(m.getIdentifier())) {
				assertTrue(new Gson().toJsonTree(m).getAsJsonObject().get("total").getAsLong() > 0);
			}
		}

		List<Port> ports = TestAgent.bean(NetworkInfo.class).getNetworkDevicesAndUsage();
		assertFalse("this host has a network interface", ports.isEmpty());

		RecordingAgentV2 ra = new RecordingAgentV2();
		TestAgent.bean(DebugInfo.class).addGeneralDebug(ra);
	}

	/** A CPU load reading covers the time since the previous one: every CPU kept busy in between shows. */
	@Test
	public void cpuLoadIsTheLoadSinceTheLastReading() throws Exception {
		ProcessorInfo cpu = TestAgent.bean(ProcessorInfo.class);
		// This first reading only sets the starting point; its value is ignored.
		cpu.getCpuUsage();
		AtomicBoolean spin = new AtomicBoolean(true);
		List<Thread> busy = new ArrayList<>();
		// One spinning thread per available processor keeps every CPU busy for the 1.5 s window.
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
			busy.add(new Thread(() -> {
				while (spin.get()) {
					Thread.onSpinWait();
				}
			}));
			busy.get(i).start();
		}
		Thread.sleep(1500);
		double load = cpu.getCpuUsage();
		// The threads are stopped and joined before the assertion, so they never outlive a failing
		// test.
		spin.set(false);
		for (Thread t : busy) {
			t.join();
		}
		// Above 80 percent, leaving room for timing and other load on the host.
		assertTrue("load " + load, load > 80);
	}
}
