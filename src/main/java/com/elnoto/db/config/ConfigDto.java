/*
 * Maps one row of the config table; the key is the primary key, so each key holds at most one
 * value.
 */
package com.elnoto.db.config;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** One run-time value of the agent, stored under its key. */
@DatabaseTable(tableName = "config")
public class ConfigDto {
	@DatabaseField(id = true)
	private String key;

	@DatabaseField(dataType = DataType.LONG_STRING)
	private String value;

	/**
	 * ORMLite needs this no-argument constructor to build rows it reads.
	 */
	public ConfigDto() {
	}

	public ConfigDto(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
