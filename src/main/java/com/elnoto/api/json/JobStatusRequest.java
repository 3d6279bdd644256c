package com.elnoto.api.json;

/** The body of getJobStatus and requestAbort: {"jobId": N}. */
public class JobStatusRequest {
	/**
	 * Long, so an absent jobId stays null.
	 */
	private Long jobId;

	public Long getJobId() {
		return jobId;
	}
}
