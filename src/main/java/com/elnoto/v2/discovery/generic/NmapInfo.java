package com.elnoto.v2.discovery.generic;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * The network switches the server gave this agent to watch (custom agent parameter
 * "switchAddresses": addresses or nmap ranges, separated by commas or spaces), each with whether
 * it answers, found with an nmap host scan.
 */
@ApplicationScoped
@Default
public class NmapInfo {
	private static final Pattern HOST = Pattern.compile("Host: (\\S+) \\((.*)\\)\\s+Status: (\\S+).*");

	@Inject
	private RAConfigService configService;

	/** One map per switch nmap reported: "ip", "name" (may be empty), "status" ("Up" or "Down"). */
	public List<LinkedHashMap<String, String>> grabSwitches() {
		List<LinkedHashMap<String, String>> switches = new ArrayList<>();
		Object targets = configService.getCustomAgentParamsAsMap().get("switchAddresses");
		// With no switches configured, nmap is never run.
		if (targets == null || targets.toString().trim().isEmpty()) {
			return switches;
		}
		// -sn does host discovery only, with no port scan. "-oG -" writes the grepable output to
		// standard output.
		List<String> cmd = new ArrayList<>(Arrays.asList("nmap", "-sn", "-oG", "-"));
		// Commas and whitespace both separate targets, and each target becomes its own argument.
		cmd.addAll(Arrays.asList(targets.toString().trim().split("[,\\s]+")));
		for (String line : Executor.execAndGetLines(cmd.toArray(new String[0]))) {
			Matcher m = HOST.matcher(line);
			if (m.matches()) {
				LinkedHashMap<String, String> sw = new LinkedHashMap<>();
				sw.put("ip", m.group(1));
				sw.put("name", m.group(2));
				sw.put("status", m.group(3));
				switches.add(sw);
			}
		}
		return switches;
	}

	/** The switch maps are plain JSON already; nothing to prepare. */
	public void prepareForJson(RecordingAgentV2 ri) {
	}
}
