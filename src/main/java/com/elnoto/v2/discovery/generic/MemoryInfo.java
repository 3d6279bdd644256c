/*
 * Builds the memory inventory from OSHI readings: one physical-memory entry and one swap entry.
 * Subclasses supply the platform-specific memory sticks and swap locations, and decide how to
 * report memory in prepareForJson.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.Memory;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.MemoryStick;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.SwapMemory;

import java.util.Collection;
import java.util.HashSet;

import oshi.hardware.GlobalMemory;

public abstract class MemoryInfo {
    public abstract void prepareForJson(RecordingAgentV2 remoteInformation);

    public Collection<Memory> getMemory() {
        Collection<Memory> mems = new HashSet<>();
        oshi.SystemInfo systemInfo = new oshi.SystemInfo();
        GlobalMemory memoryInfo = systemInfo.getHardware().getMemory();
        // Used memory is total minus available. For example, 16 GiB total with 6 GiB available
        // gives 10 GiB used.
        Memory physicalMem = new Memory(
                memoryInfo.getTotal() - memoryInfo.getAvailable(),
                memoryInfo.getTotal());
        physicalMem.setName("Physical Memory");
        physicalMem.setIdentifier("PHYSICAL_MEMORY");
        physicalMem.addMemorySticks(getMemorySticks());
        mems.add(physicalMem);
        // Swap figures are taken straight from OSHI's used and total values.
        SwapMemory swapMem = new SwapMemory(
                memoryInfo.getSwapUsed(),
                memoryInfo.getSwapTotal());
        swapMem.setName("Virtual Memory");
        swapMem.setIdentifier("VIRTUAL_MEMORY");
        swapMem.setSwapLocations(getSwapLocations());
        mems.add(swapMem);
        return mems;
    }

    public abstract Collection<String> getSwapLocations();

    public abstract Collection<MemoryStick> getMemorySticks();
}
