package com.elnoto.platform;

import com.elnoto.libraries.config.BasicConfig;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

import org.apache.log4j.Logger;

/**
 * CDI producers: the log4j Logger for {@code @Inject Logger} (named for the class that declares the
 * injection point) and the one ORMLite ConnectionSource over the embedded H2 file of the settings.
 */
public class Resources {

	@Produces
	public Logger produceLogger(InjectionPoint injectionPoint) {
		// A lookup without a member, such as a programmatic one, gets the root logger.
		if (injectionPoint.getMember() == null) {
			return Logger.getRootLogger();
		}
		return Logger.getLogger(injectionPoint.getMember().getDeclaringClass());
	}

	@Produces
	@ApplicationScoped
	public ConnectionSource produceConnectionSource() throws SQLException {
		File file = new File(BasicConfig.getDatabaseFile());
		// Parent folders are created first, so the database file can be made on the first start.
		file.getParentFile().mkdirs();
		return new JdbcPooledConnectionSource("jdbc:h2:file:" + file.getAbsolutePath());
	}

	public void closeConnectionSource(@Disposes ConnectionSource connectionSource) throws Exception {
		connectionSource.close();
	}
}
