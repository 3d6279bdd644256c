/*
 * Base for Windows RAID tool parsers. A subclass supplies its key and tool path, and grabData runs
 * the tool. parseData fills the protected volumes field, and matchWithSmartmontools joins those
 * volumes with SMART and partition data. The one-argument overload passes the stored volumes, so
 * parseData must run before it.
 */
package com.elnoto.v2.discovery.raid.windows;

import com.google.common.collect.Multimap;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.v2.libraries.jsonobjects.ScsiManager;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import java.io.File;
import java.util.Collection;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public abstract class RaidParser {

	@Inject private Logger log;
	
	protected Collection<Volume> volumes;
	protected Collection<ScsiManager> controllers;

	public Collection<Volume> getVolumes() {
		return volumes;
	}

	public Collection<ScsiManager> getControllers() {
		return controllers;
	}



	public abstract String[] grabData();

	public void populateSmartData() {

	}


	public abstract Collection<Volume> parseData();

	public abstract Collection<Disk> matchWithSmartmontools(Collection<Volume> volumes, Multimap<Disk, Partition> diskPartitionMap);


	/**
	 * Volumes are null here until a parseData call has stored them.
	 */
	public Collection<Disk> matchWithSmartmontools(Multimap<Disk, Partition> diskPartitionMap) {
		return matchWithSmartmontools(volumes, diskPartitionMap);
	}




	public abstract String getUtilFilePath();

	/**
	 * Backslashes become the platform separator. Candidates are tried in order: the resource
	 * directory, then the working directory, then a fixed ProgramData folder. If none exists the
	 * last candidate is still returned, so callers must check existence.
	 */
	protected File getExeFile(String filename) {
		filename = filename.replace("\\", File.separator);
		File exe = new File(BasicConfig.getResourcePath() + File.separator + filename);
		log.debug("Exe Path via Resources: " + exe.getAbsoluteFile());
		
		if (!exe.exists()) {
			exe = new File(filename);
			log.debug("Exe Path via Local: " + exe.getAbsoluteFile());
		}
		if (!exe.exists()) {
			exe = new File("C:\\ProgramData\\wmiDataEmailer\\" + filename);
			log.debug("Exe Path via ProgramData: " + exe.getAbsoluteFile());
		}
		return exe;
	}

	public abstract String getKey();


}
