/*
 * Adds job statuses to the JsonResponse fields. The list starts empty, so a reply with no status
 * serializes as an empty array.
 */
package com.elnoto.api.json;

import com.elnoto.db.firmware.FirmwareUpgradeDto;

import java.util.ArrayList;
import java.util.List;

public class JobStatusResponse extends JsonResponse {
	private List<FirmwareUpgradeDto.JobStatus> jobStatus = new ArrayList<>();

	public JobStatusResponse() {
	}

	public void addJobStatus(FirmwareUpgradeDto.JobStatus status) {
		jobStatus.add(status);
	}
}
