/*
 * Field names match the multipart part names that Controller.readParts turns into JSON keys, and
 * file holds the saved upload's absolute path.
 */
package com.elnoto.api.json;

import com.elnoto.db.firmware.FirmwareUpgradeDto;

import java.io.File;

/** The multipart body of sendFirmware: the saved firmware "file", the "job" and the "target" JSON. */
public class FirmwareRequest {
	private String file;
	private FirmwareUpgradeDto job;
	private FirmwareUpgradeDto.RATarget target;

	/**
	 * Builds a new File on each call, and returns null when no file part was sent.
	 */
	public File getFile() {
		return file == null ? null : new File(file);
	}

	public FirmwareUpgradeDto getJobDetails() {
		return job;
	}

	public FirmwareUpgradeDto.RATarget getTargetDetails() {
		return target;
	}

	public boolean hasJobDetails() {
		return job != null;
	}

	public boolean hasTargetDetails() {
		// Targets count only when the list inside is present, so a target JSON without it reads as
		// no targets.
		return target != null && target.getTargets() != null;
	}

	@Override
	public String toString() {
		return "FirmwareRequest[file=" + file + ", job=" + job + ", targets="
				+ (hasTargetDetails() ? target.getTargets() : null) + "]";
	}
}
