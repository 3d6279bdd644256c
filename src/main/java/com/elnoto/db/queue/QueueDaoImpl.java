/*
 * Provides the queue table's ORMLite DAO as an application-scoped CDI bean; addToQueue is a plain
 * create, so the generated id is set on insert.
 */
package com.elnoto.db.queue;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@ApplicationScoped
@Default
public class QueueDaoImpl extends BaseDaoImpl<QueueDto, Long> implements QueueDao {

	/**
	 * The no-argument form lets CDI proxy the bean.
	 */
	public QueueDaoImpl() throws SQLException {
		super(QueueDto.class);
	}

	@Inject
	public QueueDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, QueueDto.class);
	}

	@Override
	public void addToQueue(QueueDto dto) throws SQLException {
		create(dto);
	}
}
