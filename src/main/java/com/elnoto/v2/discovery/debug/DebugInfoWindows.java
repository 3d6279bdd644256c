/*
 * Collects Windows-specific diagnostics into the RecordingAgentV2 report: the routing table,
 * java.exe process details, JRE bin file sizes, netstat statistics, how long the RA process has
 * run, optional MSSQL probes and RAID parser output. Most steps sit in their own try block, so one
 * failing command is logged and the later steps still run. The optional MSSQL steps run only when
 * a custom agent param is set to "true".
 */
package com.elnoto.v2.discovery.debug;

import com.elnoto.config.RAConfigService;
import com.elnoto.generictools.RandomDebuggingUtils;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.raid.windows.RaidParser;
import com.elnoto.v2.discovery.windows.Wmi;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.io.File;
import java.util.HashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@ApplicationScoped
@Default
@Windows
public class DebugInfoWindows extends DebugInfo
{
	@Inject
	private RAConfigService configService;
	
	@Inject
	private Logger log;
	
	@Inject
	private Instance<RaidParser> raidParsers;
	
	@Inject
	private RandomDebuggingUtils randomDebuggingUtils;
	
	@Override
	protected void addPlatformDebug(RecordingAgentV2 remoteInformation) {
		try
		{
			// get Routing Table
			String[] cmd = { "netstat", "-ar" };
			// Each line of "netstat -ar" output is stored as-is; nothing here parses it.
			String[] routingTable = Executor.execAndGetLines(cmd);
			remoteInformation.setRoutingTable(routingTable);
		}
		catch (Exception e)
		{			
			log.error("", e);
		}
		
		try {
			randomDebuggingUtils.addInformationAboutProcessesByName(remoteInformation, "java.exe");
		}
		catch (Exception e) {
			log.error("", e);
		}
		
		try
		{
			if(SystemUtils.IS_OS_WINDOWS)
			{
				HashMap<String, Object> jreBinContents = new HashMap<>();
	
				// The relative path is resolved against the process working directory.
				File[] bin = new File("../../jre7/bin").listFiles();
				// The first entry acts as a heading, so the file entries can be told apart in the
				// debug output.
				jreBinContents.put("JRE BIN CONTENTS", "JRE BIN CONTENS");
				for(File f : bin)
				{
					// Each value is the file size in bytes, keyed by file name.
					jreBinContents.put(f.getName(), f.length());
				}
				
				remoteInformation.addMapToDebug(jreBinContents);
			}
		}
		catch(Exception e)
		{
			log.error("", e);
		}
		
		try {
			HashMap<String, Object> netstatStatistics = new HashMap<>();
	
			String[] netstatCmd = { "netstat", "-s" };
			String[] net = Executor.execAndGetLines(netstatCmd);
			netstatStatistics.put("Netstat Statistics", net);
			
			remoteInformation.addMapToDebug(netstatStatistics);
		}
		catch (Exception e)
		{
			log.error("",  e);
		}
		
		try
		{
			if(SystemUtils.IS_OS_WINDOWS)
			{
				long secsAlive = Wmi.getRASecondsAlive();
				// The seconds are passed through Double.toString, so 3600 seconds is reported as
				// "3600.0".
				remoteInformation.addState(new HostState(null,"Time RA Process Alive","RA",Double.toString(secsAlive),"Seconds", "RA", remoteInformation.getTimeStamp()));
			}
		}
		catch(Exception e)
		{
			log.error("", e);
		}
		
		try
		{
			// Each MSSQL probe rereads the custom agent params and runs only when its key maps to
			// the string "true".
			if(GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("findMssqlPort"),"true"))
			{
				RandomDebuggingUtils.tryToFindMssqlPort();
			}
		}
		catch(Exception e)
		{
			log.error("",e);
		}
		
		try
		{
			if(GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("listMssql"),"true"))
			{
				RandomDebuggingUtils.addExecCommandOutputToJson(remoteInformation,"List MSSQL Instances", "sqlcmd -L");
			}
		}
		catch(Exception e)
		{
			log.error("",e);
		}
		
		try
		{
			if(GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("findMssqlDbNames"),"true"))
			{
				RandomDebuggingUtils.tryToFindMssqlDatabaseNames();
			}
		}
		catch(Exception e)
		{
			log.error("",e);
		}
		
		RandomDebuggingUtils.addExecCommandOutputToJson(remoteInformation, "Pagefile Info", "wmic pagefile list");
		
		try {
			HashMap<String, Object> raidOutputs = new HashMap<>();
			// Every available RaidParser bean is tried; the inner catch lets the other parsers
			// still report when one fails.
			for(RaidParser parser : raidParsers) {
				try {
					// Results are keyed by getKey(), so two parsers with the same key leave only
					// the later result.
					raidOutputs.put(parser.getKey(), parser.parseData());
				}
				catch (Exception e) {
					log.error("", e);
				}
			}
			// The map is added even when no parser produced output.
			remoteInformation.addMapToDebug(raidOutputs);
		}
		catch (Exception e) {
			log.error("", e);
		}
	}
}
