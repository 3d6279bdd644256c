/*
 * Windows disk discovery. getDiskList asks OSHI for the file stores and returns one Disk per
 * store, with only its mount set as the directory name. The private helpers each run a console
 * command through Executor for one drive and pull a single value out of the text reply: the volume
 * label from vol, the dirty flag and 8dot3 setting from fsutil queries, and three write counters
 * from fsutil fsinfo statistics. The fsutil helpers return null off Windows or when no expected
 * text is found, and getHumanName returns null when parsing throws.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.DiskInfo;
import com.elnoto.v2.libraries.jsonobjects.Disk;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import oshi.SystemInfo;
import oshi.software.os.OSFileStore;

@Windows
@Default
@ApplicationScoped
@Deprecated
public class DiskInfoWindows extends DiskInfo
{
	/**
	 * Entries are logged under the DiskInfo category, sharing the base class's logger name.
	 */
	private static Logger log = CustomLoggerAwareLogger.getLogger(DiskInfo.class);
	
	public DiskInfoWindows() {}

	@Override
	@Deprecated
	public List<Disk> getDiskList()
	{
		List<Disk> disks = new ArrayList<>();
		
		SystemInfo systemInfo = new SystemInfo();
		for (OSFileStore fileStore : systemInfo.getOperatingSystem().getFileSystem().getFileStores())
		{
			Disk disk = new Disk();
			disk.setDirectoryName(fileStore.getMount());
			disks.add(disk);
		}
		return disks;
	}
	
	private String getHumanName(String driveName)
	{
		Integer debugBegin = null;
		Integer debugEnd = null;
		
		try
		{
			// Only the first character of driveName is used as the drive letter, so D:\ runs vol
			// D:.
			String tempStr = Executor.Exec("vol " + driveName.charAt(0) + ":");
			String firstLine = tempStr.split("\n")[0];	//" Volume in drive C is Windows"
			if (firstLine.trim().endsWith("has no label."))
			{
				return "Local Disk";
			}
			else
			{
				// The label starts just after the first "is" in the line and stops before the
				// line's last character, which is dropped; trim then removes surrounding spaces.
				int substrBegin = firstLine.indexOf("is") + 2; 
				int substrEnd = firstLine.length() - 1;
				
				// These are set outside the substring call so the catch block can print the bounds
				// that made it fail.
				debugBegin = substrBegin;
				debugEnd = substrEnd;
				
				return firstLine.substring(substrBegin, substrEnd).trim();
			}
		}
		catch (Exception e)
		{
			System.err.println("getHumanName substring(" + debugBegin + ", " + debugEnd + ")");
			log.error("", e);
		}
		
		return null;
	}
	
	private String getDirtyValue(String driveName)
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			String query = "fsutil dirty query ";
			// Every backslash is removed, so C:\ becomes C:.
			String driveLetter = driveName.replace("\\", "");
			if (driveLetter.endsWith("\\"))
				driveLetter = driveLetter.substring(0, driveLetter.length() - 1);
			
			String dirtyReply = Executor.Exec(query + driveLetter);
			// Matching is case-sensitive on fixed English phrases, and any other reply returns
			// null.
			if (dirtyReply.contains("NOT Dirty"))
			{
				return "Not Dirty";
			}
			else if (dirtyReply.contains("is Dirty"))
			{
				return "Dirty";
			}
		}
		return null;
	}
	
	private String get8Dot3(String driveName)
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			String query = "fsutil 8dot3name query ";
			String driveLetter = driveName.replace("\\", "");
			
			String eightDot3Reply = Executor.Exec(query + driveLetter);
			if (eightDot3Reply.contains("8dot3 name creation is enabled"))
			{
				return "Enabled";
			}
			else if (eightDot3Reply.contains("8dot3 name creation is disabled"))
			{
				return "Disabled";
			}
		}
		return null;
	}

	private Long getUserFileWriteBytes(String driveName)
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			String query = "fsutil fsinfo statistics ";
			String driveLetter = driveName.replace("\\", "");
			
			String fsutilReply = Executor.Exec(query + driveLetter);
			// The reply is read line by line, and try-with-resources closes the Scanner.
			try (Scanner scan = new Scanner(fsutilReply))
			{
				while (scan.hasNextLine())
				{
					String line = scan.nextLine();
					if (line.startsWith("UserFileWriteBytes"))
					{
						String[] splitLine = line.split(":");
						// The text after the first colon is decoded. Long.decode accepts decimal,
						// 0x hex or leading-zero octal, so 0x10 gives 16, and a non-numeric value
						// throws NumberFormatException.
						return Long.decode(splitLine[1].trim());
					}
				}
			}
		}
		return null;
	}

	private Long getUserFileWrites(String driveName)
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			String query = "fsutil fsinfo statistics ";
			String driveLetter = driveName.replace("\\", "");
			
			String fsutilReply = Executor.Exec(query + driveLetter);
			try (Scanner scan = new Scanner(fsutilReply))
			{
				while (scan.hasNextLine())
				{
					String line = scan.nextLine();
					// UserFileWriteBytes also starts with UserFileWrites, so the first of those
					// lines in the reply is the one decoded.
					if (line.startsWith("UserFileWrites"))
					{
						String[] splitLine = line.split(":");
						return Long.decode(splitLine[1].trim());
					}
				}
			}
		}
		return null;
	}

	private Long getUserDiskWrites(String driveName)
	{
		if (SystemUtils.IS_OS_WINDOWS)
		{
			String query = "fsutil fsinfo statistics ";
			String driveLetter = driveName.replace("\\", "");
			
			String fsutilReply = Executor.Exec(query + driveLetter);
			try (Scanner scan = new Scanner(fsutilReply))
			{
				while (scan.hasNextLine())
				{
					String line = scan.nextLine();
					// Only the first line with this prefix is read, and null is returned when none
					// appears.
					if (line.startsWith("UserDiskWrites"))
					{
						String[] splitLine = line.split(":");
						return Long.decode(splitLine[1].trim());
					}
				}
			}
		}
		return null;
	}
}
