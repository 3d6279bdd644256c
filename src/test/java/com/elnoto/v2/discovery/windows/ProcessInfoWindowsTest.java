/*
 * Tests two private steps of the Windows process reader by calling them through reflection.
 * consolidateProcesses merges WMI process rows and performance rows into one ProcessItem per
 * executable path. getCpuLoadByPid turns per-thread CPU rows into a load per process id. The rows
 * are WmiObject maps that mix key casings and value types, Integer and String ids among them, so
 * the code under test has to join them anyway.
 */
package com.elnoto.v2.discovery.windows;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ProcessInfoWindowsTest {
	private final ProcessInfoWindows piw = new ProcessInfoWindows();

	/**
	 * Takes alternating key and value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static WmiObject row(String... keyValues) {
		WmiObject o = new WmiObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			o.put(keyValues[i], keyValues[i + 1]);
		}
		return o;
	}

	/** A Win32_Process row as WmiUtils.query fills it: an Integer pid; names in another case. */
	private static WmiObject info(long pid, long startMs, String path, String caption) {
		WmiObject o = row("creationdate", Wmi.convertToWMITimestamp(new Date(startMs)),
				"executablepath", path, "caption", caption);
		// ProcessID is an Integer here, while perf rows give IDProcess as a String.
		o.put("ProcessID", Integer.valueOf((int) pid));
		return o;
	}

	private static WmiObject perf(long pid, String cpu, String mem) {
		// Every perf row gives PrivatePageCount 5 and IO write 2, so the two chrome rows sum to 10
		// and 4.
		WmiObject o = row("IDProcess", "" + pid, "PrivatePageCount", "5", "VirtualSize", "100",
				"IOReadBytesPersec", "1", "IOWriteBytesPersec", "2", "PercentProcessorTime", "40");
		if (cpu != null) o.put("CpuUsage", cpu);
		if (mem != null) o.put("WorkingSet", mem);
		return o;
	}

	@SuppressWarnings("unchecked")
	private <T> T call(String name, Object... args) throws Exception {
		for (Method m : ProcessInfoWindows.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return (T) m.invoke(piw, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static ProcessItem byExe(Collection<ProcessItem> items, String exe) {
		for (ProcessItem i : items) {
			if (exe.equals(i.getExecutableName())) return i;
		}
		return null;
	}

	/**
	 * Instances of one executable add up CPU, memory and IO; the oldest gives pid and start time,
	 * the shortest caption the name. A missing CpuUsage comes from the thread sums, one above 100
	 * from PercentProcessorTime over the CPU threads, and a row without memory is dropped.
	 */
	@Test
	public void consolidatesProcessesByExecutable() throws Exception {
		Field cpus = ProcessInfoWindows.class.getDeclaredField("processorInfo");
		cpus.setAccessible(true);
		// Replaces the processor info with one reporting 4 CPU threads, which is the divisor for
		// loads above 100.
		cpus.set(piw, new ProcessorInfo() {
			@Override
			public int getTotalCPUThreads() {
				return 4;
			}
		});
		// Pid 11 started earlier (500_000 < 1_000_000), so it gives chrome's pid and start time,
		// and its caption "chrome" is shorter than "chrome.exe". Pid 15 has no date and no perf
		// row, and does not appear in the result.
		List<WmiObject> infos = Arrays.asList(
				info(10, 1_000_000L, "C:\\app\\chrome.exe", "chrome.exe"),
				info(11, 500_000L, "C:\\app\\chrome.exe", "chrome"),
				info(14, 9_000L, "C:\\x\\busy.exe", "busy.exe"),
				info(13, 9_000L, "C:\\x\\nomem.exe", "nomem.exe"),
				row("ProcessID", "15", "CreationDate", null, "ExecutablePath", "C:\\x\\nodate.exe"));
		// Chrome CPU is 5 from pid 10 plus 7.5 from pid 11's thread load (it has no CpuUsage),
		// giving 12.5. Memory is 100 + 200 = 300. For busy, 150 is above 100, so 40 / 4 = 10.
		// Nomem has no WorkingSet and is dropped.
		List<WmiObject> perfs = Arrays.asList(perf(10, "5", "100"), perf(11, null, "200"),
				perf(14, "150", "10"), perf(13, "1", null));
		HashMap<Long, Double> threadLoad = new HashMap<>();
		threadLoad.put(11L, 7.5);
		Collection<ProcessItem> items = call("consolidateProcesses", infos, perfs, threadLoad);

		assertEquals(2, items.size());
		ProcessItem chrome = byExe(items, "C:\\app\\chrome.exe");
		assertEquals(Long.valueOf(11), chrome.getProcessId());
		assertEquals(Long.valueOf(500_000L), chrome.getStartTime());
		assertEquals("chrome", chrome.getName());
		JsonObject json = new Gson().toJsonTree(chrome).getAsJsonObject();
		assertEquals(12.5, json.get("cpuPercent").getAsDouble(), 1e-9);
		assertEquals(300, json.get("memorySize").getAsLong());
		assertEquals(10, json.get("privateMemorySize").getAsLong());
		assertEquals(4, json.get("ioOverallWrite").getAsLong());
		JsonObject busy = new Gson().toJsonTree(byExe(items, "C:\\x\\busy.exe")).getAsJsonObject();
		assertEquals(10.0, busy.get("cpuPercent").getAsDouble(), 1e-9);
		assertNull(byExe(items, "C:\\x\\nomem.exe"));
	}

	/** Thread loads are summed per pid and divided by the CPU thread count; bad values count zero. */
	@Test
	public void cpuLoadByPidSumsThreads() throws Exception {
		// Pid 10 sums to 100, because "1.5" counts as zero: 100 / 4 = 25. Pid 20 gives 8 / 4 = 2.
		// The row with id "x" adds no entry.
		List<WmiObject> threads = new ArrayList<>(Arrays.asList(
				row("IDProcess", "10", "PercentProcessorTime", "50"),
				row("IDProcess", "10", "PercentProcessorTime", "30"),
				row("IDProcess", "10", "PercentProcessorTime", "20"),
				row("IDProcess", "10", "PercentProcessorTime", "1.5"),
				row("IDProcess", "20", "PercentProcessorTime", "8"),
				row("IDProcess", "x", "PercentProcessorTime", "8")));
		HashMap<Long, Double> load = call("getCpuLoadByPid", threads, 4);
		assertEquals(2, load.size());
		assertEquals(25.0, load.get(10L), 1e-9);
		assertEquals(2.0, load.get(20L), 1e-9);
	}
}
