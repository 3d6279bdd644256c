package com.elnoto.db.firmware;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * A firmware upgrade job as the server sends it (the "job" part of sendFirmware) and as the job table
 * keeps it. The id is the server's job id.
 */
@DatabaseTable(tableName = "firmware_job")
public class FirmwareUpgradeDto {
	private static Logger log = Logger.getLogger(FirmwareUpgradeDto.class);
	private static final int DEFAULT_BATCH_SIZE = 1;

	/**
	 * Not generated: the server's job id is stored as is, so creating a second row with the same
	 * id fails as a duplicate key.
	 */
	@DatabaseField(id = true)
	private Long id;
	/**
	 * Set when the object is constructed; indexed because getFirstJobByDate orders by it.
	 */
	@DatabaseField(index = true)
	private Date createdDate = new Date();
	@DatabaseField
	private Integer batchSize;
	/**
	 * Stored as Java-serialized bytes, so Firmware must stay Serializable for stored rows to read
	 * back.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Firmware firmware;

	public FirmwareUpgradeDto() {
	}

	public Long getId() {
		return id;
	}

	/**
	 * Throws NullPointerException when id is null, as the Long is unboxed.
	 */
	public String getIdAsString() {
		return Long.toString(id);
	}

	public Firmware getFirmware() {
		return firmware;
	}

	/** The batch size the job names, or 1 when it names none or one below 1. */
	public int getSafeBatchSize() {
		// Examples: null gives 1, 0 gives 1, -3 gives 1, 5 gives 5.
		return batchSize == null || batchSize < 1 ? DEFAULT_BATCH_SIZE : batchSize;
	}

	@Override
	public String toString() {
		return "FirmwareUpgradeDto[id=" + id + ", createdDate=" + createdDate + ", batchSize=" + batchSize + ", firmware="
				+ firmware + "]";
	}

	/**
	 * ORMLite stores enum fields by constant name, so renaming a constant leaves stored rows
	 * unreadable.
	 */
	public enum JobStatus {
		Pending, InProgress, Completed, NotExist
	}

	/** The firmware file of a job: the version it installs, the SHA-256 of the file, and where it was saved. */
	public static class Firmware implements Serializable {
		/**
		 * Changing this makes the Firmware stored in existing job rows fail to deserialize.
		 */
		private static final long serialVersionUID = 1L;

		private String version;
		private String sha256;
		private String filePath;

		public String getVersion() {
			return version;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		/** True when the file exists and its SHA-256 is the one the job carries. */
		public boolean isFileVerified() {
			// A missing path or hash, or a path that is not a regular file, gives false without
			// reading anything.
			if (filePath == null || sha256 == null || !new File(filePath).isFile())
				return false;
			try (InputStream in = Files.newInputStream(new File(filePath).toPath())) {
				// sha256Hex yields lower-case hex; ignoring case also accepts a job hash in upper
				// case.
				return sha256.equalsIgnoreCase(DigestUtils.sha256Hex(in));
			} catch (IOException e) {
				log.error("Could not read firmware file " + filePath, e);
				// A read failure counts the same as a hash mismatch.
				return false;
			}
		}

		@Override
		public String toString() {
			return "Firmware[version=" + version + ", sha256=" + sha256 + ", filePath=" + filePath + "]";
		}
	}

	/** One camera of a job: a row of the device table. User name and password are set at run time only. */
	public static class CameraTarget {
		@DatabaseField(generatedId = true)
		private Integer id;
		/**
		 * Indexed for the per-job queries of FwDeviceDao.
		 */
		@DatabaseField(index = true)
		private Long jobId;
		@DatabaseField
		private String ipAddress;
		@DatabaseField
		private String manufacturer;
		@DatabaseField
		private JobStatus status;
		@DatabaseField
		private boolean aborted;
		@DatabaseField
		private String startVersion;
		@DatabaseField
		private String finalVersion;
		private transient String username;
		private transient String password;

		public CameraTarget() {
		}

		public static DatabaseTableConfig<CameraTarget> getDatabaseTableConfig() {
			// A null field list makes ORMLite take the columns from the @DatabaseField
			// annotations.
			return new DatabaseTableConfig<>(CameraTarget.class, "firmware_device", null);
		}

		public Long getJobId() {
			return jobId;
		}

		public void setJobId(Long jobId) {
			this.jobId = jobId;
		}

		public JobStatus getStatus() {
			return status;
		}

		public void setStatus(JobStatus status) {
			this.status = status;
		}

		public InetAddress getIpAddress() {
			try {
				// A host name here causes a name lookup; an unresolvable value is logged and gives
				// null.
				return ipAddress == null ? null : InetAddress.getByName(ipAddress);
			} catch (UnknownHostException e) {
				log.error("Invalid camera address " + ipAddress, e);
				return null;
			}
		}

		public String getManufacturer() {
			return manufacturer;
		}

		public boolean isAborted() {
			return aborted;
		}

		public void setAborted(boolean aborted) {
			this.aborted = aborted;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getStartVersion() {
			return startVersion;
		}

		public void setStartVersion(String startVersion) {
			this.startVersion = startVersion;
		}

		public void setFinalVersion(String finalVersion) {
			this.finalVersion = finalVersion;
		}

		/** The upgrade left the camera on the version it started with. */
		public boolean isReverted() {
			// A null start version is never reverted, whatever the final version.
			return startVersion != null && startVersion.equals(finalVersion);
		}

		/** The camera ended on the job's version; a job without a version counts any new version. */
		public boolean succeeded(Firmware firmware) {
			// Examples: start "1.0", final "1.1", job version null gives true; job version "1.2"
			// gives false; a null final version always gives false.
			if (finalVersion == null)
				return false;
			if (firmware == null || firmware.getVersion() == null)
				return !finalVersion.equals(startVersion);
			return finalVersion.equals(firmware.getVersion());
		}

		@Override
		public String toString() {
			return "CameraTarget[id=" + id + ", jobId=" + jobId + ", ip=" + ipAddress + ", manufacturer=" + manufacturer
					+ ", status=" + status + ", aborted=" + aborted + ", startVersion=" + startVersion + ", finalVersion="
					+ finalVersion + "]";
		}
	}

	/** The "target" part of sendFirmware: the cameras of this agent. */
	public static class RATarget {
		private List<CameraTarget> targets;

		public List<CameraTarget> getTargets() {
			return targets;
		}

		@Override
		public String toString() {
			return "RATarget" + targets;
		}
	}
}
