package com.elnoto.v2.discovery.generic.windows;

import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.ProcessorInfo;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Windows
@Default
@ApplicationScoped
public class ProcessorInfoWindows extends ProcessorInfo {

	/** Logical processors (hardware threads), the unit typeperf's per-process CPU time is summed over. */
	@Override
	public int getTotalCPUThreads() {
		// The logical count, so a hyper-threaded 4-core CPU gives 8.
		return new oshi.SystemInfo().getHardware().getProcessor().getLogicalProcessorCount();
	}
}
