/*
 * Supplies the Windows memory details for MemoryInfo from WMI: page-file paths from
 * Win32_PageFileUsage, and one MemoryStick per Win32_PhysicalMemory row. Each call runs its query
 * again and keeps no state.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.MemoryInfo;
import com.elnoto.v2.discovery.windows.Wmi;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.MemoryStick;

import java.util.ArrayList;
import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Windows
@Default
@ApplicationScoped
public class MemoryInfoWindows extends MemoryInfo {

	/** The memory entries carry everything already; nothing to move for the JSON. */
	@Override
	public void prepareForJson(RecordingAgentV2 remoteInformation) {
	}

	/** The page files, e.g. C:\pagefile.sys. */
	@Override
	public Collection<String> getSwapLocations() {
		Collection<String> result = new ArrayList<>();
		for (WmiObject pageFile : Wmi.query("select Name from Win32_PageFileUsage")) {
			// Rows with no Name are skipped rather than adding null to the list.
			if (pageFile.get("Name") != null) {
				result.add(pageFile.get("Name"));
			}
		}
		return result;
	}

	/** One stick per memory module: its slot as name, serial as identifier, capacity in bytes. */
	@Override
	public Collection<MemoryStick> getMemorySticks() {
		Collection<MemoryStick> result = new ArrayList<>();
		for (WmiObject module : Wmi.query("select BankLabel, DeviceLocator, Capacity, Manufacturer, SerialNumber from Win32_PhysicalMemory")) {
			// A stick is made for every row, even when its fields are null.
			MemoryStick stick = new MemoryStick();
			String slot = module.get("DeviceLocator");
			String serial = module.get("SerialNumber");
			stick.setName(slot);
			// A blank or missing serial falls back to the slot, so a module with serial "  " in
			// slot "DIMM 1" gets identifier "DIMM 1".
			stick.setIdentifier(serial != null && !serial.trim().isEmpty() ? serial.trim() : slot);
			// Capacity is passed on as the text WMI returned; no number is parsed here.
			stick.addState(new ValueDescState("Capacity", "Memory", module.get("Capacity"), "Bytes"));
			// The unit is null because a manufacturer is text, not a measure.
			stick.addState(new ValueDescState("Manufacturer", "Memory", module.get("Manufacturer"), null));
			result.add(stick);
		}
		return result;
	}

}
