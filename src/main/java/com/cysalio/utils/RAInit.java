package com.cysalio.utils;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

/**
 * Readies the agent for a collection pass: the log folder that the pass measures exists.
 */
@ApplicationScoped
@Default
public class RAInit {
	private static Logger log = Logger.getLogger(RAInit.class.getName());

	public void init() {
		File logDir = new File(BasicConfig.logDirName());
		// isDirectory is checked first, so an existing folder is not reported. A failure is only
		// logged.
		if (!logDir.isDirectory() && !logDir.mkdirs()) {
			log.warn("Could not create the log folder " + logDir);
		}
	}
}
