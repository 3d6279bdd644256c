/*
 * Holds one camera stream's VMS-side settings and the fields used to match its recordings in
 * retention data. The identifier is built from the VMS name, input number and stream number, and
 * each setter of one of those three rebuilds it. sameStream compares input number, VMS name and
 * identifier version but not stream number, so two streams that differ only in stream number count
 * as the same.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One video stream of a camera as a video management system (VMS) records it.
 */
public class Stream extends Component {
	private static final long serialVersionUID = 1L;

	private Integer inputNumber;
	private Integer streamNumber;
	private String vmsName;
	private String resolution;
	private String codec;
	private Double fps;
	private Boolean isPTZ;
	private Boolean enabledInVms;
	private Boolean isOnboardMotionDetectionEnabled;
	private Boolean fromVms;
	/** VMS name -> the values that match this stream's recordings in that VMS's retention data. */
	private Map<String, Set<String>> retentionMatchFields;
	private Set<String> recorderPaths;
	private Long retentionDayGoal;
	private List<String> streamSecretDebug;

	public Stream(String vmsName, Integer identifierVersion) {
		// With no input number the identifier reads "vmsName:null", e.g. Stream("vmsA", 1) gets
		// "vmsA:null" until setInputNumber is called.
		this(null, vmsName, identifierVersion);
	}

	public Stream(Integer inputNumber, String vmsName, Integer identifierVersion) {
		this.inputNumber = inputNumber;
		this.vmsName = vmsName;
		// Set before updateIdentifier; it takes part in sameStream but not in the identifier
		// string.
		this.identifierVersion = identifierVersion;
		updateIdentifier();
	}

	/** The identifier is "vmsName:input" (":stream" added when the stream number is known). */
	private void updateIdentifier() {
		// E.g. vmsName "vmsA", input 3 and stream 2 give "vmsA:3:2"; with stream number null the
		// result is "vmsA:3".
		identifier = vmsName + ":" + inputNumber + (streamNumber == null ? "" : ":" + streamNumber);
	}

	/** Same input number, VMS name and identifier version. */
	boolean sameStream(Stream other) {
		// Objects.equals treats two nulls as equal, so two streams with no input number under the
		// same VMS and version match.
		return other != null && Objects.equals(inputNumber, other.inputNumber) && Objects.equals(vmsName, other.vmsName)
				&& Objects.equals(identifierVersion, other.identifierVersion);
	}

	public Integer getInputNumber() {
		return inputNumber;
	}

	public void setInputNumber(Integer inputNumber) {
		this.inputNumber = inputNumber;
		updateIdentifier();
	}

	public Integer getStreamNumber() {
		return streamNumber;
	}

	public void setStreamNumber(Integer streamNumber) {
		this.streamNumber = streamNumber;
		updateIdentifier();
	}

	public void setVmsName(String vmsName) {
		this.vmsName = vmsName;
		updateIdentifier();
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public void setFps(Double fps) {
		this.fps = fps;
	}

	public void setIsPTZ(Boolean isPTZ) {
		this.isPTZ = isPTZ;
	}

	public void setEnabledInVms(Boolean enabledInVms) {
		this.enabledInVms = enabledInVms;
	}

	public void setIsOnboardMotionDetectionEnabled(Boolean isOnboardMotionDetectionEnabled) {
		this.isOnboardMotionDetectionEnabled = isOnboardMotionDetectionEnabled;
	}

	public void setFromVms(Boolean fromVms) {
		this.fromVms = fromVms;
	}

	public void setRetentionMatchFields(String vmsName, Set<String> fields) {
		if (retentionMatchFields == null) {
			retentionMatchFields = new LinkedHashMap<String, Set<String>>();
		}
		// Replaces any earlier set for that VMS with a copy; a null set is stored as a null value
		// under the key.
		retentionMatchFields.put(vmsName, fields == null ? null : new LinkedHashSet<String>(fields));
	}

	/** Adds a match field under this stream's own VMS name. */
	public void addRetentionMatchField(String field) {
		if (retentionMatchFields == null) {
			retentionMatchFields = new LinkedHashMap<String, Set<String>>();
		}
		// computeIfAbsent also replaces a null value left by setRetentionMatchFields, so the add
		// never meets null. The key is the current vmsName, so fields added after setVmsName go
		// under the new name.
		retentionMatchFields.computeIfAbsent(vmsName, k -> new LinkedHashSet<String>()).add(field);
	}

	/** @return the match fields kept for that VMS, or null */
	public Set<String> getRetentionMatchFields(String vmsName) {
		return retentionMatchFields == null ? null : retentionMatchFields.get(vmsName);
	}

	public Set<String> getRecorderPaths() {
		return recorderPaths;
	}

	public void setRecorderPaths(Set<String> recorderPaths) {
		// getRecorderPaths returns this copied set itself, so edits made through it change the
		// stream.
		this.recorderPaths = recorderPaths == null ? null : new LinkedHashSet<String>(recorderPaths);
	}

	public void setRetentionDayGoal(Long retentionDayGoal) {
		this.retentionDayGoal = retentionDayGoal;
	}

	public void addStreamSecretDebug(String debug) {
		if (streamSecretDebug == null) {
			streamSecretDebug = new ArrayList<String>();
		}
		streamSecretDebug.add(debug);
	}
}
