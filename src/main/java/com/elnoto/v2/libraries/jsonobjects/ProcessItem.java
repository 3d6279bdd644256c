/*
 * Records one process, or one executable's group of processes, as a Component. It holds identity
 * (name, arguments, id, start time) plus load figures for threads, CPU, three memory sizes and
 * overall I/O reads and writes. Each field is filled by its own setter and stays null until then.
 * Only the identity fields can be read back here, so the load figures are only carried along with
 * the object.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * A process (or the group of processes of one executable) running on the host.
 */
public class ProcessItem extends Component {
	private static final long serialVersionUID = 1L;

	private String executableName;
	private String executableProcessArguments;
	private Long processId;
	/** Epoch ms. */
	private Long startTime;
	private Long stateThreads;
	/**
	 * Kept as a Double so fractional shares survive; no range is enforced.
	 */
	private Double cpuPercent;
	/**
	 * These are three separate sizes, each set on its own; none is derived from another.
	 */
	private Long memorySize;
	private Long privateMemorySize;
	private Long virtualMemorySize;
	private Long ioOverallRead;
	private Long ioOverallWrite;

	public String getExecutableName() {
		return executableName;
	}

	public void setExecutableName(String executableName) {
		this.executableName = executableName;
	}

	public String getExecutableProcessArguments() {
		return executableProcessArguments;
	}

	public void setExecutableProcessArguments(String executableProcessArguments) {
		this.executableProcessArguments = executableProcessArguments;
	}

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setStateThreads(Long stateThreads) {
		this.stateThreads = stateThreads;
	}

	public void setCpuPercent(Double cpuPercent) {
		this.cpuPercent = cpuPercent;
	}

	public void setMemorySize(Long memorySize) {
		this.memorySize = memorySize;
	}

	public void setPrivateMemorySize(Long privateMemorySize) {
		this.privateMemorySize = privateMemorySize;
	}

	public void setVirtualMemorySize(Long virtualMemorySize) {
		this.virtualMemorySize = virtualMemorySize;
	}

	public void setIOOverallRead(Long ioOverallRead) {
		this.ioOverallRead = ioOverallRead;
	}

	public void setIOOverallWrite(Long ioOverallWrite) {
		this.ioOverallWrite = ioOverallWrite;
	}
}
