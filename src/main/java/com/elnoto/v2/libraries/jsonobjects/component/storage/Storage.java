/*
 * Abstract Component base for volumes, disk groups, disks and partitions. It holds size and state
 * fields and read/write performance counters as protected fields that subclasses can use directly.
 * getChildren narrows the Component children to Storage ones, which is how a volume reaches its
 * partitions and a group its disks and spans. Each getter returns its field as stored and each
 * setter replaces it, with no conversion.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.Collection;

/**
 * Base of the storage components (volumes, disk groups, disks, partitions): size, state and the
 * performance counters. Its storage children are its children of type Storage.
 */
public abstract class Storage extends Component {
	private static final long serialVersionUID = 1L;

	protected String mountName;
	/**
	 * Boxed, so null means not set rather than zero.
	 */
	protected Long size;
	protected String status;
	protected String description;
	/**
	 * unitSize is kept apart from size; nothing here derives one from the other.
	 */
	protected Long unitSize;
	protected String adapterId;
	/**
	 * The total and per-direction IOPS are separate fields. Setting iopsRead and iopsWrite does
	 * not update iops, so each must be set on its own.
	 */
	protected Double iops;
	protected Double iopsRead;
	protected Double iopsWrite;
	/**
	 * Request size, queue depth, latency and throughput each come as a read and write pair, stored
	 * independently with no unit conversion.
	 */
	protected Double requestSizeRead;
	protected Double requestSizeWrite;
	protected Double queueDepthRead;
	protected Double queueDepthWrite;
	protected Double latencyRead;
	protected Double latencyWrite;
	protected Double throughputRead;
	protected Double throughputWrite;
	/**
	 * diskTime has no read/write split and stays null until set.
	 */
	protected Double diskTime;

	/** The storage children (a volume's partitions and disk groups, a group's disks...). */
	public Collection<? extends Storage> getChildren() {
		// Filters by Storage, so non-storage children are left out; the result is what
		// getComponentsSubtype returns, not a copy made here.
		return getComponentsSubtype(Storage.class);
	}

	public String getMountName() {
		return mountName;
	}

	public void setMountName(String mountName) {
		this.mountName = mountName;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUnitSize(Long unitSize) {
		this.unitSize = unitSize;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public Double getIops() {
		return iops;
	}

	public void setIops(Double iops) {
		this.iops = iops;
	}

	public Double getIopsRead() {
		return iopsRead;
	}

	public void setIopsRead(Double iopsRead) {
		this.iopsRead = iopsRead;
	}

	public Double getIopsWrite() {
		return iopsWrite;
	}

	public void setIopsWrite(Double iopsWrite) {
		this.iopsWrite = iopsWrite;
	}

	public Double getRequestSizeRead() {
		return requestSizeRead;
	}

	public void setRequestSizeRead(Double requestSizeRead) {
		this.requestSizeRead = requestSizeRead;
	}

	public Double getRequestSizeWrite() {
		return requestSizeWrite;
	}

	public void setRequestSizeWrite(Double requestSizeWrite) {
		this.requestSizeWrite = requestSizeWrite;
	}

	public Double getQueueDepthRead() {
		return queueDepthRead;
	}

	public void setQueueDepthRead(Double queueDepthRead) {
		this.queueDepthRead = queueDepthRead;
	}

	public Double getQueueDepthWrite() {
		return queueDepthWrite;
	}

	public void setQueueDepthWrite(Double queueDepthWrite) {
		this.queueDepthWrite = queueDepthWrite;
	}

	public Double getLatencyRead() {
		return latencyRead;
	}

	public void setLatencyRead(Double latencyRead) {
		this.latencyRead = latencyRead;
	}

	public Double getLatencyWrite() {
		return latencyWrite;
	}

	public void setLatencyWrite(Double latencyWrite) {
		this.latencyWrite = latencyWrite;
	}

	public Double getThroughputRead() {
		return throughputRead;
	}

	public void setThroughputRead(Double throughputRead) {
		this.throughputRead = throughputRead;
	}

	public Double getThroughputWrite() {
		return throughputWrite;
	}

	public void setThroughputWrite(Double throughputWrite) {
		this.throughputWrite = throughputWrite;
	}

	public Double getDiskTime() {
		return diskTime;
	}

	public void setDiskTime(Double diskTime) {
		this.diskTime = diskTime;
	}
}
