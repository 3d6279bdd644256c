package com.elnoto.db.queue;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Records waiting to be sent, keyed by a generated Long id.
 */
public interface QueueDao extends Dao<QueueDto, Long> {

	/** Adds the record to the queue table. */
	void addToQueue(QueueDto dto) throws SQLException;
}
