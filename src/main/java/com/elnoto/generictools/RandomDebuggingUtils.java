/*
 * Gathers diagnostic data about the host machine: file searches through an MFT scan or shell
 * commands, folder walks to a fixed depth, and output from process, service and network commands.
 * It also reads registry values, Windows event logs, MSSQL metadata over a shared-memory
 * connection, and a filtered dump of thread stacks. Results are returned, written to the log, or
 * attached to a RecordingAgentV2 debug payload through addObjectToDebug or addMapToDebug. Most
 * probes catch their own exceptions, so one failing step does not stop the rest. The non-static
 * methods depend on the injected SystemInfo, ProcessInfo and DiskInfo, so they need a
 * container-managed instance. canRunSet is state shared by the whole process, and a synchronized
 * method guards it.
 */
package com.elnoto.generictools;

import com.google.common.collect.Sets;
import com.cysalio.utils.MftRetentionGrabberUtil;
import com.cysalio.utils.SharedMemSql;
import com.cysalio.utils.objects.RetentionObject;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.libraries.communicaton.Communication;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.v2.discovery.ProcessInfo;
import com.elnoto.v2.discovery.generic.DiskInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.libraries.jsonobjects.Disk;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.RegistryUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SystemUtils;

@Default
@ApplicationScoped
public class RandomDebuggingUtils {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(RandomDebuggingUtils.class.getName());
    /**
     * Names already granted by canRun. Nothing in this class removes entries, so each name
     * succeeds once for the life of the class.
     */
    private static final Set<String> canRunSet = new HashSet<>();

    @Inject private SystemInfo systemInfo;
    @Inject private ProcessInfo processInfo;
    @Inject private DiskInfo diskInfo;

    /**
     * this is used to thread-safe run a specific piece of code once per run
     * @param name
     * @return
     */
    public static synchronized boolean canRun(String name) {
        // The logged value and the returned value agree because the check and the add happen under
        // the same class lock.
        log.debug("Checking if " + name + " can run: " + !canRunSet.contains(name));
        // Set.add is true only on the first insertion of a name. For example, canRun("x") returns
        // true and a second canRun("x") returns false.
        return canRunSet.add(name);
    }

    /**
     * Runs an MFT search for filename on one drive and collects one full path per match. A HashSet
     * drops repeated paths.
     */
    public static Set<String> findFileOnDrivebyFileName(String driveLetter, String filename) {
        Set<String> filePaths = new HashSet<>();

        MftRetentionGrabberUtil mftUtil = MftRetentionGrabberUtil.getInstance(driveLetter);
        try {
            mftUtil.configureRunAllSearch(driveLetter, true, false, filename);
            mftUtil.start();
            RetentionObject mftObj = null;
            // Reads results until getNextLine returns null.
            while ((mftObj = mftUtil.getNextLine()) != null) {
                // A result with no path is placed at the drive root. Otherwise the path and name
                // are joined with no separator added between them.
                if (mftObj.getFilePath() == null) filePaths.add(driveLetter + "\\" + mftObj.getFileName());
                else filePaths.add(driveLetter + "\\" + mftObj.getFilePath() + mftObj.getFileName());
            }
        } catch (Exception e) {
            // Paths gathered before the exception are still returned.
            log.error("", e);
        } finally {
            // The utility is closed in finally, whether the search succeeded or failed.
            mftUtil.close();
        }
        return filePaths;
    }

    /**
     * return a list of all files, of a given filename, on all drives
     * @param filename
     * @return
     */
    @Deprecated
    public Set<String> findFileOnAllDrivesByName(String filename) {
        Set<String> filePaths = new HashSet<>();
        List<Disk> disks = diskInfo.getDiskList();
        for (Disk d : disks) {
            // Each disk's directory name is reduced to a drive letter, and the per-drive sets are
            // merged so paths found twice appear once.
            filePaths.addAll(findFileOnDrivebyFileName(FormatUtils.formatPathToDriveLetter(d.getDirectoryName()), filename));
        }

        return filePaths;
    }

    /**
     * Lists every file under the drive with dir /b /s and keeps only the first numFiles lines of
     * that listing.
     */
    public static List<String> getNTopRecursiveFilesFromDrive(String driveLetter, int numFiles) {
        List<String> fileList = new ArrayList<>();
        FileRootPath drivePath = new FileRootPath(driveLetter, true);

        // The whole recursive listing is produced before any trimming, so a large drive costs the
        // full dir run even when numFiles is small.
        String cmdReply = Executor.Exec("dir " + drivePath.getAsStringWithSlash() + " /b /s");
        try (Scanner scan = new Scanner(cmdReply)) {
            // The loop stops at numFiles or at the end of the output. A numFiles of zero or less
            // gives an empty list.
            for (int k=0; k<numFiles && scan.hasNextLine(); k++) fileList.add(scan.nextLine());
        } catch (Exception e) {}

        return fileList;
    }
    /**
     * load file & grab the top N lines of the file
     * @param file
     * @param numLines
     * @return
     */
    public static List<String> getTopNLinesFromFile(File file, int numLines) {
        // A missing or unreadable file makes the Scanner constructor throw. That exception is
        // swallowed, so the result is an empty list, not an error.
        List<String> lineList = new ArrayList<>();

        try (Scanner scan = new Scanner(file)){
            for (int k=0; k<numLines && scan.hasNextLine(); k++) lineList.add(scan.nextLine());
        } catch (Exception e) {}

        return lineList;
    }

    /**
     * take a drive letter
     * run hmft on it, storing it to a foo.txt file
     * grab the top n lines of that file and return it
     * @param driveLetter
     * @param numLines
     * @return
     */
    public static List<String> getTopNLinesFromHmftRun(String driveLetter, int numLines) {
        // This stays null when an IOException is caught, so callers can receive null instead of an
        // empty list.
        List<String> topNLines = null;

        try {
            String hmftPath = BasicConfig.getResourcePath() + "//hmft.exe";
            FileRootPath drivePath = new FileRootPath(driveLetter, false);

            // The executable path is quoted so a resource path with spaces stays one argument.
            // Every backslash is stripped from the drive string. foo.txt is a relative name, so it
            // lands in the working directory.
            String execLine = "\"" + new File(hmftPath).getCanonicalPath() + "\" -3 " + drivePath.getAsStringWithSlash().replace("\\", "") + " foo.txt";
            Executor.Exec(execLine);
            // Reads the output file with the same numLines cap used for any other file.
            topNLines = getTopNLinesFromFile(new File("foo.txt"), numLines);
            // The temporary file is removed after reading, so a later call starts without it.
            FileSystemUtils.DeleteFile("foo.txt");
        } catch (IOException e) {
            log.error("", e);
        } catch (InvalidPathException e) {
            // InvalidPathException is unchecked and is passed to the caller unchanged, not logged.
            throw e;
        }

        return topNLines;
    }

    /**
     * device debugging - return all folders in "Program Files" folder, to a specific depth
     * @param layers
     * @return
     */
    public static List<String> getNLayersOfProgramFilesFolders(int layers) {
        List<String> files = new ArrayList<>();
        // Checks both Program Files folders on every file-system root. A root without them adds
        // nothing, because the walk below swallows the null listing.
        for (File root : File.listRoots()) {
            files.addAll(getFoldersNLayersDeep(new File(root.getPath() + "\\Program Files\\"), layers));
            files.addAll(getFoldersNLayersDeep(new File(root.getPath() + "\\Program Files (x86)\\"), layers));
        }
        return files;
    }

    /**
     * device debugging - return all folders in whole machine, to a specific depth
     * @param layers
     * @return
     */
    public static List<String> getNLayersOfFolders(int layers) {
        List<String> files = new ArrayList<>();
        for (File root : File.listRoots()) {
            files.addAll(getFoldersNLayersDeep(root, layers));
        }
        return files;
    }

    /**
     * device debugging - return all folders in given file (or its children) to a specific depth
     * @param file
     * @param layers - when 0, return
     * @return
     */
    public static List<String> getFoldersNLayersDeep(File file, int layers) {
        List<String> files = new ArrayList<>();
        // At depth zero only directories are reported, and plain files there are dropped. For
        // example, layers=1 on C:\ returns the immediate subfolders of C:\.
        if (layers == 0) { // return
            if (file.isDirectory()) {
                try { files.add(file.getCanonicalPath()); } catch (IOException ioE) { }
            }
            return files;
        }
        // else - go deep
        try {
            // listFiles returns null for a file or an unreadable folder. The for-each then throws
            // a NullPointerException, which is caught below and yields an empty branch. A negative
            // layers value never reaches zero, so the walk goes to the bottom of the tree and
            // reports nothing.
            for (File subFile : file.listFiles()) {
                if (subFile == null) continue;
                files.addAll(getFoldersNLayersDeep(subFile, layers - 1));
            }
        } catch (SecurityException | NullPointerException e) {
            // ignore
        }
        return files;
    }

    /**
     * device debugging - return all files (or its children) to a specific depth
     * @param file
     * @param layers - when 0, return
     * @return
     */
    public static List<String> getFilesNLayersDeep(File file, int layers) {
        List<String> files = new ArrayList<>();
        // Unlike the folder walk, a file stops the recursion and is reported at any depth, and an
        // entry at depth zero is reported whether it is a file or a folder. For example, layers=2
        // on C:\ gives the files directly in C:\ plus every entry one level inside each subfolder.
        // Empty folders above depth zero add nothing.
        if (layers == 0 || !file.isDirectory()){// return
            try { files.add(file.getCanonicalPath()); } catch (IOException ioE) { }
            return files;
        }
        // else - go deep
        try {
            for (File subFile : file.listFiles()) {
                if (subFile == null) continue;
                files.addAll(getFilesNLayersDeep(subFile, layers - 1));
            }
        } catch (SecurityException | NullPointerException e) {
            // ignore
        }
        return files;
    }

    /**
     * this is just a method to collect bulk of VMS json debug
     * @param raV2
     */
    public static void addCommonVmsDebugToJson(RecordingAgentV2 raV2) {
        // Only Windows and Linux are probed, so other systems leave raV2 unchanged. Each probe has
        // its own try so that one failure does not skip the others.
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                String command = "sc queryex type= service state= all";
                // Splitting on single spaces turns "type= service" into the separate tokens
                // "type=" and "service", which is how sc expects these option values.
                String[] lines = Executor.execAndGetLines(command.split(" "));
                raV2.addObjectToDebug("All Services", lines);
            } catch (Exception exc) { } // ignore
            try {
                String command = "tasklist /svc";
                String[] lines = Executor.execAndGetLines(command.split(" "));
                raV2.addObjectToDebug("Tasklist of Services", lines);
            } catch (Exception exc) { } // ignore
            try {
                String command = "tasklist";
                String[] lines = Executor.execAndGetLines(command.split(" "));
                raV2.addObjectToDebug("Tasklist", lines);
            } catch (Exception exc) { } // ignore

            try {
                // Two registry views are stored under different debug keys. The first holds a name
                // map and the second the full data for each installed program.
                Map<String, String> programsInRegistry = RegistryUtils.getInstalledProgramNames();
                raV2.addObjectToDebug("Installed programs in registry", programsInRegistry);
            } catch (Exception exc) { } // ignore
            try {
                Map<String, Object> programsInRegistry = RegistryUtils.getAllRegistryDataForAllInstalledPrograms();
                raV2.addObjectToDebug("Full registry dump of installed", programsInRegistry);
            } catch (Exception exc) { } // ignore

            try {
                // netstat -b adds the owning executable, -o the PID and -n numeric addresses. On
                // Windows, -b requires elevation.
                String[] netstatCmd = {"netstat", "-bon"};
                String[] routingTable = Executor.execAndGetLines(netstatCmd);
                raV2.addObjectToDebug("Netstat", routingTable);
            } catch (Exception exc) { } // ignore
        } else if (SystemUtils.IS_OS_LINUX) {
            try {
                String command = "ps axl";
                String[] lines = Executor.execAndGetLines(command.split(" "));
                raV2.addObjectToDebug("Tasklist", lines);
            } catch (Exception exc) { } // ignore

            try {
                // -a shows all sockets, -n numeric addresses, -t TCP only and -p the owning
                // program.
                String[] netstatCmd = {"netstat", "-antp"};
                String[] routingTable = Executor.execAndGetLines(netstatCmd);
                raV2.addObjectToDebug("Netstat", routingTable);
            } catch (Exception exc) { } // ignore
        }
    }

    public static TreeMap<String, Object> getLocalMachineRegistryFolderContents(String folder) {
        // Returns the value names and data under the given HKLM key, sorted by name in a TreeMap.
        // It works only on Windows.
        return Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, folder);
    }

    public static String getWindowsLogsBetweenDates(Date after, Date before) {
        File util = new File(BasicConfig.getResourcePath() + "//psloglist.exe");
        // Only the date is passed, so the time of day in after and before is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String beforeDate = sdf.format(before);
        String afterDate = sdf.format(after);
        log.debug("logs from " + afterDate + " to " + beforeDate);
        // The executable path is wrapped in quotes as a single array element. -a and -b bound the
        // range by the dates formatted above.
        String[] command = {"\"" + util.getAbsolutePath() + "\"",
                "/accepteula", "-a", afterDate, "-b", beforeDate, "-s"};
        // The same command is logged at both info and debug levels.
        log.info("LogCommand: " + GsonUtils.getPrettyBasicGson().toJson(command));
        log.debug(GsonUtils.getPrettyBasicGson().toJson(command));
        return Executor.Exec(command);
    }

    /**
     * debugging - take a file, encode it to base64, and add to raV2
     * @param raV2
     * @param debugMapLocation
     * @param filePath
     */
    public static RecordingAgentV2 addRandomFileAsBase64ToJson(RecordingAgentV2 raV2, String debugMapLocation, String filePath) {
        // A missing file leaves raV2 untouched. The same object is returned, so calls can be
        // chained.
        try {
            if (FileSystemUtils.FileExists(filePath)) {
                String base64FileData = Communication.encodeFileToBase64Binary(filePath);
                HashMap<String, Object> map = new HashMap<>();
                // A single-entry map puts the encoded content under the caller's debugMapLocation
                // key.
                map.put(debugMapLocation, base64FileData);
                raV2.addMapToDebug(map);
            }
        } catch (Exception exc) {
            log.error("Exception grabbing random file: " + filePath, exc);
        }
        return raV2;
    }

    // debugging - take a file, decode it, and convert to file
    public static void convertBase64FileToFile(String filePath, String outputPath) {
        // Reverses addRandomFileAsBase64ToJson: the text is read whole, and commons-codec decoding
        // skips characters outside the Base64 alphabet, such as line breaks.
        String base64 = FileSystemUtils.ReadTextFile(filePath);
        byte[] data = Base64.decodeBase64(base64);
        // FileOutputStream truncates an existing outputPath before writing.
        try (OutputStream stream = new FileOutputStream(outputPath)) {
            stream.write(data);
        } catch (IOException e) {
            log.error("Could not write " + outputPath, e);
        }
    }

    /**
     * gets process data for processes of the given name, together with the SIGAR process data
     * @param raV2
     * @param processName
     * @return
     */
    public RecordingAgentV2 addInformationAboutProcessesByName(RecordingAgentV2 raV2, String processName) {
        // For each matching process, the map receives two entries: the PID holding ProcessInfo's
        // record as JSON, and PID plus "-sigar" holding SystemInfo's record for the same PID.
        HashMap<String, Object> map = new HashMap<>();

        Collection<ProcessItem> processes = processInfo.getProcesses();
        Map<Long, ProcessItem> pidToSigarProc = systemInfo.getProcessListAsMapOfPidToProcessItem();

        for (ProcessItem proc : processes) {
            // The match is exact and case-sensitive. A null processName throws a
            // NullPointerException on the first process.
            if (processName.equals(proc.getName())) {
                // A matching pid absent from the SIGAR map (the process has exited) keeps no
                // arguments, and its SIGAR entry is null.
                if (pidToSigarProc.get(proc.getProcessId()) != null)
                    proc.setExecutableProcessArguments(pidToSigarProc.get(proc.getProcessId()).getExecutableProcessArguments());
                // Serialized after the argument copy, so the JSON includes arguments taken from
                // the SIGAR record when one exists.
                map.put(proc.getProcessId() + "", GsonUtils.getBasicGson().toJson(proc));
                // When no SIGAR record exists, Gson serializes null as the text "null".
                map.put(proc.getProcessId() + "-sigar", GsonUtils.getBasicGson().toJson(pidToSigarProc.get(proc.getProcessId())));
            }
        }

        // The map is added even when no process matched, in which case it is empty.
        raV2.addMapToDebug(map);

        return raV2;
    }

    /**
     * executes given command and adds to debug
     * @param raV2
     * @param mapName
     * @param cmd
     */
    public static void addExecCommandOutputToJson(RecordingAgentV2 raV2, String mapName, String cmd) {
        try {
            HashMap<String, Object> mapOfCmd = new HashMap<>();
            // The command is split on single spaces, so an argument that contains a space, such as
            // a quoted path, becomes several tokens.
            String[] routingTable = (Executor.execAndGetLines(cmd.split(" ")));
            mapOfCmd.put(mapName, routingTable);
            raV2.addMapToDebug(mapOfCmd);
        } catch (Exception exc) {
            log.error("", exc);
        }
    }

    public static void tryToFindMssqlPort() {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("FindMSSQLsPort");

        // Asks the local SQL Server's connection view which TCP ports its current connections use.
        // Only non-null ports are returned, each listed once.
        final String query = "SELECT DISTINCT local_tcp_port FROM sys.dm_exec_connections WHERE local_tcp_port IS NOT NULL";

        try {
            SharedMemSql sql = new SharedMemSql(BasicConfig.getHostName());
            List<HashMap<String, String>> res = sql.runQuery(query, "nuttin");
            logger.info("Results of trying to get MSSQL Port: " + GsonUtils.getPrettyBasicGson().toJson(res));
        } catch (Exception ex) {
            logger.error("Error", ex);
        }
    }

    public static void tryToFindTableNamesFromDB(String dbName) {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("FindMSSQLsDBNames");

        // The catalog filter takes dbName as a parameter; runQuery also selects that database.
        final String query = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_CATALOG=?";

        try {
            SharedMemSql sql = new SharedMemSql(BasicConfig.getHostName());
            List<HashMap<String, String>> res = sql.runQuery(query, dbName, dbName);
            logger.info(String.format("All tables from (%s) db: %s", dbName, GsonUtils.getPrettyBasicGson().toJson(res)));
        } catch (Exception ex) {
            logger.error("Error", ex);
        }
    }

    public static void tryToFindMssqlDatabaseNames() {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("FindDBTables");

        // Lists the name, id and creation date of each database on the local server.
        final String query = "SELECT name, database_id, create_date FROM sys.databases";

        try {
            SharedMemSql sql = new SharedMemSql(BasicConfig.getHostName());
            List<HashMap<String, String>> res = sql.runQuery(query, "nuttin");
            logger.info("Results of trying to get Database names: " + GsonUtils.getPrettyBasicGson().toJson(res));
        } catch (Exception ex) {
            logger.error("Error", ex);
        }
    }

    /**
     * A stack starting with any of these frames is dropped. This covers threads idle in socket
     * receive, accept or read, threads parked, and Quartz worker threads. The entries contain
     * "\n\t" because stacks are joined that way below, so a prefix can span the first two frames.
     */
    private static final Set<String> IGNORED_PREFIXES = Sets.newHashSet(
            "java.net.DualStackPlainDatagramSocketImpl.socketReceiveOrPeekData(Native Method)\n" +
                    "\tjava.net.DualStackPlainDatagramSocketImpl",

            "sun.misc.Unsafe.park(Native Method)\n" +
                    "\tjava.util.concurrent.locks.LockSupport.park"
            ,
            "java.net.DualStackPlainSocketImpl.accept0(Native Method)\n" +
                    "\tjava.net.DualStackPlainSocketImpl.socketAccept",
    "org.quartz.simpl.SimpleThreadPool$WorkerThread.run",
    "java.net.SocketInputStream.socketRead0(Native Method)\n\tjava.net.SocketInputStream.read");

    /**
     * A stack containing any of these strings anywhere is dropped.
     * "getAllRunningThreadsStackTraces" removes the stack of the thread doing the dump.
     */
    private static final Set<String> IGNORED_INFIXES = Sets.newHashSet("java.lang.ref.Finalizer$FinalizerThread.run",
            "getAllRunningThreadsStackTraces");

    /**
     * Drops a stack only when it equals this text exactly. The text includes source line numbers,
     * so only a Timer thread with exactly these frames and lines is removed.
     */
    private static final Set<String> IGNORED_MATCH_ALL = Sets.newHashSet(
            "java.lang.Object.wait(Native Method)\n" +
            "\tjava.lang.Object.wait(Object.java:503)\n" +
            "\tjava.util.TimerThread.mainLoop(Timer.java:526)\n" +
            "\tjava.util.TimerThread.run(Timer.java:505)");

    /**
     * Empty, so the endsWith check below has no effect until entries are added.
     */
    private static final Set<String> IGNORED_POSTFIXES = Sets.newHashSet();

    public static List<String> getAllRunningThreadsStackTraces() {
        // A snapshot of every live thread's stack at the moment of the call.
        Collection<StackTraceElement[]> threadSet = Thread.getAllStackTraces().values();
        List<String> stackTraces = new ArrayList<>();
        for (StackTraceElement[] elem : threadSet) {
            // Stacks of three frames or fewer are skipped before any filtering.
            if (elem.length <= 3) continue; // too short to be a useful stack trace
            StringBuilder bld = new StringBuilder();
            for (int k=0; k<elem.length; k++) {
                // Frames are joined as "frame\n\tframe", which is the format the ignore sets are
                // written in.
                if (k!=0) bld.append('\n').append('\t');
                bld.append(elem[k]);
            }
            stackTraces.add(bld.toString());
        }

        List<String> cleanedList = new ArrayList<>();
        for (String st : stackTraces) {
            boolean doAdd = true;
            // Any match in any set clears doAdd. The later loops still run but cannot set it back
            // to true.
            for (String blockedStr : IGNORED_PREFIXES)
                if (st.startsWith(blockedStr)) { doAdd = false; break; }
            
            for (String blockedStr : IGNORED_INFIXES)
                if (st.contains(blockedStr)) { doAdd = false; break; }

            for (String blockedStr : IGNORED_POSTFIXES)
                if (st.endsWith(blockedStr)) { doAdd = false; break; }

            for (String blockedStr : IGNORED_MATCH_ALL)
                if (st.equals(blockedStr)) { doAdd = false; break; }

            if (doAdd) {
                cleanedList.add(st);
            }
        }

        // A timestamp goes at index 0 after filtering, so it is never filtered out.
        cleanedList.add(0, new Date().toString());

        return cleanedList;
    }

    /**
     * @param s1
     * @param s2
     * @return
     */
    public static String compareTwoStrings(String s1, String s2) {
        // Builds five lines: s1, s2, a row of '=' as long as the longer string, then two rows
        // showing only the differing characters. For example, "abc" against "abd" gives "--c" and
        // "--d".
        String output = s1; // copy input; we'll attach stuff to the end of this output
        output += ('\n' + s2);
        String s1Out="";
        String s2Out="";
        int longestLen = Math.max(s1.length(), s2.length());
        for (int k=0; k<longestLen; k++) {
            char c1 = '-';
            char c2 = '-';
            // Past the end of the shorter string, '-' stands in for its character. So "ab" against
            // "abc" gives "---" and "--c", and a real '-' facing a missing character shows as
            // equal.
            if (k < s1.length()) c1 = s1.charAt(k);
            if (k < s2.length()) c2 = s2.charAt(k);
            if (c1==c2) {
                s1Out += '-';
                s2Out += '-';
            } else {
                s1Out += c1;
                s2Out += c2;
            }
        }

        String middleLine = "";
        for (int k=0; k<longestLen; k++) middleLine += '=';

        output += ('\n' + middleLine);
        output += ('\n' + s1Out);
        output += ('\n' + s2Out);

        return output;
    }
}
