package com.elnoto.v2.discovery;

import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.ServiceService;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;

/**
 * The state of the Windows Task Scheduler service, which runs the agent's restart tasks.
 */
@ApplicationScoped
@Default
public class TaskInfo {
	@Inject
	private ServiceService serviceService;

	/** Adds a "Task Scheduler" state (e.g. "RUNNING", "STOPPED", "NOT FOUND"); nothing off Windows. */
	public void populateTaskSchedulerStatus(RecordingAgentV2 ra) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		// Called before getService so the lookup runs on a constructed, current service list.
		serviceService.constructOrRefresh();
		// "Schedule" is the Windows service name of Task Scheduler, not its display name.
		WindowsServiceItem scheduler = serviceService.getService("Schedule");
		// A missing service still yields a state, so on Windows the record always carries a Task
		// Scheduler entry.
		String state = scheduler == null ? "NOT FOUND" : scheduler.getServiceState();
		ra.addState(new HostState(null, "Task Scheduler", "SYSTEM", state, "Status", "Task Scheduler Service",
				ra.getTimeStamp()));
	}
}
