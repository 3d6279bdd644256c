package com.elnoto.db.queue;

import com.elnoto.v2.libraries.utils.GsonUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/** One record waiting to be sent: its JSON, type, priority, and the dates it was queued and expires. */
@DatabaseTable(tableName = "queue")
public class QueueDto {

	public enum AlertType {
		FAST_CAMERA
	}

	/**
	 * Assigned by the database on create; leave it null on a new record.
	 */
	@DatabaseField(generatedId = true)
	private Long id;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String json;

	@DatabaseField
	private int priority;

	@DatabaseField
	private Date queueDate;

	@DatabaseField
	private Date expireDate;

	/**
	 * Stored by constant name; renaming FAST_CAMERA leaves stored rows unreadable.
	 */
	@DatabaseField
	private AlertType type;

	public QueueDto() {
	}

	/** Stores the object as JSON in the record format. */
	public void setJsonViaObject(Object object) {
		// Replaces any earlier JSON, so only the last object set is kept.
		this.json = GsonUtils.getVnnformatGson().toJson(object);
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setQueueDate(Date queueDate) {
		this.queueDate = queueDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public void setType(AlertType type) {
		this.type = type;
	}
}
