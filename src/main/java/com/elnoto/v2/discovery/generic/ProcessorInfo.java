package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.CPU;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.ArrayList;
import java.util.Collection;

import oshi.hardware.CentralProcessor;

public abstract class ProcessorInfo
{
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ProcessorInfo.class.getName());
	private static final CentralProcessor cpuLoadInfo = new oshi.SystemInfo().getHardware().getProcessor();
	
	public abstract int getTotalCPUThreads();
	
	/**
	 * Adds the current CPU load as a percent state.
	 */
	public void prepareForJson(RecordingAgentV2 ri) {
		ri.addState(new ValueDescState("Load", "CPU", getCpuUsage().toString(), "Percent"));
	}
	
	public Collection<CPU> getCpuInventory() {
		Collection<CPU> resultItems = new ArrayList<>();

		CentralProcessor cpuInfo = new oshi.SystemInfo().getHardware().getProcessor();

		CPU cpu = new CPU();
		cpu.setFrequency(cpuInfo.getVendorFreq());
		cpu.setCoreCount(cpuInfo.getPhysicalProcessorCount());
		cpu.setModel(cpuInfo.getModel());
		cpu.setIdentifier(cpu.getModel());
		
		// The list is new, so this check always passes and one CPU entry is returned.
		if(!resultItems.contains(cpu)) {
			resultItems.add(cpu);
		}

		return resultItems;
	}

	/**
	 * Load ticks over one processor object kept for the whole run, so each reading covers the time
	 * since the previous one (the first, the time since boot); a fraction like 0.25 returns 25.0.
	 */
	public Double getCpuUsage() {
		return cpuLoadInfo.getSystemCpuLoadBetweenTicks() * 100.0;
	}
}
