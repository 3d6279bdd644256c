package com.elnoto.v2.discovery;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;

/**
 * The state of the Windows Task Scheduler service, which runs the agent's restart tasks.
 */
@ApplicationScoped
@Default
public class TaskInfo {
	private static final Pattern STATE = Pattern.compile("\\s*STATE\\s*:\\s*\\d+\\s+(\\S+).*");

	/** Adds a "Task Scheduler" state (e.g. "RUNNING", "STOPPED", "NOT FOUND"); nothing off Windows. */
	public void populateTaskSchedulerStatus(RecordingAgentV2 ra) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		String state = "NOT FOUND";
		for (String line : Executor.execAndGetLines(new String[] { "sc", "query", "Schedule" })) {
			Matcher m = STATE.matcher(line);
			if (m.matches()) {
				state = m.group(1);
			}
		}
		ra.addState(new HostState(null, "Task Scheduler", "SYSTEM", state, "Status", "Task Scheduler Service",
				ra.getTimeStamp()));
	}
}
