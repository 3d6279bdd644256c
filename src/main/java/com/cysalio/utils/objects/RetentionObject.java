package com.cysalio.utils.objects;

/**
 * One file found in a drive's MFT.
 */
public class RetentionObject {
	/**
	 * For example, "Video\" as cut from a listing line, without the drive part.
	 */
	private final String filePath;
	private final String fileName;

	/** filePath: the folder below the drive root ending in a backslash, or null at the root. */
	public RetentionObject(String filePath, String fileName) {
		this.filePath = filePath;
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}
}
