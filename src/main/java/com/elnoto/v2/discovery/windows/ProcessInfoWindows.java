package com.elnoto.v2.discovery.windows;

import com.google.common.collect.HashMultimap;
import com.cysalio.utils.WmiUtils;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.ProcessInfo;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;

@Windows
@Default
@ApplicationScoped
public class ProcessInfoWindows extends ProcessInfo
{
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ProcessInfoWindows.class.getName());

	/**
	 * The names of the fields in the WMI perf mon queries that contain the pid and props we need
	 */
	private static final String WMI_PROCESS_PERF_MEMORY_USAGE= "WorkingSet";
	private static final String WMI_PROCESS_PERF_PRIVATE_MEMORY_USAGE= "PrivatePageCount";
	private static final String WMI_PROCESS_PERF_VIRTUAL_MEMORY_USAGE= "VirtualSize";


	private static final String WMI_PROCESS_PERF_CPU_USAGE = "CpuUsage";
	private static final String WMI_PROCESS_PERF_PROCESSOR_TIME = "PercentProcessorTime";

	private static final String WMI_PROCESS_PERF_READ_IO_OVERALL = "IOReadBytesPersec";
	private static final String WMI_PROCESS_PERF_WRITE_IO_OVERALL = "IOWriteBytesPersec";

	private static final String WMI_PROCESS_ID_PREFIX = "IDProcess";
	private static final String WMI_PROCESS_ID_POSTFIX = "ProcessID";

	/**
	 * These are for querying general process info
	 */
	private static final String WMI_PROCESS_CREATION_DATE= "CreationDate";
	private static final String WMI_PROCESS_EXE_PATH= "ExecutablePath";
	private static final String WMI_PROCESS_CAPTION= "Caption";

	private static final Pattern cpuUsagePattern = Pattern.compile("Process\\((.+?)\\)\\\\% Processor Time");
	private static final Pattern memUsagePattern = Pattern.compile("Process\\((.+?)\\)\\\\Working Set");
	private static final Pattern memUsagePrivatePattern = Pattern.compile("Process\\((.+?)\\)\\\\Private Bytes");
	private static final Pattern memUsageVirtualPattern = Pattern.compile("Process\\((.+?)\\)\\\\Virtual Bytes");

	private static final Pattern pidPattern = Pattern.compile("Process\\((.+?)\\)\\\\ID Process");

	private static final Pattern ioReadPattern = Pattern.compile("Process\\((.+?)\\)\\\\IO Read Bytes/sec");
	private static final Pattern ioWritePattern = Pattern.compile("Process\\((.+?)\\)\\\\IO Write Bytes/sec");

	@Inject private ProcessorInfo processorInfo;
	@Inject private SystemInfo systemInfo;

	/**
	 * This uses either typeperf and sigar or just wmi
	 *
	 * Attempt this way:
	 * use TypeperfReader to get process counters by name, then use sigar to get process path
	 * and start time -- NOTE that on windows it is possible to have 2 separate processes
	 * with the same process name and path AND pid and start time that match exactly.
	 *
	 * OR
	 *	Win32_PerfFormattedData_PerfProc_Process gets Name cpu usage and memory usage
	 *	Win32_PerfFormattedData_PerfProc_Thread gets cpu usage per thread
	 *	Win32_Process gets executable path, caption, start time and id
	 *
	 * The pieces are then merged together by process id and grouped by executable path.
	 */
	@Override
	public Collection<ProcessItem> getProcesses()
	{
		Set<ProcessItem> resultSet = new HashSet<ProcessItem>();

		boolean success = false;

		log.info("In getProcesses");
		// A zero thread count would make the per-process CPU divisions below produce infinity or
		// NaN, so it is clamped to one.
		int threadCount = processorInfo.getTotalCPUThreads();
		if (threadCount == 0)
			threadCount = 1;
		
		/**
		 * First attempt: combine the typeperf counters with the process list from sigar
		 */
		if (!success && SystemUtils.IS_OS_WINDOWS)
		{
			log.info("In typeperf");

			Map<Long, ProcessItem> pidToSigarProcess = systemInfo.getProcessListAsMapOfPidToProcessItem();
			log.info("sigar pid count: " + pidToSigarProcess.keySet().size());

			Collection<WmiObject> processPerfList = new ArrayList<WmiObject>();
			Collection<WmiObject> processInfoList = new ArrayList<WmiObject>();

			// Single typeperf sample of the per process counters we need
			String command[] = {
			"typeperf",
			"-sc",
			"1",
			"-si",
			"3",
			"\"\\Process(*)\\% Processor Time\"",
			"\"\\Process(*)\\ID Process\"",
			"\"\\Process(*)\\Working Set\"",
			"\"\\Process(*)\\Virtual Bytes\"",
			"\"\\Process(*)\\Private Bytes\"",
			"\"\\Process(*)\\IO Read Bytes/sec\"",
			"\"\\Process(*)\\IO Write Bytes/sec\""
			};

			HashMap<String, Double> processes = TypeperfReader.runAndGetAverage(command);
			log.info("typeperf key count: " + processes.keySet().size());

			HashMap<String, Double> nameToCpuUsageMap = new HashMap<String, Double>();
			HashMap<String, Long> nameToMemUsageMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToMemUsagePrivateMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToMemUsageVirtualMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToReadIOMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToWriteIOMap = new HashMap<String, Long>();
			HashMap<Long, String> pidToNameMap = new HashMap<Long, String>();
			HashMap<Long, Double> pidToCpuLoad = new HashMap<Long, Double>();

			// These pids are collected during the scan but removed only after it, because the
			// name-keyed maps may not be filled yet when the pid counter is seen.
			ArrayList<Long> pidsToSkip = new ArrayList<Long>();

			// Every counter is keyed by the instance name inside Process(...), not by pid, so the
			// per-name maps are joined to pids afterwards through pidToNameMap.
			for (String key : processes.keySet())
			{
				Long pid;
				Matcher matcher;

				if (key.contains("% Processor Time"))
				{
					matcher = cpuUsagePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							// Typeperf reports processor time summed over all logical CPUs, so
							// dividing by the thread count scales it to a share of the whole
							// machine; 200 on 8 threads gives 25. A missing value unboxes to null
							// and throws, which is caught and skipped.
							nameToCpuUsageMap.put(matcher.group(1), processes.get(key)/threadCount);
						}
						catch (NullPointerException e)
						{
							// counter without a value, skip it
						}
					}
				}
				else if (key.contains("ID Process"))
				{
					matcher = pidPattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null)
							{
								pid = processes.get(key).longValue();
								String match = matcher.group(1).toLowerCase();

								/**
								 * windows seems to have lots of processes that we can't ever get the path for, skip them
								 */
								if (match.equals("_total") || match.equals("idle") || match.contains("wmiprvse"))
									pidsToSkip.add(pid);

								pidToNameMap.put(pid, matcher.group(1));
							}
						}
						catch (NumberFormatException e)
						{

						}
					}
				}
				else if (key.contains("Working Set"))
				{
					matcher = memUsagePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null)
							{
								long mem = processes.get(key).longValue();
								nameToMemUsageMap.put(matcher.group(1), mem);
							}
						}
						catch (NumberFormatException e)
						{

						}
					}
				}
				else if (key.contains("Private Bytes"))
				{
					matcher = memUsagePrivatePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null)
							{
								long mem = processes.get(key).longValue();
								nameToMemUsagePrivateMap.put(matcher.group(1), mem);
							}
						}
						catch (NumberFormatException e)
						{

						}
					}
				}
				else if (key.contains("Virtual Bytes"))
				{
					matcher = memUsageVirtualPattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null)
							{
								long mem = processes.get(key).longValue();
								nameToMemUsageVirtualMap.put(matcher.group(1), mem);
							}
						}
						catch (NumberFormatException e)
						{

						}					
					}
				}
				else if (key.contains("IO Read Bytes/sec"))
				{
					matcher = ioReadPattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null)
							{
								long bytes = processes.get(key).longValue();
								nameToReadIOMap.put(matcher.group(1), bytes);
							}
						}
						catch (NumberFormatException e)
						{

						}
					}
				}
				else if (key.contains("IO Write Bytes/sec"))
				{
					matcher = ioWritePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null)
							{
								long bytes = processes.get(key).longValue();
								nameToWriteIOMap.put(matcher.group(1), bytes);
							}
						}
						catch (NumberFormatException e)
						{

						}
					}
				}
			}

			for (Long pid : pidsToSkip)
			{
				String name = pidToNameMap.get(pid);
				if (name != null)
				{
					nameToMemUsageMap.remove(name);
					nameToCpuUsageMap.remove(name);
					pidToNameMap.remove(pid);
				}
			}


			// A pid is kept only when the process list from systemInfo also has it with an
			// executable path; processes without a path are dropped here.
			for (Long pid : pidToNameMap.keySet())
			{
				ProcessItem item = pidToSigarProcess.get(pid);
				if (item != null) {
					if (item.getExecutableName() != null) {
						String processPath = item.getExecutableName();
						Date startTime = null;
						try {
							startTime = new Date(item.getStartTime());
						} catch (Exception e) {
							// do nothing. we set it to null.
						}

						WmiObject processPerf = new WmiObject();
						// The typeperf values are repackaged under the same field names the WMI
						// queries return, so consolidateProcesses can handle both attempts the
						// same way.
						processPerf.put(WMI_PROCESS_ID_PREFIX, pid.toString());

						String processName = pidToNameMap.get(pid);
						/**
						 * At this point we can map the process name to cpu usage and memory by using nameToMemUsageMap
						 */
						Map<String, Map> lookupMap = new HashMap<String, Map>();
						lookupMap.put(WMI_PROCESS_PERF_MEMORY_USAGE, nameToMemUsageMap);
						lookupMap.put(WMI_PROCESS_PERF_PRIVATE_MEMORY_USAGE, nameToMemUsagePrivateMap);
						lookupMap.put(WMI_PROCESS_PERF_VIRTUAL_MEMORY_USAGE, nameToMemUsageVirtualMap);

						lookupMap.put(WMI_PROCESS_PERF_CPU_USAGE, nameToCpuUsageMap);

						lookupMap.put(WMI_PROCESS_PERF_READ_IO_OVERALL, nameToReadIOMap);
						lookupMap.put(WMI_PROCESS_PERF_WRITE_IO_OVERALL, nameToWriteIOMap);

						if (processName != null)
						{
							for (Map.Entry<String, Map> entry : lookupMap.entrySet())
							{
								if (entry.getValue().get(processName) != null)
								{
									// Only counters that have a value for this name are written; a
									// missing memory or IO field makes the Long parse in
									// consolidateProcesses throw, and that process is then
									// skipped.
									processPerf.put(entry.getKey(), entry.getValue().get(processName).toString());
								}
							}

							// The stored CPU load may be null when no CPU counter matched the
							// name; consolidateProcesses then falls back to other fields or counts
							// zero.
							pidToCpuLoad.put(pid, nameToCpuUsageMap.get(processName));
						}

						processPerfList.add(processPerf);

						WmiObject processInfo = new WmiObject();
						// Without a creation date, consolidateProcesses ignores this process, so
						// only processes with a known start time are grouped.
						if (startTime != null)
							processInfo.put(WMI_PROCESS_CREATION_DATE, Wmi.convertToWMITimestamp(startTime));
						processInfo.put(WMI_PROCESS_ID_POSTFIX, pid.toString());
						processInfo.put(WMI_PROCESS_EXE_PATH, processPath);
						//Extract just the process name
						int lastIndex = processPath.lastIndexOf("\\");
						// The index is checked to be above zero and before the last character, so
						// a path with no backslash, a leading one or a trailing one is kept whole.
						if (lastIndex > 0 && lastIndex < (processPath.length()-1))
							processPath = processPath.substring(lastIndex+1);
						processInfo.put(WMI_PROCESS_CAPTION, processPath.replaceAll("\\\\", "").toLowerCase());
						processInfoList.add(processInfo);
					}
				}
			}

			resultSet.addAll(consolidateProcesses(processInfoList, processPerfList, pidToCpuLoad));
			// An empty result from typeperf counts as a failure and sends control to the WMI
			// attempt below.
			success = resultSet.size() > 0;
			log.info("typeperf result size: " + resultSet.size());
		}

		/**
		 * This is the attempt to get process info if we couldn't use the typeperf method.
		 * On Windows, it is possible to execute a query that will blow up underneath Windows
		 * and the best way to mitigate that is to split up the query into subqueries that
		 * are properly handled by windows but to make one API call to the Java api, the following
		 * happens:
		 *
		 * 1) Query 1
		 * select * from Win32_PerfFormattedData_PerfProc_Process
		 * 	which pulls memory for each process and cpu for each process
		 *
		 * 2) Query 2
		 * select IDProcess, PercentProcessorTime from Win32_PerfFormattedData_PerfProc_Thread
		 * which pulls the cpu for each thread, HOWEVER the number passed back for  each
		 * thread is really the cumulative number for all CPUs.  That means that if we know
		 * the number of CPUs we can divide by that number and get a more reasonable number.
		 * Moreover, this data is initially thread by pid so we must add the threads for each
		 * pid and then divide by number of cpus
		 *
		 * 3) Query 3
		 * ProcessID, CreationDate, Caption, ExecutablePath from Win32_Process
		 * which pulls start date and executable path for each process
		 *
		 * At this point we have enough info (note: once we have executable name and process id
		 * we can stop except that windows supports 2 separate processes with the same process name
		 * and path AND pid and start time
		 */
		if (!success && SystemUtils.IS_OS_WINDOWS)
		{
			Collection<WmiObject> processPerfFormattedProcesses = new ArrayList<WmiObject>();
			Collection<WmiObject> processPerfFormattedThreads = new ArrayList<WmiObject>();
			Collection<WmiObject> processIds = new ArrayList<WmiObject>();
			log.info("In wmi");
			try
			{
				// The same instances skipped in the typeperf pass are filtered here in the WQL
				// where clause.
				processPerfFormattedProcesses = WmiUtils.getQueryResults("select * from Win32_PerfFormattedData_PerfProc_Process where Name != \"_Total\" and Name != \"Idle\" and not Name like \"wmiprvse%\"");
				processPerfFormattedThreads = WmiUtils.getQueryResults("select IDProcess, PercentProcessorTime from Win32_PerfFormattedData_PerfProc_Thread where not Name like \"_Total%\" and not Name like \"Idle%\" and not Name like \"wmiprvse%\"");

				processIds = WmiUtils.query(new ProcessIdsWmiQuery());
			}
			catch (WmiUtils.NotWindowsException e) {
				/**
				 * WMI is not available, return what we have
				 */
				return resultSet;
			}

			log.info("processPerfFormattedProcesses count: " + processPerfFormattedProcesses.size());
			log.info("processPerfFormattedThreads count: " + processPerfFormattedThreads.size());
			log.info("processIds count: " + processIds.size());

			// The per-thread sums are used only when a process row has no CpuUsage field, and they
			// are replaced by the process PercentProcessorTime when above 100.
			HashMap<Long, Double> pidToCpuLoad = getCpuLoadByPid(processPerfFormattedThreads, threadCount);

			/**
			 * Now we can consolidate all the information together by executable path
			 * At the end of this the key for executableNameToInstances is the path on disk to the executable and
			 * may not be cased the same way across wmi instances.  For instance:
			 * C:\SQLagent\SQLAGENT.EXE
			 * C:\SQLagent\Sqlagent.EXE
			 */
			resultSet.addAll(consolidateProcesses(processIds, processPerfFormattedProcesses, pidToCpuLoad));
			success = resultSet.size() > 0;
			log.info("wmi result size: " + resultSet.size());
		}

		if (!success)
		{
			// Raised only when both attempts, or the only attempt run on this OS, give an empty
			// result.
			RockonTracker.addEvent(new Events("Process info data grab failed", "52341897", "error", "All methods of getting info about processes have failed."));
		}

		return resultSet;
	}

	/**
	 * Maps the four Win32_Process columns that consolidateProcesses reads by name; the enum
	 * constants must match the WMI property names exactly.
	 */
	private static class ProcessIdsWmiQuery extends WbemcliUtil.WmiQuery<ProcessIdsWmiQuery.ProcessIdsFields> {
		private static enum ProcessIdsFields {
			ProcessID, CreationDate, Caption, ExecutablePath;
		}

		public ProcessIdsWmiQuery() {
			super("root\\cimv2", "Win32_Process", ProcessIdsFields.class);
		}
	}

	/*
	 * Consolidate everything down into one ProcessItem per type of process:
	 * Lots of properties come in as WmiObjects and we have to exclude anything where
	 * there isn't a creation time especially since the Map we are using demands a
	 * key and the key is going to be the executable name
	 */
	private Collection<ProcessItem> consolidateProcesses(Collection<WmiObject> processInfo, Collection<WmiObject> processPerformance,
			HashMap<Long, Double> pidToCpuLoad)
	{
		Set<ProcessItem> resultSet = new HashSet<ProcessItem>();

		HashMap<WmiObject, Long> wmiObjToStartTime = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToMemUsage = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToPrivateMemUsage = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToVirtualMemUsage = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToPid = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Double> wmiObjToCpuLoad = new HashMap<WmiObject, Double>();
		HashMap<WmiObject, Long> wmiObjToReadIOOverall = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToWriteIOOverall = new HashMap<WmiObject, Long>();
		HashMultimap<String, WmiObject> executableNameToInstances = HashMultimap.create();

		/**
		 * pid to date
		 * pid to executable name
		 * pid to caption
		 */
		HashMap<Long, Long> pidToStartTime = new HashMap<Long, Long>();
		HashMap<Long, String> pidToExecutable = new HashMap<Long, String>();
		HashMap<Long, String> pidToName = new HashMap<Long, String>();

		//Only processes with a creation date are taken into account
		for (WmiObject process : processInfo)
		{
			String dateStr = process.get(WMI_PROCESS_CREATION_DATE);
			// Dates that are absent or that carry the text null are rejected before conversion,
			// since the timestamp parse has nothing usable to work on.
			if(dateStr != null && !dateStr.contains("null")) {
				Date date = Wmi.convertFromWMITimestamp(process.get(WMI_PROCESS_CREATION_DATE));

				Long pid = null;
				try
				{
					pid = new Long(process.get(WMI_PROCESS_ID_POSTFIX));
				}
				catch (NumberFormatException e)
				{
					continue;
				}

				pidToStartTime.put(pid, date.getTime());

				String name = process.get(WMI_PROCESS_EXE_PATH);
				// When the path is unknown the caption becomes the grouping key, so such processes
				// group by their short name instead.
				if (name == null)
					name = process.get(WMI_PROCESS_CAPTION);
				
				pidToExecutable.put(pid, name);

				pidToName.put(pid, process.get(WMI_PROCESS_CAPTION));
			}
		}

		for (WmiObject process : processPerformance)
		{
			try
			{
				Long pid = new Long(process.get(WMI_PROCESS_ID_PREFIX));
				Double cpuLoad = null;
				if (process.get(WMI_PROCESS_PERF_CPU_USAGE) != null)
					cpuLoad = new Double(process.get(WMI_PROCESS_PERF_CPU_USAGE));

				if (cpuLoad == null)
					cpuLoad = pidToCpuLoad.get(pid);
				// A missing or non-numeric memory or IO field throws NumberFormatException, and
				// the whole process row is dropped by the catch below.
				Long memSize = new Long(process.get(WMI_PROCESS_PERF_MEMORY_USAGE));
				Long privateMemSize = new Long(process.get(WMI_PROCESS_PERF_PRIVATE_MEMORY_USAGE));
				Long virtualMemSize = new Long(process.get(WMI_PROCESS_PERF_VIRTUAL_MEMORY_USAGE));

				Long readIOOverall = new Long(process.get(WMI_PROCESS_PERF_READ_IO_OVERALL));
				Long writeIOOverall = new Long(process.get(WMI_PROCESS_PERF_WRITE_IO_OVERALL));

				Long startTime = pidToStartTime.get(pid);
				String executable = pidToExecutable.get(pid);

				// A summed-thread value over 100 percent is treated as implausible and replaced by
				// the process-level counter when one exists; that counter is summed over all CPU
				// threads too, so it is divided by their count as the thread sums are.
				if (cpuLoad == null || cpuLoad > 100)
				{
					log.debug("Had to fall back to process value for " + pidToName.get(pid) + " because got " + cpuLoad);
					if (process.get(WMI_PROCESS_PERF_PROCESSOR_TIME) != null)
						cpuLoad = new Double(process.get(WMI_PROCESS_PERF_PROCESSOR_TIME)) / Math.max(processorInfo.getTotalCPUThreads(), 1);
				}

				/**
				 * store this mapping per wmiobject
				 */
				wmiObjToPid.put(process, pid);
				wmiObjToCpuLoad.put(process, cpuLoad);
				wmiObjToMemUsage.put(process, memSize);
				wmiObjToPrivateMemUsage.put(process, privateMemSize);
				wmiObjToVirtualMemUsage.put(process, virtualMemSize);

				wmiObjToStartTime.put(process, startTime);

				wmiObjToReadIOOverall.put(process, readIOOverall);
				wmiObjToWriteIOOverall.put(process, writeIOOverall);

				// The executable may be null when no process-info row matched this pid;
				// HashMultimap accepts a null key, so such rows form their own group.
				executableNameToInstances.put(executable, process);
			}
			catch (NumberFormatException e)
			{

			}
		}

		/**
		 * For each executable name, calculate the overall visible memory usage and cpu usage
		 */
		for (String executableName : executableNameToInstances.keySet())
		{
			double totalCPU = 0;
			long totalRAM = 0L;
			long totalRAMPrivate = 0L;
			long totalRAMVirtual = 0L;
			long totalReadIOOverall = 0L;
			long totalWriteIOOverall = 0L;
			Long pid = null;
			Long oldestStartTime = null;
			String name = null;

			for (WmiObject process : executableNameToInstances.get(executableName))
			{
				if (wmiObjToCpuLoad.get(process) != null)
					totalCPU += wmiObjToCpuLoad.get(process);
				// These unboxings cannot meet null, since every row that reaches the multimap had
				// all these values parsed.
				totalRAM += wmiObjToMemUsage.get(process);
				totalRAMPrivate += wmiObjToPrivateMemUsage.get(process);
				totalRAMVirtual += wmiObjToVirtualMemUsage.get(process);

				totalReadIOOverall += wmiObjToReadIOOverall.get(process);
				totalWriteIOOverall += wmiObjToWriteIOOverall.get(process);

				// A row with no start time gives a null here and unboxing it throws; the earliest
				// start time decides which pid stands for the group.
				if (oldestStartTime == null || oldestStartTime > wmiObjToStartTime.get(process))
				{
					oldestStartTime = wmiObjToStartTime.get(process);
					pid = wmiObjToPid.get(process);
				}

				String caption = pidToName.get(wmiObjToPid.get(process));
				// The shortest caption among the instances becomes the display name.
				if (caption != null && (name == null || name.length() > caption.length()))
					name = caption;
			}

			ProcessItem item = new ProcessItem();
			item.setIdentifier(executableName);
			item.setExecutableName(executableName);
			item.setName(name);
			item.setProcessId(pid);
			item.setCpuPercent(totalCPU);
			item.setMemorySize(totalRAM);
			item.setPrivateMemorySize(totalRAMPrivate);
			item.setVirtualMemorySize(totalRAMVirtual);
			item.setIOOverallRead(totalReadIOOverall);
			item.setIOOverallWrite(totalWriteIOOverall);
			item.setStartTime(oldestStartTime);

			resultSet.add(item);
		}

		return resultSet;
	}

	/**
	 * Return a mapping of the pid to cpu load, summed over the threads of each process
	 * and divided by the number of cpu threads
	 */
	private HashMap<Long, Double> getCpuLoadByPid(Collection<WmiObject> wmiThreads, int cpuThreadCount)
	{
		HashMap<Long, Double> pidToCpuLoad = new HashMap<Long, Double>();

		HashMultimap<Long, WmiObject> pidToThreads = HashMultimap.create();

		for (WmiObject thread : wmiThreads)
		{
			try
			{
				Long pid = new Long(thread.get(WMI_PROCESS_ID_PREFIX));
				pidToThreads.put(pid, thread);
			}
			catch (NumberFormatException e)
			{

			}
		}

		for (Long processId : pidToThreads.keySet())
		{
			/**
			 * Double keeps the division below from being an integer division
			 */
			Double totalCPU = 0.0;
			for (WmiObject thread : pidToThreads.get(processId))
			{
				try {
					// Each thread value is parsed as an Integer; a non-integer or missing value is
					// skipped and counts as zero.
					totalCPU = totalCPU + new Integer(thread.get(WMI_PROCESS_PERF_PROCESSOR_TIME));
				} catch (NumberFormatException e) {					
				}
			}
			// Dividing by the CPU thread count scales the summed thread time to a share of the
			// whole machine; threads at 50, 30 and 20 on 4 CPUs give 25.
			pidToCpuLoad.put(processId, totalCPU/cpuThreadCount);
		}

		return pidToCpuLoad;
	}
}
