/*
 * Reads the host's TCP connections and counters on both platforms. On Linux it parses
 * /proc/net/tcp, tcp6 and snmp, and names each socket's owner by matching inodes found under
 * /proc/PID/fd. On Windows it parses netstat output and names owners by PID from tasklist.
 * getTcpConnections picks the platform, and getNetstatInfo maps its result to NetstatItem,
 * dropping the program name.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * The host's TCP connections and TCP counters: /proc/net on Linux, netstat and tasklist on
 * Windows.
 */
@ApplicationScoped
@Default
public class NetstatInfo {
	private static Logger log = Logger.getLogger(NetstatInfo.class.getName());
	private static final String procNet = "/proc/net";
	/**
	 * Indexed by the hex state column of /proc/net/tcp; slot 0 is empty so that "01" gives
	 * ESTABLISHED and "0A" (10) gives LISTEN.
	 */
	private static final String[] LINUX_STATES = { "", "ESTABLISHED", "SYN_SENT", "SYN_RECV", "FIN_WAIT1",
			"FIN_WAIT2", "TIME_WAIT", "CLOSE", "CLOSE_WAIT", "LAST_ACK", "LISTEN", "CLOSING" };
	/**
	 * Groups: local address, port, remote address, port, state, PID; greedy \S+ splits at the last
	 * colon, so "[::1]:135" yields "[::1]" and "135".
	 */
	private static final Pattern WIN_TCP = Pattern
			.compile("\\s*TCP\\s+(\\S+):(\\d+)\\s+(\\S+):(\\d+)\\s+(\\S+)\\s+(\\d+)\\s*");
	/**
	 * The lazy name with a trailing \s* keeps spaces out of the name, so "  Active Opens   = 12"
	 * yields "Active Opens" and "12".
	 */
	private static final Pattern WIN_STAT = Pattern.compile("\\s*([A-Za-z][A-Za-z ]*?)\\s*=\\s*(\\d+)\\s*");

	/** One TCP connection of this host and the program that holds it (null when unknown). */
	public static class TcpConnection {
		public InetAddress localIp;
		public long localPort;
		public InetAddress remoteIp;
		public long remotePort;
		public String state;
		public String exe;
	}

	/** The TCP counters since boot (ActiveOpens, CurrEstab, RetransSegs...), type "TCP", unit "Count". */
	public Collection<ValueDescState> getTCPStats() {
		List<ValueDescState> stats = new ArrayList<>();
		if (SystemUtils.IS_OS_WINDOWS) {
			for (String line : Executor.execAndGetLines(new String[] { "netstat", "-s", "-p", "tcp" })) {
				Matcher m = WIN_STAT.matcher(line);
				if (m.matches()) {
					// Spaces are removed so the Windows names match the Linux style, e.g.
					// "ActiveOpens".
					stats.add(new ValueDescState(m.group(1).replace(" ", ""), "TCP", m.group(2), "Count"));
				}
			}
			return stats;
		}
		try {
			String[] header = null;
			for (String line : Files.readAllLines(Paths.get(procNet, "snmp"))) {
				// /proc/net/snmp has two "Tcp:" lines: the first holds the field names and the
				// second holds the values; the two are paired by position.
				if (!line.startsWith("Tcp:")) {
					continue;
				}
				String[] parts = line.substring(4).trim().split("\\s+");
				if (header == null) {
					header = parts;
				} else {
					// Stops at the shorter line, so a value with no header, or a header with no
					// value, is dropped.
					for (int i = 0; i < header.length && i < parts.length; i++) {
						stats.add(new ValueDescState(header[i], "TCP", parts[i], "Count"));
					}
				}
			}
		} catch (IOException e) {
			// Whatever was collected before the failure, possibly nothing, is still returned.
			log.warn("No TCP counters: " + e.getMessage());
		}
		return stats;
	}

	/** The TCP connections, remote side as the device: (local ip, port, remote ip, port, state). */
	public Collection<NetstatItem> getNetstatInfo() {
		List<NetstatItem> items = new ArrayList<>();
		for (TcpConnection c : getTcpConnections()) {
			items.add(new NetstatItem(c.localIp, c.localPort, c.remoteIp, c.remotePort, c.state));
		}
		return items;
	}

	/** Every TCP connection (listening sockets included) with the name of the program that holds it. */
	public List<TcpConnection> getTcpConnections() {
		return SystemUtils.IS_OS_WINDOWS ? windowsConnections() : linuxConnections();
	}

	private List<TcpConnection> windowsConnections() {
		Map<String, String> exeByPid = new HashMap<>();
		for (String line : Executor.execAndGetLines(new String[] { "tasklist", "/fo", "csv", "/nh" })) {
			// Splitting on "," keeps a field such as "10,000 K" whole: from
			// "svchost.exe","1234",... cols[0] is "svchost.exe with its quote and cols[1] is 1234
			// with its quote, and both quotes are stripped next.
			String[] cols = line.split("\",\"");
			if (cols.length > 1) {
				exeByPid.put(cols[1].replace("\"", ""), cols[0].replace("\"", ""));
			}
		}
		List<TcpConnection> result = new ArrayList<>();
		for (String line : Executor.execAndGetLines(new String[] { "netstat", "-ano", "-p", "TCP" })) {
			Matcher m = WIN_TCP.matcher(line);
			// Header and blank lines fail the pattern and are skipped.
			if (!m.matches()) {
				continue;
			}
			try {
				TcpConnection c = new TcpConnection();
				c.localIp = InetAddress.getByName(m.group(1).replaceAll("[\\[\\]]", ""));
				c.localPort = Long.parseLong(m.group(2));
				c.remoteIp = InetAddress.getByName(m.group(3).replaceAll("[\\[\\]]", ""));
				c.remotePort = Long.parseLong(m.group(4));
				c.state = m.group(5);
				// A PID that tasklist did not list leaves exe null.
				c.exe = exeByPid.get(m.group(6));
				result.add(c);
			} catch (UnknownHostException e) {
				log.debug("Unreadable netstat line " + line);
			}
		}
		return result;
	}

	private List<TcpConnection> linuxConnections() {
		Map<String, String> exeByInode = socketOwners();
		List<TcpConnection> result = new ArrayList<>();
		for (String file : new String[] { "tcp", "tcp6" }) {
			List<String> lines;
			try {
				// A missing file, such as tcp6 on a host without IPv6, is skipped.
				lines = Files.readAllLines(Paths.get(procNet, file));
			} catch (IOException e) {
				continue;
			}
			// Skips the header line; Math.min keeps an empty file from throwing.
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
				String[] cols = line.trim().split("\\s+");
				if (cols.length < 10) {
					continue;
				}
				try {
					TcpConnection c = new TcpConnection();
					String[] local = cols[1].split(":");
					String[] remote = cols[2].split(":");
					c.localIp = InetAddress.getByAddress(procAddress(local[0]));
					c.localPort = Long.parseLong(local[1], 16);
					c.remoteIp = InetAddress.getByAddress(procAddress(remote[0]));
					c.remotePort = Long.parseLong(remote[1], 16);
					int st = Integer.parseInt(cols[3], 16);
					// A state beyond the table keeps its raw hex text.
					c.state = st < LINUX_STATES.length ? LINUX_STATES[st] : cols[3];
					// Column 9 is the socket inode, the key that socketOwners builds.
					c.exe = exeByInode.get(cols[9]);
					result.add(c);
				} catch (UnknownHostException | RuntimeException e) {
					log.debug("Unreadable " + file + " line " + line);
				}
			}
		}
		return result;
	}

	/** /proc/net hex address: each 32-bit word in host (little-endian) order. */
	static byte[] procAddress(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int word = 0; word < out.length / 4; word++) {
			for (int b = 0; b < 4; b++) {
				// Reverses the bytes within each 4-byte word: for "0100007F" it takes "7F", "00",
				// "00", "01", giving 127.0.0.1. A tcp6 address of 32 hex digits gives 4 words, or
				// 16 bytes.
				int src = (word * 4 + 3 - b) * 2;
				out[word * 4 + b] = (byte) Integer.parseInt(hex.substring(src, src + 2), 16);
			}
		}
		return out;
	}

	/** Socket inode -> name of the process holding it, from /proc/PID/fd (what this user may read). */
	private static Map<String, String> socketOwners() {
		Map<String, String> owners = new HashMap<>();
		// Only numeric entries are process directories; null when /proc is absent, giving an empty
		// map.
		File[] procs = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
		if (procs == null) {
			return owners;
		}
		for (File proc : procs) {
			File[] fds = new File(proc, "fd").listFiles();
			// Null for processes whose descriptors this user cannot read.
			if (fds == null) {
				continue;
			}
			String comm = null;
			for (File fd : fds) {
				try {
					String target = Files.readSymbolicLink(fd.toPath()).toString();
					if (target.startsWith("socket:[")) {
						if (comm == null) {
							// Read at most once per process, and only when the process holds a
							// socket.
							comm = new String(Files.readAllBytes(new File(proc, "comm").toPath())).trim();
						}
						// "socket:[12345]" gives "12345". When several processes share one socket,
						// the one scanned last wins.
						owners.put(target.substring(8, target.length() - 1), comm);
					}
				} catch (IOException | RuntimeException e) {
					// the process or descriptor went away
				}
			}
		}
		return owners;
	}
}
