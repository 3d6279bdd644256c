/*
 * Gathers host process and uptime data through OSHI. getProcessList takes up to 1000 processes
 * sorted by CPU use and turns each one with a non-empty path into a ProcessItem;
 * getProcessListAsMapOfPidToProcessItem indexes that list by process id. Subclasses supply
 * modifyExeName, which rewrites each executable path, and getHostDescription. prepareForJson reads
 * the uptime already held on a RecordingAgentV2 and adds it back as a host state in minutes.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.SystemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public abstract class SystemInfo
{
	public Map<Long, ProcessItem> getProcessListAsMapOfPidToProcessItem()
	{
		List<ProcessItem> sigarProcList = getProcessList();
		Map<Long, ProcessItem> sigarProcMap = new HashMap<>();
		
		for (ProcessItem procItem : sigarProcList)
		{
			// A later item with the same pid replaces an earlier one in the map.
			sigarProcMap.put(procItem.getProcessId(), procItem);
		}
		return sigarProcMap;
	}
	
	public List<ProcessItem> getProcessList() {
		List<ProcessItem> retVal = new ArrayList<>();
		
		oshi.SystemInfo systemInfo = new oshi.SystemInfo();
		for (OSProcess proc : systemInfo.getOperatingSystem().getProcesses(1000, OperatingSystem.ProcessSort.CPU))
		{
			
			// Processes with an empty path are skipped, and an exception while filling an item
			// drops only that process.
			if(!proc.getPath().isEmpty())
			{
				try
				{
					ProcessItem process = new ProcessItem();
					process.setName(proc.getName());
					// One leading and one trailing double quote are stripped before the subclass
					// rewrites the path, so "C:\a.exe" in quotes becomes C:\a.exe.
					process.setExecutableName(modifyExeName(proc.getPath().replaceAll("^\"|\"$", "")));
					process.setProcessId(new Long(proc.getProcessID()));
					process.setStartTime(proc.getStartTime());
					process.setStateThreads((long) proc.getThreadCount());
					retVal.add(process);
				} catch (Exception e)
				{
				}
			}
		}
		
		return retVal;
	}
	
	protected abstract String modifyExeName(String exeName);

	public double getUptime()
	{
		oshi.SystemInfo systemInfo = new oshi.SystemInfo();
		return systemInfo.getHardware().getProcessor().getSystemUptime();
	}
	
	public abstract String getHostDescription();
	
	public void prepareForJson(RecordingAgentV2 ri)
	{
		SystemData systemData = ri.getSystemInfo();
		if (systemData != null && systemData.Uptime != null)
		{
			// Integer division truncates, so an Uptime of 3599 gives 59 minutes.
			ri.addState(new HostState(null, "Uptime", "SYSTEM", String.valueOf(systemData.Uptime.intValue() / 60), "Minutes", "Uptime", ri.getTimeStamp()));
		}
	}
}
